/* Stand-in for the Facebook SDK entry point: there is no Facebook service here, initialising only logs. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk
{
	public static void sdkInitialize(Context context)
	{
		Log.i("FacebookSdk", "sdkInitialize (stand-in: no Facebook SDK)");
	}
}
