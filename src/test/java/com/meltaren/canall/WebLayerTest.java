/*
 * Robolectric tests that drive the app's script actions against small XML scripts and check what
 * the user would see or hear. setUp writes the startup script and four page scripts before
 * TestApp.start, which launches Home and returns once a.xml, named by the startup script's gohome
 * timer, is showing. Each test fires actions through HomeView.doScriptAction or TestApp.action.
 * Where the result comes later, it polls with TestApp.waitFor, which steps the main looper and
 * draws the window so slides finish. Results are read from HomeView fields and from Robolectric
 * shadows of the web view, started intents, dialogs, log, media players and sensor manager.
 */
package com.meltaren.canall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.meltaren.canall.net.NetworkConnection;
import com.meltaren.canall.views.HomeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Web layer, overlay, browser, age gate, analytics, shake, back key and errors.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLayerTest
{
	/**
	 * Set in setUp from the static HomeView.pHomeView once Home shows; the tests and both helpers
	 * read the app's state through it.
	 */
	HomeView homeView;

	@Before
	public void setUp() throws Exception
	{
		// Variables the later tests depend on: the Flurry event and three parameters, the third
		// named but given no value, the age 21 for the gate question and the shake sound file.
		TestApp.script("startup.xml", "<startup homeurl=\"a.xml\">"
				+ "<var name=\"flurryevent_name\" value=\"watch\" /><var name=\"flurryevent_timed\" value=\"true\" />"
				+ "<var name=\"flurryevent_param1_name\" value=\"show\" /><var name=\"flurryevent_param1_value\" value=\"news\" />"
				+ "<var name=\"flurryevent_param2_name\" value=\"part\" /><var name=\"flurryevent_param2_value\" value=\"2\" />"
				+ "<var name=\"flurryevent_param3_name\" value=\"empty\" />"
				+ "<var name=\"agegate_age\" value=\"21\" /><var name=\"shake_sound\" value=\"shake.mp3\" />"
				+ "<timer time=\"0\" action=\"gohome\" /></startup>");
		// The Adults field is gated by showif agegate_passed, so it stays absent from the view
		// tree until the age gate is answered yes.
		TestApp.script("a.xml", "<xmlview><page><textfield text=\"Page A\" />"
				+ "<textfield y=\"40\" text=\"Adults\" showif=\"agegate_passed\" /></page></xmlview>");
		TestApp.script("b.xml", "<xmlview><page><textfield text=\"Page B\" /></page></xmlview>");
		// The webPage test finds these two buttons by their text "Back" and "Close" and clicks
		// them to run webback and webexit.
		TestApp.script("web.xml", "<xmlview><page><webview width=\"320\" height=\"300\" />"
				+ "<button y=\"300\" width=\"100\" height=\"40\" text=\"Back\" action=\"webback\" />"
				+ "<button x=\"100\" y=\"300\" width=\"100\" height=\"40\" text=\"Close\" action=\"webexit\" /></page></xmlview>");
		// The page sits at y 50 and is 200 high; its X button runs overlayexit.
		TestApp.script("overlay.xml", "<xmlview><page y=\"50\" height=\"200\"><textfield text=\"Overlay\" />"
				+ "<button y=\"40\" width=\"100\" height=\"40\" text=\"X\" action=\"overlayexit\" /></page></xmlview>");
		// The scripts are written first, since Home reads them while launching; start returns only
		// when a view is current, no transition or spinner is pending and the parse succeeded.
		TestApp.start();
		homeView = HomeView.pHomeView;
	}

	/**
	 * gotowebpage shows the web script with its web view pointed at the page; webback walks
	 * back in it and webexit closes it. Without a script nothing opens.
	 */
	@Test
	public void webPage() throws Exception
	{
		// With no script named, gotowebpage opens nothing, so the showing flag is still false.
		homeView.doScriptAction("gotowebpage", "https://example.com/story", null);
		assertFalse(homeView.m_bWebViewShowing);

		homeView.doScriptAction("gotowebpage", "https://example.com/story", "web.xml");
		// The web layer exists only after its script loads, so poll for it instead of checking at
		// once.
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return homeView.m_XMLWebView != null;
			}
		});
		// The first page of the layer holds the webview declared in web.xml.
		WebView web = homeView.m_XMLWebView.m_Pages.get(0).getWebView();
		assertEquals("https://example.com/story", shadowOf(web).getLastLoadedUrl());
		// The page underneath stays in place while the web layer is open.
		assertNotNull(TestApp.findText(homeView.m_CurrentView, "Page A"));

		// Give the shadow web view history first, so the one goBack that the Back button makes is
		// counted.
		shadowOf(web).setCanGoBack(true);
		TestApp.findText(homeView.m_XMLWebView, "Back").performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		// webexit takes effect without a looper step: the layer and the flag are both cleared
		// before the asserts.
		TestApp.findText(homeView.m_XMLWebView, "Close").performClick();
		assertNull(homeView.m_XMLWebView);
		assertFalse(homeView.m_bWebViewShowing);
	}

	/**
	 * gotooverlay slides the view in over the page; overlayexit, a gotoview to the page shown
	 * and a new view each close it.
	 */
	@Test
	public void overlay() throws Exception
	{
		// Returns only once the overlay has slid fully in.
		openOverlay();
		assertNotNull(TestApp.findText(homeView.m_XMLOverlay, "Overlay"));
		assertNotNull(TestApp.findText(homeView.m_CurrentView, "Page A"));
		// A second gotooverlay replaces the one showing
		final View first = homeView.m_XMLOverlay;
		// The same script again makes a new overlay view, so the wait compares identity; a null
		// check would never end.
		homeView.doScriptAction("gotooverlay", "overlay.xml", null);
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return homeView.m_XMLOverlay != first;
			}
		});
		// The replaced overlay is detached, not left stacked under the new one.
		assertNull(first.getParent());
		TestApp.findText(homeView.m_XMLOverlay, "X").performClick();
		TestApp.waitFor(overlayClosed());

		openOverlay();
		// Navigating to a.xml, the page already shown, also closes the overlay.
		homeView.doScriptAction("gotoview", "a.xml", null);
		TestApp.waitFor(overlayClosed());

		openOverlay();
		// A real change to b.xml closes it too; TestApp.action has already waited for b.xml to
		// show.
		TestApp.action("gotoview", "b.xml", null);
		TestApp.waitFor(overlayClosed());
		assertEquals("b.xml", homeView.m_CurrentKey);
	}

	/**
	 * The browser opens each URL; the age gate asks for the script's age and a yes
	 * shows what it gates; Flurry gets the event with the parameters that have values.
	 */
	@Test
	public void browserAgeGateAnalytics() throws Exception
	{
		// getNextStartedActivity takes one intent off the queue per call, so each URL is matched
		// to the intent its own action started.
		for (String url : new String[] { "https://example.com/one", "https://example.com/two" })
		{
			homeView.doScriptAction("gotobrowser", url, null);
			Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(url, browser.getDataString());
		}
		// A null URL starts nothing, and the queue is empty after the two reads above.
		homeView.doScriptAction("gotobrowser", null, null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		homeView.doScriptAction("gotoagegateoverlay", null, null);
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		// The question is built from agegate_age in the startup script, 21.
		assertEquals("Are you 21 or older?", shadowOf(gate).getMessage().toString());
		assertNull(TestApp.findText(homeView.m_CurrentView, "Adults"));
		// The yes takes effect only as the looper runs, so wait for the page to show again with
		// Adults in it.
		gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return TestApp.shown() && TestApp.findText(homeView.m_CurrentView, "Adults") != null;
			}
		});

		homeView.doScriptAction("flurryevent_start", null, null);
		homeView.doScriptAction("flurryevent_stop", "watch", null);
		List<String> logs = new ArrayList<String>();
		// The FlurryAgent class shown writes one log line per call under this tag, so the start
		// and stop calls give exactly two lines.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
		{
			logs.add(item.msg);
		}
		assertEquals(2, logs.size());
		// The first line holds the parameter map's text, e.g. logEvent watch={show=news, part=2}
		// timed=true in whatever order the map gives; "empty" must be absent. The line itself is
		// the failure message.
		assertTrue(logs.get(0), logs.get(0).contains("watch") && logs.get(0).contains("show=news")
				&& logs.get(0).contains("part=2") && !logs.get(0).contains("empty") && logs.get(0).contains("true"));
		// endTimedEvent logs the event name first, here watch.
		assertTrue(logs.get(1), logs.get(1).startsWith("endTimedEvent watch"));
	}

	/**
	 * A shake past the threshold plays the script's shake sound; a small movement does not. It
	 * plays again once Home has been in the background.
	 */
	@Test
	public void shakePlaysTheSound() throws Exception
	{
		// The shake sound path is built on MobileApp.m_BaseUrl. The shadow player needs media info
		// registered for that exact source, here 500 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MobileApp.m_BaseUrl + "shake.mp3"), new ShadowMediaPlayer.MediaInfo(500, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every player the app creates, so plays can be counted.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener()
		{
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow)
			{
				players.add(player);
			}
		});

		// Events sent through this shadow reach the listeners registered with the app's sensor
		// manager.
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// 11 on z alone, near gravity's 9.8, must not count as a shake.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, 11f }).build());
		TestApp.step();
		assertTrue(players.isEmpty());

		// 15 on x must count: one player is made and is already playing after one step.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 15f, 0f, 0f }).build());
		TestApp.step();
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());

		// Send Home to the background and back; a further shake must make a second player, so the
		// shake handling still works after the restart.
		TestApp.controller.pause().stop();
		TestApp.controller.restart().resume();
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 15f, 0f, 0f }).build());
		TestApp.step();
		assertEquals(2, players.size());
		assertTrue(players.get(1).isPlaying());
	}

	/**
	 * Back walks back a web page opened by Home, then closes it, then stops a playing video.
	 */
	@Test
	public void backKey() throws Exception
	{
		Home home = Home.pHome;
		// This web view belongs to Home itself, not to HomeView's web layer.
		home.openWebPage("https://example.com/signin");
		WebView web = home.m_WebView;
		shadowOf(web).setCanGoBack(true);
		// With history, back consumes the key and goes back once, leaving the view open.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		// Without history, the same key closes it: the field is cleared and the view leaves
		// m_HomeParent.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(home.m_WebView);
		assertFalse(home.m_HomeParent.indexOfChild(web) >= 0);

		// The source is built from the parsed URI with a context, matching how the video is
		// opened, or the shadow player finds no media info.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse("https://example.com/clip.mp4")), new ShadowMediaPlayer.MediaInfo(5000, 0));
		homeView.doScriptAction("gotovideo", "https://example.com/clip.mp4", null);
		assertNotNull(homeView.videoView);
		// With no web view left, back stops the video and clears videoView.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(homeView.videoView);
	}

	/**
	 * Errors reach the user as a dialog: a download without a listener, a script that can't be
	 * read.
	 */
	@Test
	public void errorsShowADialog() throws Exception
	{
		// No listener is set, so this fetch ends in an error dialog that comes later; remember the
		// latest dialog and wait for a different one.
		new NetworkConnection().getXmlData("a.xml");
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		assertEquals("No XMLDownloadListener", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// The closing page tag is missing, so this script cannot parse.
		TestApp.script("broken.xml", "<xmlview><page></xmlview>");
		// The network dialog is the new baseline, so the wait ends only on the script error
		// dialog.
		final AlertDialog network = ShadowAlertDialog.getLatestAlertDialog();
		homeView.doScriptAction("gotoview", "broken.xml", null);
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ShadowAlertDialog.getLatestAlertDialog() != network;
			}
		});
		assertEquals("Script Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The failed load leaves a.xml showing.
		assertNotNull(TestApp.findText(homeView.m_CurrentView, "Page A"));
	}

	/**
	 * Waits for the translation to return to 0, that is, until the slide-in has ended, not merely
	 * until the overlay exists.
	 */
	void openOverlay() throws Exception
	{
		homeView.doScriptAction("gotooverlay", "overlay.xml", null);
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return homeView.m_XMLOverlay != null && homeView.m_XMLOverlay.getTranslationY() == 0;
			}
		});
	}

	/**
	 * A new condition on each call, reading homeView only when polled.
	 */
	Callable<Boolean> overlayClosed()
	{
		return new Callable<Boolean>()
		{
			public Boolean call()
			{
				return homeView.m_XMLOverlay == null;
			}
		};
	}
}
