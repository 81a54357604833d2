/*
 * Builds an AbsoluteView holding one VideoView, places the video by the rect saved in newInstance
 * and starts the stream as soon as the view is created. The service URL and partner ID are read
 * again on each onCreateView, so a changed setting takes effect the next time the fragment is
 * shown. When the stream ends, Home.closeKaltura is called. onDestroyView stops playback.
 */
package com.meltaren.canall;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.meltaren.canall.views.AbsoluteView;

/**
 * Plays a Kaltura entry's stream, built from the "kaltura_service_url" and "kaltura_partner_id"
 * settings, at the rect it was given (x, y, width and height; a size of 0 fills) or over the whole
 * screen without one. When the entry ends, Home closes it.
 */
public class KalturaFragment extends Fragment
{
	public String m_EntryID;
	public Rect m_Coord;
	public VideoView m_VideoView;

	public static KalturaFragment newInstance(String entryID, Rect coord)
	{
		KalturaFragment fragment = new KalturaFragment();
		fragment.m_EntryID = entryID;
		// A null rect becomes an all-zero Rect, which onCreateView turns into a video at 0,0 that
		// fills in both directions.
		fragment.m_Coord = (coord == null) ? new Rect() : coord;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		SharedPreferences settings = MobileApp.pApp.getSharedPreferences(MobileApp.SETTINGS, Context.MODE_PRIVATE);
		String service = settings.getString("kaltura_service_url", getString(R.string.kaltura_service_url));
		String partner = settings.getString("kaltura_partner_id", getString(R.string.kaltura_partner_id));

		AbsoluteView view = new AbsoluteView(getActivity());
		m_VideoView = new VideoView(getActivity());
		// right and bottom are read as width and height, not as edges: Rect(10, 20, 300, 200)
		// gives a 300 x 200 video at 10, 20. A 0 in either one becomes MATCH_PARENT for that axis
		// only.
		m_VideoView.setLayoutParams(new AbsoluteView.LayoutParams(m_Coord.left, m_Coord.top,
				(m_Coord.right == 0) ? ViewGroup.LayoutParams.MATCH_PARENT : m_Coord.right,
				(m_Coord.bottom == 0) ? ViewGroup.LayoutParams.MATCH_PARENT : m_Coord.bottom));
		view.addView(m_VideoView);

		m_VideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				Home.pHome.closeKaltura();
			}
		});

		m_VideoView.setMediaController(new MediaController(getActivity()));
		// The partner ID appears twice, the second time with "00" appended. The service URL is
		// joined with no separator, so it has to end in a slash: service S, partner P and entry E
		// give Sp/P/sp/P00/playManifest/entryId/E/format/url/protocol/https/a.mp4.
		m_VideoView.setVideoURI(Uri.parse(service + "p/" + partner + "/sp/" + partner + "00/playManifest/entryId/" + m_EntryID + "/format/url/protocol/https/a.mp4"));
		m_VideoView.start();

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// Playback stops before the view is torn down, on every removal of the view and not only
		// after Home closes it on completion.
		m_VideoView.stopPlayback();
		super.onDestroyView();
	}
}
