/* Stand-in for the Flurry analytics SDK: events are not sent anywhere, each call writes one log line (tag "FlurryAgent"). */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void logEvent(String eventName, Map<String, String> params, boolean timed)
	{
		Log.i(TAG, "logEvent " + eventName + "=" + params + " timed=" + timed);
	}

	public static void endTimedEvent(String eventName, Map<String, String> params)
	{
		Log.i(TAG, "endTimedEvent " + eventName + " " + params);
	}
}
