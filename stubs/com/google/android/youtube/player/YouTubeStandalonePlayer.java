/* Stand-in for the YouTube Android Player API's standalone player, which needs the YouTube app: the video's web page is opened instead. */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class YouTubeStandalonePlayer
{
	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
	}
}
