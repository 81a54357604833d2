/* Stand-in for the Google Maps API's Marker: a marker added to the map, fixed from its MarkerOptions. */
package com.google.android.gms.maps.model;

public class Marker
{
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;

	public Marker(MarkerOptions options)
	{
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
	}

	public LatLng getPosition()
	{
		return mPosition;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getSnippet()
	{
		return mSnippet;
	}
}
