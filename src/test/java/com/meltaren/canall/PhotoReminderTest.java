/*
 * Robolectric tests for the photo overlay and reminder fragments, both opened by script actions
 * with their data taken from startup script variables. The openOverlay helper grants the camera
 * permission, opens the fragment and fires the preview's surface callbacks by hand so the camera
 * preview starts. The touch helper sends raw multi-pointer events so gestures can be traced in
 * pixels. The overlay test runs in a fixed order: gestures, filter, capture, sharing, the photo
 * list and close. Each step relies on the file saved by the capture step. The reminder tests check
 * the calendar insert intent and the handling of a time that does not parse.
 */
package com.meltaren.canall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.meltaren.canall.views.GestureImageView;
import com.meltaren.canall.views.HomeView;
import com.twitter.TwitterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PhotoReminderTest
{
	/**
	 * The %s slot takes the test's variable elements, ahead of a zero-time gohome timer.
	 */
	private static final String STARTUP = "<startup homeurl=\"home.xml\">%s<timer time=\"0\" action=\"gohome\" /></startup>";

	/**
	 * The overlay from the scripts is tapped, moved, pinched and rotated over the camera,
	 * filtered, taken into a saved photo, handed to Twitter and Facebook, found among the photos,
	 * and closed.
	 */
	@Test
	public void photoOverlayTakesFiltersSavesAndShares() throws Exception
	{
		// photooverlay_image names the overlay picture, and its name appears in the taken photo's
		// bitmap description below.
		TestApp.script("startup.xml", String.format(STARTUP, "<var name=\"photooverlay_image\" value=\"opening_logo.png\" /><var name=\"photooverlay_name\" value=\" #canall\" />"));
		final Home home = TestApp.start();
		final PhotoOverlayFragment overlay = openOverlay(home);
		final GestureImageView image = (GestureImageView) overlay.getView().findViewById(R.id.photoOverlayImage);
		// The overlay image loads asynchronously; the gestures below need it done.
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return image.m_ImageDone;
			}
		});
		Camera camera = overlay.m_Camera;
		// The preview runs only because openOverlay fired the surface callbacks.
		assertTrue(shadowOf(camera).isPreviewing());
		View view = overlay.getView();
		View gesture = view.findViewById(R.id.photoGesture);

		// A tap turns editing on; a drag moves the overlay; two fingers pinch and turn it
		float x = image.mFocusX, y = image.mFocusY;
		touch(gesture, MotionEvent.ACTION_DOWN, x, y);
		touch(gesture, MotionEvent.ACTION_UP, x, y);
		assertTrue(image.getActive());
		// A drag of 10 px across and 5 px down moves the focus by the same amount, hence x + 10.
		touch(gesture, MotionEvent.ACTION_DOWN, x, y);
		touch(gesture, MotionEvent.ACTION_MOVE, x + 10, y + 5);
		touch(gesture, MotionEvent.ACTION_UP, x + 10, y + 5);
		assertEquals(x + 10, image.mFocusX, 0.01);
		x += 10;
		y += 5;
		touch(gesture, MotionEvent.ACTION_DOWN, x, y);
		// A second finger goes down 200 px to the right of the first; the shifted index marks it
		// as pointer 1.
		touch(gesture, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 200, y);
		// The second finger moves from straight right of the first to straight below it, 300 and
		// then 450 px away, so the angle between the fingers turns by a quarter turn, matching the
		// 90 degrees asserted below.
		touch(gesture, MotionEvent.ACTION_MOVE, x, y, x, y + 300);
		touch(gesture, MotionEvent.ACTION_MOVE, x, y, x, y + 450);
		touch(gesture, MotionEvent.ACTION_UP, x, y);
		assertEquals(0.6, image.mScaleFactor, 0.01);
		assertEquals(90, image.mRotationDegrees, 0.01);
		// A tap turns editing back on; a lifted first finger leaves a drag; a drag off the top ends
		touch(gesture, MotionEvent.ACTION_DOWN, x, y);
		touch(gesture, MotionEvent.ACTION_UP, x, y);
		touch(gesture, MotionEvent.ACTION_DOWN, x, y);
		touch(gesture, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 10, y);
		// POINTER_UP without index bits lifts pointer 0, leaving the finger at x + 10.
		touch(gesture, MotionEvent.ACTION_POINTER_UP, x, y, x + 10, y);
		touch(gesture, MotionEvent.ACTION_MOVE, x + 14, y);
		touch(gesture, MotionEvent.ACTION_UP, x + 14, y);
		// The remaining finger moves from x + 10 to x + 14, so the overlay moves by 4 and its
		// focus ends at x + 4.
		assertEquals(x + 4, image.mFocusX, 0.01);
		touch(gesture, MotionEvent.ACTION_DOWN, x + 4, y);
		// Moves upward in 10 px steps from y until the finger is above the top edge, ending the
		// gesture at -8.
		for (float top = y; top > -10; top -= 10)
		{
			touch(gesture, MotionEvent.ACTION_MOVE, x + 4, top);
		}
		touch(gesture, MotionEvent.ACTION_UP, x + 4, -8);
		assertEquals(GestureImageView.STATE_IDLE, image.m_State);

		view.findViewById(R.id.photoFilter).performClick();
		// One press of the filter button selects filter type 1.
		assertEquals(1, image.m_nFilterType);

		// The camera gives no picture data here: Robolectric's bitmap factory takes it as a picture
		ShadowBitmapFactory.setAllowInvalidImageData(true);
		view.findViewById(R.id.photoTake).performClick();
		ImageView photo = (ImageView) view.findViewById(R.id.photoTaken);
		assertEquals(View.VISIBLE, photo.getVisibility());
		// The bitmap description names the overlay image together with a ColorMatrixColorFilter,
		// so the filter was drawn into the saved photo.
		assertTrue(shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getDescription().contains("opening_logo with ColorMatrixColorFilter"));
		File[] saved = home.getExternalFilesDir("Pictures").listFiles();
		// Exactly one file is written to the app's Pictures directory, and it is not empty.
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);

		// Twitter's sign-in page opens over the overlay, in its base
		TwitterServer.start();
		view.findViewById(R.id.photoTwitter).performClick();
		// m_TwitImagePath is private, so reflection reads it to check that the saved photo was
		// handed to Twitter.
		Field twitImage = Home.class.getDeclaredField("m_TwitImagePath");
		twitImage.setAccessible(true);
		assertEquals(saved[0].getPath(), twitImage.get(home));
		// The sign-in web view is created asynchronously, so the test waits for it.
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return home.m_WebView != null;
			}
		});
		assertSame(view, home.m_WebView.getParent());
		home.closeWebPage();

		view.findViewById(R.id.photoFacebook).performClick();
		assertEquals("Facebook (stand-in)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Confirming the Facebook dialog hides the Facebook button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.step();
		assertEquals(View.GONE, view.findViewById(R.id.photoFacebook).getVisibility());

		view.findViewById(R.id.photoCamera).performClick();
		view.findViewById(R.id.photoPhotos).performClick();
		View thumbnail = ((ViewGroup) view.findViewById(R.id.photoThumbnails)).getChildAt(0);
		// Each thumbnail is tagged with its file's path, which is how the next step finds the
		// copy.
		assertEquals(saved[0].getPath(), thumbnail.getTag());
		ArrayList<Runnable> queue = new ArrayList<>();
		// AsyncTask work is queued rather than run, so both photo loads are still pending when the
		// second photo is picked.
		ShadowPausedAsyncTask.overrideExecutor(queue::add);
		thumbnail.performClick();
		// Picking a saved photo makes the Facebook button visible again.
		assertEquals(View.VISIBLE, view.findViewById(R.id.photoFacebook).getVisibility());
		// Another photo picked before the first one loads is the one shown
		File copy = new File(saved[0].getParent(), "copy.jpg");
		Files.copy(saved[0].toPath(), copy.toPath());
		view.findViewById(R.id.photoCamera).performClick();
		view.findViewById(R.id.photoPhotos).performClick();
		view.findViewWithTag(copy.getPath()).performClick();
		// The queued loads run in the order the photos were picked, and the photo shown afterwards
		// is the copy.
		queue.forEach(Runnable::run);
		TestApp.step();
		assertTrue(shadowOf(((BitmapDrawable) photo.getDrawable()).getBitmap()).getDescription().contains(copy.getPath()));

		view.findViewById(R.id.photoClose).performClick();
		TestApp.step();
		assertNull(home.getSupportFragmentManager().findFragmentByTag("photooverlay"));
		// Closing the overlay removes the fragment and releases the camera.
		assertTrue(shadowOf(camera).isReleased());
	}

	/**
	 * The scripts' reminder is shown, set as a calendar event at its time, and closed.
	 */
	@Test
	public void reminderIsSetAsCalendarEvent() throws Exception
	{
		TestApp.script("startup.xml", String.format(STARTUP, "<var name=\"reminder_title\" value=\"Show night\" /><var name=\"reminder_time\" value=\"2030-05-01 20:30\" /><var name=\"reminder_text\" value=\"Doors at eight\" />"));
		Home home = TestApp.start();
		Fragment reminder = openReminder(home);
		// The reminder shows its title, time and text on three lines.
		assertNotNull(TestApp.findText(reminder.getView(), "Show night\n2030-05-01 20:30\nDoors at eight"));

		reminder.getView().findViewById(R.id.reminderSet).performClick();
		TestApp.step();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, intent.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
		assertEquals("Show night", intent.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Doors at eight", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
		// GregorianCalendar months count from zero, so 4 is May; the time is read in the default
		// time zone, as the intent's begin time is.
		assertEquals(new GregorianCalendar(2030, 4, 1, 20, 30).getTimeInMillis(), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// Setting the reminder also closes its fragment.
		assertNull(home.getSupportFragmentManager().findFragmentByTag("reminder"));
	}

	/**
	 * Harmless mistakes: with no overlay image in the scripts a touch reaches no overlay and the
	 * photo is still taken and saved; a reminder time that does not parse sets nothing, says so,
	 * and the reminder stays open.
	 */
	@Test
	public void missingOverlayImageAndBadReminderTime() throws Exception
	{
		// "tomorrow" is not in the expected time form, so setting this reminder fails.
		TestApp.script("startup.xml", String.format(STARTUP, "<var name=\"reminder_time\" value=\"tomorrow\" />"));
		Home home = TestApp.start();
		PhotoOverlayFragment overlay = openOverlay(home);
		// With no photooverlay_image the gesture layer is hidden, so the touches below reach no
		// overlay.
		assertEquals(View.GONE, overlay.getView().findViewById(R.id.photoGesture).getVisibility());
		touch(overlay.getView(), MotionEvent.ACTION_DOWN, 100, 100);
		touch(overlay.getView(), MotionEvent.ACTION_UP, 100, 100);
		ShadowBitmapFactory.setAllowInvalidImageData(true);
		overlay.getView().findViewById(R.id.photoTake).performClick();
		// The capture still saves one photo without an overlay.
		assertEquals(1, home.getExternalFilesDir("Pictures").listFiles().length);
		overlay.getView().findViewById(R.id.photoClose).performClick();
		TestApp.step();

		Fragment reminder = openReminder(home);
		reminder.getView().findViewById(R.id.reminderSet).performClick();
		TestApp.step();
		assertEquals("The reminder has no valid time", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		// After the failure no calendar intent starts and the reminder stays open for another try.
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag("reminder"));
	}

	private static Fragment openReminder(Home home) throws Exception
	{
		// The step lets the fragment transaction run before the lookup by tag.
		HomeView.pHomeView.doScriptAction("gotoreminder", null, null);
		TestApp.step();
		return home.getSupportFragmentManager().findFragmentByTag("reminder");
	}

	private static PhotoOverlayFragment openOverlay(Home home) throws Exception
	{
		// The permission is granted first so the fragment can open the camera.
		shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		HomeView.pHomeView.doScriptAction("gotophotooverlay", null, null);
		TestApp.step();
		PhotoOverlayFragment overlay = (PhotoOverlayFragment) home.getSupportFragmentManager().findFragmentByTag("photooverlay");
		// Robolectric makes no surface: the preview's holder reports one made
		SurfaceView preview = (SurfaceView) overlay.getView().findViewById(R.id.photoPreview);
		// Every callback gets surfaceCreated, which is what starts the camera preview in the
		// fragment.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(preview.getHolder());
		}
		return overlay;
	}

	/**
	 * Takes x, y pairs, one per pointer, with ids 0 upward; for example touch(v, ACTION_DOWN, 5,
	 * 6) is one finger at 5,6. The action may carry pointer index bits, and both the down time and
	 * the event time are now.
	 */
	private static void touch(View view, int action, float... xy)
	{
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}
}
