/*
 * Stand-in for the Google Maps API's GoogleMap. It is not a map renderer: it fills a vertical
 * LinearLayout with a line for the camera and one clickable line per marker; clicking a marker's
 * line acts as a tap on that marker's info window.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap
{
	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}

	private static final int TEXT_COLOR = Color.rgb(0x21, 0x21, 0x21);
	private static final int MARKER_COLOR = Color.rgb(0x0d, 0x47, 0xa1);

	private final LinearLayout mLayout;
	private final TextView mCameraText;
	private OnInfoWindowClickListener mInfoWindowClickListener;

	GoogleMap(LinearLayout layout)
	{
		mLayout = layout;
		mCameraText = newLine("Map (stand-in): camera not moved", TEXT_COLOR);
		mLayout.addView(mCameraText);
	}

	private TextView newLine(String text, int color)
	{
		TextView line = new TextView(mLayout.getContext());
		line.setText(text);
		line.setTextColor(color);
		line.setTextSize(16);
		int pad = (int) (12 * mLayout.getResources().getDisplayMetrics().density);
		line.setPadding(pad, pad, pad, pad);
		return line;
	}

	public Marker addMarker(MarkerOptions options)
	{
		final Marker marker = new Marker(options);
		TextView line = newLine(marker.getTitle() + ": " + marker.getSnippet() + " (" + marker.getPosition() + ")", MARKER_COLOR);
		line.setClickable(true);
		line.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mInfoWindowClickListener != null)
				{
					mInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		mLayout.addView(line);
		return marker;
	}

	public void animateCamera(CameraUpdate update)
	{
		mCameraText.setText("Map (stand-in): camera at " + update.mTarget + " zoom " + update.mZoom);
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		Log.i("GoogleMap", "setMyLocationEnabled " + enabled + " (stand-in: no my-location layer is drawn)");
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		mInfoWindowClickListener = listener;
	}
}
