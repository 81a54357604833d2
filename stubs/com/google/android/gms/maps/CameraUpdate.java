/* Stand-in for the Google Maps API's CameraUpdate: the camera target and zoom to move to. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate
{
	final LatLng mTarget;
	final float mZoom;

	CameraUpdate(LatLng target, float zoom)
	{
		mTarget = target;
		mZoom = zoom;
	}
}
