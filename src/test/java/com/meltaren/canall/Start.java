/*
 * Drives the launcher activity in steps: each round idles the main looper for 100 ms of looper
 * time after a real 20 ms sleep and draws the window, for at most 200 rounds or until shown()
 * holds. It then prints the current view's tree and saves one more drawing as a PNG. shown, draw
 * and print are static so other code in the package can call them.
 */
package com.meltaren.canall;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltaren.canall.views.HomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README): launches the manifest's launcher activity, Home, under Robolectric,
 * runs its looper until the first view is shown, prints what it shows and saves a screenshot to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// setup() takes the activity through create, start and resume.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		View window = home.getWindow().getDecorView();

		// At most 200 rounds of 100 ms, about 20 s of looper time; the loop ends early once a view
		// is shown.
		for (int i = 0; i < 200 && !shown(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			draw(window);
		}
		System.out.println("Shown: " + HomeView.pHomeView.m_CurrentKey);
		print(HomeView.pHomeView.m_CurrentView, "  ");

		Bitmap screen = draw(window);
		try (FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	static boolean shown()
	{
		HomeView homeView = HomeView.pHomeView;
		// Shown means a HomeView exists, holds a current view, holds no previous view and has its
		// loading indicator off.
		return homeView != null && homeView.m_CurrentView != null && homeView.m_PrevView == null && !homeView.m_bWhirlyGigShowing;
	}

	static Bitmap draw(View window)
	{
		// Measures and lays out at exactly the device size from MobileApp, then draws into a
		// bitmap of the same size.
		window.measure(View.MeasureSpec.makeMeasureSpec(MobileApp.m_DeviceWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(MobileApp.m_DeviceHeight, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, MobileApp.m_DeviceWidth, MobileApp.m_DeviceHeight);
		Bitmap bitmap = Bitmap.createBitmap(MobileApp.m_DeviceWidth, MobileApp.m_DeviceHeight, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void print(View view, String indent)
	{
		// TextViews add their text in quotes; each level of the tree is indented two more spaces.
		String text = (view instanceof TextView) ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
