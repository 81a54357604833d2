package com.meltaren.canall;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Plays a Twitch channel's live stream in a web view of the channel's player page. Its close
 * button hands back to Home.closeTwitch.
 */
public class TwitchFragment extends Fragment
{
	public static final String PLAYER_URL = "https://player.twitch.tv/?channel=";

	public String m_StreamName;
	public WebView m_WebView;

	public static TwitchFragment newInstance(String streamName)
	{
		TwitchFragment fragment = new TwitchFragment();
		fragment.m_StreamName = streamName;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.twitch, container, false);

		m_WebView = (WebView) view.findViewById(R.id.twitchWebView);
		m_WebView.getSettings().setJavaScriptEnabled(true);
		m_WebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		m_WebView.loadUrl(PLAYER_URL + Uri.encode(m_StreamName));

		view.findViewById(R.id.twitchCloseButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Home.pHome.closeTwitch();
			}
		});

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// Destroying the page stops the stream.
		m_WebView.destroy();
		super.onDestroyView();
	}
}
