package com.meltaren.canall;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.meltaren.canall.net.ScriptButton;
import com.meltaren.canall.net.ScriptImage;
import com.meltaren.canall.net.ScriptLocation;
import com.meltaren.canall.net.ScriptPage;
import com.meltaren.canall.net.ScriptSound;
import com.meltaren.canall.net.ScriptVideo;
import com.meltaren.canall.views.HomeView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The application: holds what the scripts set (variables, named lists, images, RSS styles), the
 * image cache, the device size and the base URL that scripts are fetched from.
 */
public class MobileApp extends Application
{
	public static final String SETTINGS = "settings";

	public static MobileApp pApp;

	public static String m_BaseUrl;
	public static String m_HomeUrl;
	public static ScriptImage m_HomeBackground;
	public static ScriptButton m_HomeButton;
	public static int m_DeviceWidth;
	public static int m_DeviceHeight;
	public static boolean m_isPortrait = false;
	public static BitmapFactory.Options m_BitmapOptions = new BitmapFactory.Options();

	public ConcurrentHashMap<String, String> m_ScriptVars = new ConcurrentHashMap<String, String>();
	public HashMap<String, ArrayList<ScriptVideo>> m_ScriptVideos = new HashMap<String, ArrayList<ScriptVideo>>();
	public HashMap<String, ArrayList<ScriptSound>> m_ScriptSounds = new HashMap<String, ArrayList<ScriptSound>>();
	public HashMap<String, ArrayList<ScriptLocation>> m_ScriptLocations = new HashMap<String, ArrayList<ScriptLocation>>();
	public HashMap<String, ScriptImage> m_ScriptImages = new HashMap<String, ScriptImage>();
	public HashMap<String, ScriptPage> m_RssStyles = new HashMap<String, ScriptPage>();
	public Hashtable<String, Bitmap> m_ImageCache = new Hashtable<String, Bitmap>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		pApp = this;

		// The base URL is a setting, so the app can be pointed at another script server.
		m_BaseUrl = getSharedPreferences(SETTINGS, MODE_PRIVATE).getString("base_url", getString(R.string.base_url));

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		m_DeviceWidth = metrics.widthPixels;
		m_DeviceHeight = metrics.heightPixels;
	}

	public void debugLog(String message)
	{
		Log.d("MobileApp", message);
	}

	public void setScriptVar(String name, String value)
	{
		if (name != null && value != null)
		{
			m_ScriptVars.put(name, value);
		}
	}

	public String getInternalScriptValue(String name)
	{
		return (name == null) ? null : m_ScriptVars.get(name);
	}

	public String getScriptVarValue(String name)
	{
		return getInternalScriptValue(name);
	}

	public void addImageToCache(String name, Bitmap image)
	{
		if (name != null && image != null)
		{
			m_ImageCache.put(name, image);
		}
	}

	/**
	 * A cached bitmap, else a drawable resource named like the file.
	 */
	public Bitmap getImageByName(String name)
	{
		Bitmap image = m_ImageCache.get(name);

		if (image == null)
		{
			int resId = getImageResIdByName(name);

			if (resId != 0)
			{
				image = BitmapFactory.decodeResource(getResources(), resId, m_BitmapOptions);
				addImageToCache(name, image);
			}
		}
		return image;
	}

	public int getImageResIdByName(String name)
	{
		return getResIdByName(name, "drawable");
	}

	/**
	 * The resource named like the last path segment, without its extension: "img/a.png" gives
	 * "a". 0 when there is none.
	 */
	private int getResIdByName(String name, String type)
	{
		String resourceName = name.substring(name.lastIndexOf('/') + 1);
		int pos = resourceName.lastIndexOf('.');

		if (pos >= 0)
		{
			resourceName = resourceName.substring(0, pos);
		}
		return getResources().getIdentifier(resourceName.toLowerCase(), type, getPackageName());
	}

	public InputStream getRawFileByName(String name)
	{
		int resId = getResIdByName(name, "raw");

		return (resId == 0) ? null : getResources().openRawResource(resId);
	}

	/**
	 * A file in the app's external files folder stands in for the same path under the base URL.
	 */
	public InputStream getExternalFileByName(String url)
	{
		File dir = getExternalFilesDir(null);

		if (dir != null && m_BaseUrl != null && url.startsWith(m_BaseUrl))
		{
			File file = new File(dir, url.substring(m_BaseUrl.length()));

			try
			{
				if (file.isFile())
				{
					return new FileInputStream(file);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	public void OpenBrowser(String url)
	{
		Home.pHome.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Called from download threads, so the dialog is shown on the UI thread.
	 */
	public void showNetworkError(final String title, final String message)
	{
		debugLog(title + ": " + message);
		Home.pHome.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Home.pHome.showErrorDialog(title, message);
			}
		});
	}

	/**
	 * Asks whether the user is of the age that agegate_age gives (18 without it). Yes sets
	 * agegate_passed to "true" and refreshes the view, so items that name it with showif or hideif
	 * follow.
	 */
	public void showAgeGate()
	{
		String age = getScriptVarValue("agegate_age");

		AlertDialog.Builder builder = new AlertDialog.Builder(Home.pHome);
		builder.setTitle("Age check");
		builder.setMessage("Are you " + ((age == null) ? "18" : age) + " or older?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				setScriptVar("agegate_passed", "true");
				HomeView.pHomeView.RefreshCurrentView();
			}
		});
		builder.setNegativeButton("No", null);
		builder.show();
	}

	/**
	 * Plays the sound that shake_sound names, a full URL or a path under the base URL.
	 */
	public void playShakeSound()
	{
		String sound = getScriptVarValue("shake_sound");

		if (sound == null)
		{
			return;
		}

		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
		});

		try
		{
			player.setDataSource(sound.contains("://") ? sound : m_BaseUrl + sound);
			player.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			player.release();
		}
	}
}
