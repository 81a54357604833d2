/* Stand-in for Google Play services' GooglePlayServicesUtil: checks whether the Play services app is installed; it offers no resolution dialog. */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil
{
	private static final String GMS_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context ctx)
	{
		try
		{
			ctx.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		// The stand-in has no resolution dialog; the caller shows its own.
		return null;
	}
}
