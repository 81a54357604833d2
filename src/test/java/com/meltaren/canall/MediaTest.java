/*
 * Robolectric tests for the media script actions: page and script videos, the YouTube player
 * activity, the Twitch and Kaltura fragments, and the radio. Each test writes its scripts with
 * TestApp.script and starts Home. It then drives doScriptAction or navigation and checks the
 * shadows of the resulting video view, the started intents, the fragments found by tag, or the
 * radio manager's state. Radio tracks must be registered with ShadowMediaPlayer before the startup
 * script names them, and settings must be written before Home starts so the app reads them.
 */
package com.meltaren.canall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.meltaren.canall.views.AbsoluteView;
import com.meltaren.canall.views.HomeView;
import com.meltaren.canall.views.XMLView;
import com.meltaren.canall.youtubeplayerview.YoutubePlayerViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import tv.twitch.api.StreamsServer;

/**
 * Video, YouTube, Twitch, Kaltura and the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
	/**
	 * Loopback video addresses, only compared as strings against the video view's URI.
	 */
	private static final String A = "http://127.0.0.1/a.mp4";
	private static final String B = "http://127.0.0.1/b.mp4";
	private static final String C = "http://127.0.0.1/c.mp4";

	private static String startup(String items)
	{
		// The zero-time gohome timer sends the app to home.xml as soon as the startup script runs.
		return "<startup homeurl=\"home.xml\">" + items + "<timer time=\"0\" action=\"gohome\"/></startup>";
	}

	/**
	 * A radio_playlist track the media player knows; a track without a purchase link gets no itunes.
	 */
	private static String track(int n, boolean buy)
	{
		// Registers the track with ShadowMediaPlayer as a 600000 ms (ten minute) clip with no
		// preparation delay; a data source the shadow does not know would make the player fail.
		// The itunes attribute is only written when buy is true.
		String ref = "http://127.0.0.1/track" + n + ".mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ref), new ShadowMediaPlayer.MediaInfo(600000, 0));
		return "<sound list=\"radio_playlist\" name=\"Track" + n + "\" artist=\"Artist" + n + "\" ref=\"" + ref
				+ "\" image=\"art" + n + ".png\"" + (buy ? " itunes=\"http://127.0.0.1/buy" + n + "\"" : "") + "/>";
	}

	private static void setting(String name, String value)
	{
		// commit writes synchronously, so the value is stored before the app reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences(MobileApp.SETTINGS, Context.MODE_PRIVATE).edit().putString(name, value).commit();
	}

	private static Fragment fragment(Home home, String tag) throws Exception
	{
		// Runs pending fragment transactions first; otherwise a fragment just added would not be
		// found by tag yet.
		TestApp.step();
		return home.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String uri(HomeView homeView)
	{
		return shadowOf(homeView.videoView).getVideoURIString();
	}

	/**
	 * A page's video from a list starts after the transition; gotovideo pauses the radio,
	 * repeats its loops and resumes the radio; "none", a failing video, the back key, navigation
	 * and a list the startup never filled.
	 */
	@Test
	public void videosPlayAndStop() throws Exception
	{
		TestApp.script("startup.xml", startup("<video list=\"promo\" ref=\"" + A + "\"/><video list=\"promo\" ref=\"" + B + "\"/>" + track(1, true)));
		TestApp.script("home.xml", "<xmlview><page><video videolist=\"promo\"/></page></xmlview>");
		TestApp.script("other.xml", "<xmlview><page><video videolist=\"nolist\"/></page></xmlview>");
		Home home = TestApp.start();
		HomeView homeView = HomeView.pHomeView;
		// home.xml's page plays from the promo list, and either entry is accepted, so the test
		// does not depend on which one is chosen.
		assertTrue(Arrays.asList(A, B).contains(uri(homeView)));

		home.mRadioManager.playAudio();
		TestApp.step();
		// The "1" argument is a repeat count: after the first completion the video plays again,
		// and only the second completion closes it and resumes the paused radio.
		homeView.doScriptAction("gotovideo", C, "1");
		assertEquals(C, uri(homeView));
		assertEquals(RadioManager.RadioState.PAUSED, home.mRadioManager.getState());
		MediaPlayer.OnCompletionListener completion = shadowOf(homeView.videoView).getOnCompletionListener();
		completion.onCompletion(null);
		assertNotNull(homeView.videoView);
		completion.onCompletion(null);
		assertNull(homeView.videoView);
		assertEquals(RadioManager.RadioState.PLAYING, home.mRadioManager.getState());

		// "none" stops the current video instead of naming one.
		homeView.doScriptAction("gotovideo", "none", null);
		assertNull(homeView.videoView);
		homeView.doScriptAction("gotovideo", C, null);
		// A player error shows the video error toast and removes the video view.
		shadowOf(homeView.videoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(home.getString(R.string.video_error_message), ShadowToast.getTextOfLatestToast());
		assertNull(homeView.videoView);

		homeView.doScriptAction("gotovideo", C, null);
		// onKeyDown returns true, so the back key is consumed by closing the video.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(homeView.videoView);
		homeView.doScriptAction("gotovideo", C, null);
		// Navigation closes the playing video. other.xml's page names a list the startup never
		// filled, so no new video starts.
		TestApp.action("gotoview", "other.xml", null);
		assertEquals("other.xml", homeView.m_CurrentKey);
		assertNull(homeView.videoView);
	}

	/**
	 * gotoyoutubevideo, a page's youtubevideo and a web view's video_ids link open the player
	 * with VIDEO_ID, which plays it with Home's player parameters. Navigation with no YouTube
	 * fragment leaves the radio open.
	 */
	@Test
	public void youtubeVideosOpenThePlayer() throws Exception
	{
		TestApp.script("tube.xml", "<xmlview><page><youtubevideo ref=\"vid2\" width=\"320\" height=\"180\"/>"
				+ "<webview ref=\"http://127.0.0.1/page.html\"/></page></xmlview>");
		Home home = TestApp.start();

		HomeView.pHomeView.doScriptAction("gotoyoutubevideo", "vid1", null);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(YoutubePlayerViewActivity.class.getName(), intent.getComponent().getClassName());
		// Building the activity from the captured intent runs its onCreate, which loads the embed
		// URL made from VIDEO_ID and PLAYER_PARAMS.
		YoutubePlayerViewActivity player = Robolectric.buildActivity(YoutubePlayerViewActivity.class, intent).setup().get();
		Uri played = Uri.parse(shadowOf(player.m_WebView).getLastLoadedUrl());
		assertEquals("/embed/vid1", played.getPath());
		// controls=2 and autoplay=1 are query parameters copied from the PLAYER_PARAMS map that
		// Home puts in the intent.
		assertEquals("2", played.getQueryParameter("controls"));
		assertEquals("1", played.getQueryParameter("autoplay"));

		HomeView.pHomeView.doScriptAction("openradio", null, null);
		TestApp.action("gotoview", "tube.xml", null);
		// The radio fragment survives navigation to tube.xml because no YouTube fragment is open
		// to close.
		assertNotNull(fragment(home, "radio"));
		// The page's youtubevideo starts the player once the view is attached to the window.
		assertEquals("vid2", shadowOf(home).getNextStartedActivity().getStringExtra("VIDEO_ID"));

		WebView web = ((XMLView) HomeView.pHomeView.m_CurrentView).m_Pages.get(0).getWebView();
		// A resource load whose URL carries a video_ids query is caught by the web view's client
		// and opens the player with that id.
		shadowOf(web).getWebViewClient().onLoadResource(web, "https://www.youtube.com/get_video_info?video_ids=vid3");
		assertEquals("vid3", shadowOf(home).getNextStartedActivity().getStringExtra("VIDEO_ID"));
	}

	/**
	 * gototwitchvideo plays the channel's player page and pauses the radio; its close button
	 * closes it.
	 */
	@Test
	public void twitchPlaysAChannel() throws Exception
	{
		TestApp.script("startup.xml", startup(track(1, true)));
		Home home = TestApp.start();
		home.mRadioManager.playAudio();
		TestApp.step();

		HomeView.pHomeView.doScriptAction("gototwitchvideo", "alpha", null);
		TwitchFragment twitch = (TwitchFragment) fragment(home, "twitch");
		// The player page is PLAYER_URL with the channel name appended, and opening it pauses the
		// playing radio.
		assertEquals(TwitchFragment.PLAYER_URL + "alpha", shadowOf(twitch.m_WebView).getLastLoadedUrl());
		assertEquals(RadioManager.RadioState.PAUSED, home.mRadioManager.getState());

		twitch.getView().findViewById(R.id.twitchCloseButton).performClick();
		assertNull(fragment(home, "twitch"));
	}

	/**
	 * inittwitchtvstatus asks the stream API (the stand-in, through the setting) about each
	 * twitchtv_status_ channel, sets the live ones and goes to the view; a variable with no channel
	 * name is skipped.
	 */
	@Test
	public void twitchStatusFromTheStreamApi() throws Exception
	{
		// A local stream API server; the finally block stops it even when an assertion fails.
		StreamsServer api = new StreamsServer();
		try
		{
			// The API address must be in the settings before start so the action asks this server.
			setting("twitch_api_url", api.getUrl());
			// The third variable has an empty channel name after its twitchtv_status_ prefix, so
			// the action skips it.
			TestApp.script("startup.xml", startup("<var name=\"twitchtv_status_alpha\" value=\"false\"/>"
					+ "<var name=\"twitchtv_status_beta\" value=\"false\"/><var name=\"twitchtv_status_\" value=\"false\"/>"));
			TestApp.script("live.xml", "<xmlview><page><textfield text=\"Alpha live\" showif=\"twitchtv_status_alpha\"/>"
					+ "<textfield text=\"Beta live\" showif=\"twitchtv_status_beta\"/></page></xmlview>");
			TestApp.start();
			api.setLive("alpha", true);

			HomeView.pHomeView.doScriptAction("inittwitchtvstatus", "live.xml", null);
			// The status check runs asynchronously, so the test waits until live.xml is both
			// current and shown.
			TestApp.waitFor(() -> "live.xml".equals(HomeView.pHomeView.m_CurrentKey) && TestApp.shown());
			assertNotNull(TestApp.findText(HomeView.pHomeView.m_CurrentView, "Alpha live"));
			assertNull(TestApp.findText(HomeView.pHomeView.m_CurrentView, "Beta live"));
			// Beta is not live and keeps its startup value; the nameless variable is left
			// unchanged.
			assertEquals("false", MobileApp.pApp.getScriptVarValue("twitchtv_status_beta"));
			assertEquals("false", MobileApp.pApp.getScriptVarValue("twitchtv_status_"));
		}
		finally
		{
			api.stop();
		}
	}

	/**
	 * gotokalturavideo plays the entry full screen from the settings' service and partner and
	 * closes when it ends; a page's kalturavideo plays at its rect and navigation closes it.
	 */
	@Test
	public void kalturaPlaysEntries() throws Exception
	{
		setting("kaltura_service_url", "http://127.0.0.1:8080/");
		setting("kaltura_partner_id", "42");
		TestApp.script("kaltura.xml", "<xmlview><page><kalturavideo ref=\"1_page\" x=\"10\" y=\"20\" width=\"320\" height=\"180\"/></page></xmlview>");
		Home home = TestApp.start();

		HomeView.pHomeView.doScriptAction("gotokalturavideo", "1_full", null);
		KalturaFragment kaltura = (KalturaFragment) fragment(home, "kaltura");
		// The manifest URL is built from the kaltura_service_url and kaltura_partner_id settings
		// and the entry id.
		assertEquals("http://127.0.0.1:8080/p/42/sp/4200/playManifest/entryId/1_full/format/url/protocol/https/a.mp4",
				shadowOf(kaltura.m_VideoView).getVideoURIString());
		// A gotokalturavideo entry fills the screen in both directions.
		assertEquals(AbsoluteView.LayoutParams.MATCH_PARENT, kaltura.m_VideoView.getLayoutParams().width);
		// Completion alone closes the fragment, without a key press.
		shadowOf(kaltura.m_VideoView).getOnCompletionListener().onCompletion(null);
		assertNull(fragment(home, "kaltura"));

		TestApp.action("gotoview", "kaltura.xml", null);
		kaltura = (KalturaFragment) fragment(home, "kaltura");
		assertTrue(shadowOf(kaltura.m_VideoView).getVideoURIString().contains("/entryId/1_page/"));
		AbsoluteView.LayoutParams params = (AbsoluteView.LayoutParams) kaltura.m_VideoView.getLayoutParams();
		// A page's kalturavideo is placed at the x, y, width and height from its script.
		assertEquals(Arrays.asList(10, 20, 320, 180), Arrays.asList(params.x, params.y, params.width, params.height));
		// Leaving the view closes its Kaltura fragment.
		TestApp.action("gotoview", "home.xml", null);
		assertNull(fragment(home, "kaltura"));
	}

	/**
	 * openradio over three tracks: play, next and previous wrapping round, pause, volume, the
	 * buy link, track text and album art; next and pause do nothing before play, a track without a
	 * buy link buys nothing; stop and close.
	 */
	@Test
	public void radioPlaysThePlaylist() throws Exception
	{
		// Track 3 is written without itunes, so it has no buy link.
		TestApp.script("startup.xml", startup(track(1, true) + track(2, true) + track(3, false)));
		for (int n = 1; n <= 3; n++)
		{
			// Writes the album art files so the image load for each track finds one.
			TestApp.script("art" + n + ".png", "art");
		}
		Home home = TestApp.start();
		HomeView.pHomeView.doScriptAction("openradio", null, null);
		RadioFragment radio = (RadioFragment) fragment(home, "radio");
		// Before play the radio already shows the first track.
		assertEquals("Track1", radio.mSongTextView.getText().toString());

		radio.mNextButton.performClick();
		radio.mPauseButton.performClick();
		// Next and pause before play change nothing: the title stays Track1 and the play button
		// stays visible.
		assertEquals("Track1", radio.mSongTextView.getText().toString());
		assertEquals(View.VISIBLE, radio.mPlayButton.getVisibility());

		radio.mPlayButton.performClick();
		TestApp.step();
		// Previous from the first of three tracks wraps round to the last, from index 0 to 2.
		radio.mPrevButton.performClick();
		TestApp.step();
		assertEquals("Track3", radio.mSongTextView.getText().toString());
		assertEquals("Artist3", radio.mArtistTextView.getText().toString());
		assertEquals(RadioManager.RadioState.PLAYING, radio.mRadioManager.getState());
		// Album art loads asynchronously, so the test waits for the drawable.
		TestApp.waitFor(() -> radio.mAlbumImageView.getDrawable() != null);
		radio.mPlayStoreButton.performClick();
		// Track3 has no buy link, so the buy button starts no activity.
		assertNull(shadowOf(home).getNextStartedActivity());

		// Next from the last track wraps round to the first.
		radio.mNextButton.performClick();
		TestApp.step();
		assertEquals("Track1", radio.mSongTextView.getText().toString());
		radio.mPlayStoreButton.performClick();
		assertEquals("http://127.0.0.1/buy1", shadowOf(home).getNextStartedActivity().getDataString());

		radio.mVolumeSeekBar.setProgress(40);
		// Seek bar progress 40 gives a volume of 0.4.
		assertEquals(0.4f, radio.mRadioManager.mAudioVolume, 0.001f);
		radio.mPauseButton.performClick();
		assertEquals(RadioManager.RadioState.PAUSED, radio.mRadioManager.getState());
		radio.mStopButton.performClick();
		// Stop releases the media player, leaving the manager's player null.
		assertNull(radio.mRadioManager.mMediaPlayer);
		radio.mExitButton.performClick();
		assertNull(fragment(home, "radio"));
	}
}
