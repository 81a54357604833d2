/*
 * Holds a location's attributes as string local vars and builds an address string and coordinates
 * from them. Coordinates come from "latitude" and "longitude", or else from a "position" value of
 * the form "lat,long".
 */
package com.meltaren.canall.net;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class ScriptLocation {

	public HashMap<String, String> m_LocalVars = new HashMap<String, String>();
	
	/**
	 * Null when "address" is unset, even if other parts exist; "1 Main St", "Springfield", "IL",
	 * "62701" and "US" give "1 Main St, Springfield, IL 62701 US".
	 */
	public String getAddress() {
		String address = m_LocalVars.get("address");
		if (address != null) {
			String cityString = m_LocalVars.get("city");
			if (cityString != null)
				address += ", " + cityString;
			String stateString = m_LocalVars.get("state");
			if (stateString != null)
				address += ", " + stateString;
			String zipString = m_LocalVars.get("zip");
			if (zipString != null)
				address += " " + zipString;
			String countryString = m_LocalVars.get("country");
			if (countryString != null)
				address += " " + countryString;
		}
		return address;
	}

	public String getComment() {
		return m_LocalVars.get("comment");
	}

	public String getDate() {
		return m_LocalVars.get("date");
	}

	/**
	 * Joins the words of getAddress with "+", so "1 Main St, Springfield" becomes
	 * "1+Main+St,+Springfield".
	 */
	public String getGoogleAddress() {
		String address = getAddress();
		String locStr[] = address.split(" ");
		String googleString = locStr[0];
		for (int i = 1; i < locStr.length; i++) {
			googleString += "+" + locStr[i];
		}
		return googleString;
	}

	public LatLng getLatLng() {
		// A latitude of exactly 0, whether parsed or defaulted after a missing or bad value, is
		// treated as no location and gives null.
		if (getLatitude() != 0) {
			return new LatLng(getLatitude(), getLongitude());
		}
		else
			return null;
	}
	
	/**
	 * For "position" "40.5,-3.7" this gives 40.5; a value that fails to parse gives 0.
	 */
	public double getLatitude() {
		double d = 0;
		String latitudeStr = m_LocalVars.get("latitude");
		if (latitudeStr != null) {
			try {
				d = Double.parseDouble(latitudeStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			latitudeStr = m_LocalVars.get("position");
			if (latitudeStr != null) {
				int p = latitudeStr.indexOf(',');
				// With no comma there is no latitude, which gives 0.
				latitudeStr = (p < 0) ? null : latitudeStr.substring(0, p);
				if (latitudeStr != null) {
					try {
						d = Double.parseDouble(latitudeStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return d;

	}

	public double getLongitude() {
		double d = 0;
		String longitudeStr = m_LocalVars.get("longitude");
		if (longitudeStr != null) {
			try {
				d = Double.parseDouble(longitudeStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			longitudeStr = m_LocalVars.get("position");
			if (longitudeStr != null) {
				// With no comma, p is -1 and substring(0) keeps the whole string, so "12.5" gives
				// a longitude of 12.5.
				int p = longitudeStr.indexOf(',');
				longitudeStr = longitudeStr.substring(p+1);
				if (longitudeStr != null) {
					try {
						d = Double.parseDouble(longitudeStr);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return d;
	}

	public String getName() {
		return m_LocalVars.get("name");
	}

	/**
	 * Both a missing and an empty title give "Default".
	 */
	public String getTitle() {
		String title = m_LocalVars.get("title");
		if (title == null || title.length() == 0)
			title = "Default";
		return title;
	}

	public void setLocalVar(String name, String value) {
		m_LocalVars.put(name, value);
	}
}
