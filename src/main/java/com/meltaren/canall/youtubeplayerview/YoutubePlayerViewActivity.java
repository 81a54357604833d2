package com.meltaren.canall.youtubeplayerview;

import android.app.Activity;

public class YoutubePlayerViewActivity extends Activity
{
}
