package com.meltaren.canall;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.meltaren.canall.views.HomeView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app as a person would: scripts placed where the app looks for them, Home launched from
 * the manifest, the looper run until what is awaited shows.
 */
public class TestApp
{
	/**
	 * A script in the app's external files folder stands in for the one at the base URL.
	 */
	public static void script(String name, String xml) throws IOException
	{
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file))
		{
			out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml);
		}
	}

	/**
	 * The started Home's lifecycle, to send it to the background and back.
	 */
	public static ActivityController<Home> controller;

	public static Home start() throws Exception
	{
		controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shown();
			}
		});
		return home;
	}

	public static boolean shown()
	{
		HomeView homeView = HomeView.pHomeView;
		return homeView.m_CurrentView != null && homeView.m_PrevView == null && !homeView.m_bWhirlyGigShowing && homeView.m_bParseSucceed;
	}

	/**
	 * Runs the looper, drawing the window so view animations advance, until the condition holds.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 300; i++)
		{
			if (condition.call())
			{
				return;
			}
			step();
		}
		throw new AssertionError("timed out");
	}

	public static void step() throws InterruptedException
	{
		Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		if (Home.pHome != null)
		{
			View window = Home.pHome.getWindow().getDecorView();
			window.layout(0, 0, MobileApp.m_DeviceWidth, MobileApp.m_DeviceHeight);
			window.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)));
		}
	}

	/**
	 * Navigates as a script action does, then waits for the view to show.
	 */
	public static void action(String action, String param1, String param2) throws Exception
	{
		HomeView.pHomeView.doScriptAction(action, param1, param2);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shown();
			}
		});
	}

	/**
	 * The first view under root whose text is the given text, or null.
	 */
	public static View findText(View root, String text)
	{
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
		{
			return root;
		}
		if (root instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
