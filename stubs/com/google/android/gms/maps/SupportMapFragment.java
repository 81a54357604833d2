/*
 * Stand-in for the Google Maps API's SupportMapFragment: its view is a scrollable list of what a
 * map would show (see GoogleMap), not a rendered map.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment
{
	private static final int BACKGROUND_COLOR = Color.rgb(0xf5, 0xf5, 0xf0);

	private GoogleMap mMap;
	private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<OnMapReadyCallback>();

	public SupportMapFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ScrollView scroll = new ScrollView(inflater.getContext());
		scroll.setFillViewport(true);
		scroll.setBackgroundColor(BACKGROUND_COLOR);

		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(BACKGROUND_COLOR);
		// Clickable so taps on the list's background don't reach views beneath the fragment.
		layout.setClickable(true);
		scroll.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mMap = new GoogleMap(layout);
		return scroll;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Delivered here, not in onCreateView, so subclasses that call super.onCreateView first
		// have finished their own setup.
		List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(mPendingCallbacks);
		mPendingCallbacks.clear();
		for (OnMapReadyCallback callback : callbacks)
		{
			callback.onMapReady(mMap);
		}
	}

	public void getMapAsync(OnMapReadyCallback callback)
	{
		if (mMap != null && getView() != null)
		{
			callback.onMapReady(mMap);
		}
		else
		{
			mPendingCallbacks.add(callback);
		}
	}
}
