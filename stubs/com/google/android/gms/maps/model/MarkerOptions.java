/* Stand-in for the Google Maps API's MarkerOptions: position, title and snippet of a marker to add. */
package com.google.android.gms.maps.model;

public class MarkerOptions
{
	private LatLng mPosition;
	private String mTitle;
	private String mSnippet;

	public MarkerOptions position(LatLng position)
	{
		mPosition = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		mTitle = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		mSnippet = snippet;
		return this;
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
