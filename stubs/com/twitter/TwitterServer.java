/*
 * Stand-in for Twitter's server (api.twitter.com), which these machines cannot reach: a small HTTP
 * server on 127.0.0.1 for the calls twitter4j makes for Home. OAuth 1.0a: a request token, an
 * authorize page whose links redirect to the app's callback (with a verifier, or "denied"), the
 * verifier exchanged for an access token; then statuses/update and update_with_media, which only an
 * access token it issued may call. Posted statuses are kept in order. start() points twitter4j's own
 * settings (its "twitter4j." system properties) at it; signatures are not checked.
 */
package com.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer implements HttpHandler
{
	private static TwitterServer s_Server;

	// Request token -> its callback and verifier, until exchanged
	private final Map<String, String> m_Callbacks = new HashMap<String, String>();
	private final Map<String, String> m_Verifiers = new HashMap<String, String>();
	private final Set<String> m_AccessTokens = new HashSet<String>();

	// Posted statuses and, for each, the bytes of its media (0 for none)
	public final List<String> m_Statuses = new ArrayList<String>();
	public final List<Integer> m_MediaSizes = new ArrayList<Integer>();

	/**
	 * The one stand-in of this process, started on a free loopback port on the first call.
	 */
	public static synchronized TwitterServer start() throws IOException
	{
		if (s_Server == null)
		{
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			s_Server = new TwitterServer();
			http.createContext("/", s_Server);
			http.start();

			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
			System.setProperty("twitter4j.oauth.requestTokenURL", url + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", url + "oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", url + "oauth/access_token");
			System.setProperty("twitter4j.restBaseURL", url + "1.1/");
		}
		return s_Server;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		Map<String, String> params = new HashMap<String, String>();

		parse(params, exchange.getRequestURI().getRawQuery(), Pattern.compile("([^&=]+)=([^&]*)"));
		parse(params, exchange.getRequestHeaders().getFirst("Authorization"), Pattern.compile("(\\w+)=\"([^\"]*)\""));
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
		{
			parse(params, body, Pattern.compile("([^&=]+)=([^&]*)"));
		}

		String token = params.get("oauth_token");
		int status = HttpURLConnection.HTTP_OK;
		String reply;

		if (path.equals("/oauth/request_token") && params.get("oauth_callback") != null)
		{
			token = UUID.randomUUID().toString();
			m_Callbacks.put(token, params.get("oauth_callback"));
			m_Verifiers.put(token, UUID.randomUUID().toString());
			reply = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
		}
		else if (path.equals("/oauth/authorize") && m_Callbacks.containsKey(token))
		{
			String callback = m_Callbacks.get(token);
			reply = "<html><body><h1>Twitter (stand-in)</h1><p>Let the app post for you?</p>"
					+ "<a href=\"" + callback + "?oauth_token=" + token + "&oauth_verifier=" + m_Verifiers.get(token) + "\">Authorize app</a> "
					+ "<a href=\"" + callback + "?denied=" + token + "\">Cancel</a></body></html>";
		}
		else if (path.equals("/oauth/access_token") && token != null && m_Verifiers.containsKey(token)
				&& m_Verifiers.get(token).equals(params.get("oauth_verifier")))
		{
			m_Callbacks.remove(token);
			m_Verifiers.remove(token);
			token = UUID.randomUUID().toString();
			m_AccessTokens.add(token);
			reply = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=1&screen_name=standin";
		}
		else if (path.startsWith("/1.1/statuses/update") && m_AccessTokens.contains(token))
		{
			int media = 0;
			if (path.equals("/1.1/statuses/update_with_media.json"))
			{
				// multipart/form-data: each part's name and its content
				String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
				for (String part : body.split(Pattern.quote(boundary)))
				{
					Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
					int start = part.indexOf("\r\n\r\n");
					if (name.find() && start >= 0)
					{
						String content = part.substring(start + 4, part.length() - 2);
						if (name.group(1).equals("status"))
						{
							params.put("status", new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
						}
						else if (name.group(1).startsWith("media"))
						{
							media = content.length();
						}
					}
				}
			}
			String text = params.get("status");
			m_Statuses.add(text);
			m_MediaSizes.add(media);
			reply = "{\"id\":" + m_Statuses.size() + ",\"text\":" + JSONObject.quote(text)
					+ ",\"created_at\":\"" + new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date()) + "\",\"user\":{\"id\":1,\"screen_name\":\"standin\"}}";
		}
		else
		{
			status = HttpURLConnection.HTTP_UNAUTHORIZED;
			reply = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
		}

		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(out);
		stream.close();
	}

	private static void parse(Map<String, String> params, String text, Pattern pair) throws IOException
	{
		if (text == null)
		{
			return;
		}
		Matcher m = pair.matcher(text);
		while (m.find())
		{
			params.put(URLDecoder.decode(m.group(1), "UTF-8"), URLDecoder.decode(m.group(2), "UTF-8"));
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
