package com.meltaren.canall;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

/**
 * Plays one video over the whole screen. It closes when the video ends or on a tap; Home is told
 * once it is gone.
 */
public class FullscreenVideo extends Fragment
{
	public String m_VideoRef;
	public VideoView m_VideoView;

	public static FullscreenVideo newInstance(String videoRef)
	{
		FullscreenVideo fragment = new FullscreenVideo();
		fragment.m_VideoRef = videoRef;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		FrameLayout view = new FrameLayout(getActivity());
		view.setBackgroundColor(Color.BLACK);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Home.pHome.closeFullscreenVideo();
			}
		});

		m_VideoView = new VideoView(getActivity());
		m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				Home.pHome.closeFullscreenVideo();
			}
		});
		view.addView(m_VideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		m_VideoView.setVideoURI(Uri.parse(m_VideoRef));
		m_VideoView.start();
		return view;
	}

	/**
	 * Also reached by the back key, which pops this fragment.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		m_VideoView.stopPlayback();
		Home.pHome.fullscreenFinished();
	}
}
