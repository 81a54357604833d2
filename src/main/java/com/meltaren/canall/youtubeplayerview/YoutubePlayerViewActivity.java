package com.meltaren.canall.youtubeplayerview;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the YouTube video named by the VIDEO_ID extra in YouTube's embed player, in a web view,
 * with the player parameters Home hands over in the PLAYER_PARAMS extra.
 */
public class YoutubePlayerViewActivity extends Activity
{
	public static final String EMBED_URL = "https://www.youtube.com/embed/";

	public WebView m_WebView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Uri.Builder url = Uri.parse(EMBED_URL).buildUpon().appendPath(getIntent().getStringExtra("VIDEO_ID"));
		HashMap<String, Object> playerParams = (HashMap<String, Object>) getIntent().getSerializableExtra("PLAYER_PARAMS");

		for (Map.Entry<String, Object> param : playerParams.entrySet())
		{
			url.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
		}

		m_WebView = new WebView(this);
		m_WebView.getSettings().setJavaScriptEnabled(true);
		m_WebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		m_WebView.loadUrl(url.build().toString());

		setContentView(m_WebView);
	}

	@Override
	protected void onDestroy()
	{
		m_WebView.destroy();
		super.onDestroy();
	}
}
