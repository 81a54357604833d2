/*
 * Stand-in for Google Play services' FusedLocationProviderClient: without Play services the last
 * location is the newest last-known fix of the platform's GPS and network providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient
{
	private final Context mContext;

	FusedLocationProviderClient(Context context)
	{
		mContext = context;
	}

	public Task<Location> getLastLocation()
	{
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		if (manager != null)
		{
			newest = newer(lastKnown(manager, LocationManager.GPS_PROVIDER), lastKnown(manager, LocationManager.NETWORK_PROVIDER));
		}
		return new Task<Location>(newest);
	}

	private static Location lastKnown(LocationManager manager, String provider)
	{
		try
		{
			return manager.getLastKnownLocation(provider);
		}
		catch (SecurityException e)
		{
			return null;
		}
		catch (IllegalArgumentException e)
		{
			// The provider does not exist on this device.
			return null;
		}
	}

	private static Location newer(Location a, Location b)
	{
		if (a == null)
		{
			return b;
		}
		if (b == null)
		{
			return a;
		}
		return b.getTime() > a.getTime() ? b : a;
	}
}
