/* Stand-in for Twitch's stream API server (GET .../kraken/streams/<channel>), which a run here can't
   reach: a small HTTP server on 127.0.0.1. Which channels are live is its caller's to set; a live
   channel is answered with a "stream" object, any other with "stream": null, and any other path with
   404. Point the app's "twitch_api_url" setting at getUrl(). */
package tv.twitch.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StreamsServer
{
	private static final String PATH = "/kraken/streams/";

	private final HttpServer m_Server;
	private final Set<String> m_Live = Collections.synchronizedSet(new HashSet<String>());

	public StreamsServer() throws IOException
	{
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_Server.createContext(PATH, new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				String channel = exchange.getRequestURI().getPath().substring(PATH.length());
				int status = HttpURLConnection.HTTP_OK;
				String body;

				if (channel.length() == 0 || channel.contains("/"))
				{
					status = HttpURLConnection.HTTP_NOT_FOUND;
					body = "{\"error\":\"Not Found\",\"status\":404}";
				}
				else if (m_Live.contains(channel.toLowerCase()))
				{
					body = "{\"stream\":{\"channel\":{\"name\":" + JSONObject.quote(channel) + "}}}";
				}
				else
				{
					body = "{\"stream\":null}";
				}

				byte[] bytes = body.getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(status, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		m_Server.start();
	}

	public String getUrl()
	{
		return "http://127.0.0.1:" + m_Server.getAddress().getPort() + PATH;
	}

	public void setLive(String channel, boolean live)
	{
		if (live)
		{
			m_Live.add(channel.toLowerCase());
		}
		else
		{
			m_Live.remove(channel.toLowerCase());
		}
	}

	public void stop()
	{
		m_Server.stop(0);
	}
}
