/*
 * Robolectric tests that boot the app from scripts written through TestApp, then walk the live
 * view tree to check RSS lists, galleries, full-screen gallery video and the setwallpaper action.
 * Most tests write a startup script whose zero-time gohome timer opens a chosen view, write that
 * view's script, call TestApp.start, and inspect HomeView.pHomeView.m_CurrentView. The picture
 * helper copies a drawable resource into the app's external files folder under the names the
 * scripts use; names left uncopied, such as missing.png, exercise the failure paths. The find
 * helper gathers matching views, and gallery() builds on it to reach the gallery on screen.
 */
package com.meltaren.canall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.meltaren.canall.views.AsyncImageView;
import com.meltaren.canall.views.CustomImage;
import com.meltaren.canall.views.GalleryView;
import com.meltaren.canall.views.GalleryViewHolder;
import com.meltaren.canall.views.HomeView;
import com.meltaren.canall.views.LeadView;
import com.meltaren.canall.views.RSSView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssGalleryTest
{
	/**
	 * Gallery script shared by two tests: the first media item has a video in param1, an info link
	 * and a share link, while the second has only a share link, so each test can compare an item
	 * with and without a video and an info button.
	 */
	private static final String GALLERY = "<xmlview share=\"https://example.com/view\"><page>"
			+ "<galleryview x=\"0\" y=\"0\" width=\"320\" height=\"240\">"
			+ "<media ref=\"thumb1.png\" param1=\"http://127.0.0.1:8080/clip1.mp4\" infolink=\"https://example.com/info1\" sharelink=\"https://example.com/share1\" />"
			+ "<media ref=\"thumb2.png\" sharelink=\"https://example.com/share2\" />"
			+ "</galleryview></page></xmlview>";

	/**
	 * A startup script whose timer goes home to the given view.
	 */
	private static void startAt(String view, String rssStyles) throws Exception
	{
		// rssStyles is spliced inside the startup element, so callers pass rssstyle definitions or
		// an empty string; the zero-time timer runs gohome, which opens the homeurl view once the
		// app starts.
		TestApp.script("startup.xml", "<startup homeurl=\"" + view + "\">" + rssStyles + "<timer time=\"0\" action=\"gohome\" /></startup>");
	}

	/**
	 * A picture in the app's external files folder stands in for the one at the base URL.
	 */
	private static void picture(String name) throws Exception
	{
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		// Names may hold subfolders, as "pics/sunset.large.png" does, so the parent folders are
		// made first.
		file.getParentFile().mkdirs();
		// The source path is relative to the working directory; Files.copy without options throws
		// if the target already exists, so each name can be copied only once per test.
		Files.copy(Paths.get("src/main/res/drawable/opening_logo.png"), file.toPath());
	}

	/**
	 * Pre-order, depth-first walk: the root is checked before its children, and children go in
	 * index order, so get(0) is the first match on screen in tree order; the same list is filled
	 * and returned.
	 */
	private static <T extends View> List<T> find(View root, Class<T> type, List<T> found)
	{
		if (type.isInstance(root))
		{
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				find(((ViewGroup) root).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static GalleryView gallery()
	{
		// get(0) throws IndexOutOfBoundsException when the shown view holds no gallery; it is
		// called again after navigation to reach the new view's gallery.
		return find(HomeView.pHomeView.m_CurrentView, GalleryViewHolder.class, new ArrayList<GalleryViewHolder>()).get(0).getGalleryView();
	}

	/**
	 * A styled RSS list (its row height, gap images, title colour) and a default one; an item
	 * whose image can't be had still shows its text; a tap opens the item's link in the style's
	 * web script.
	 */
	@Test
	public void rssItemsShowAndOpenTheirLinks() throws Exception
	{
		// Style "news" sets rows 100 high, a 10-high gap drawn with button.png, a red title field
		// and web.xml as the script for opened links.
		startAt("rss.xml", "<rssstyle name=\"news\" height=\"100\" webxml=\"web.xml\" gapheight=\"10\" gapimage=\"button.png\">"
				+ "<image name=\"img\" x=\"4\" y=\"4\" width=\"90\" height=\"90\" />"
				+ "<textfield name=\"title\" x=\"100\" y=\"4\" width=\"200\" height=\"30\" fontcolor=\"FF0000\" />"
				+ "<textfield name=\"description\" x=\"100\" y=\"40\" width=\"200\" height=\"50\" /></rssstyle>");
		// The first list uses the style and has two items, the second pointing at an image with no
		// copy; the second list names no style, to check the defaults.
		TestApp.script("rss.xml", "<xmlview><page>"
				+ "<rssview rssstyle=\"news\" width=\"320\" height=\"300\">"
				+ "<page link=\"https://example.com/a\"><textfield text=\"First\" /><textfield text=\"About first\" /><image ref=\"opening_logo.png\" /></page>"
				+ "<page link=\"https://example.com/b\"><textfield text=\"Second\" /><textfield text=\"About second\" /><image ref=\"missing.png\" /></page>"
				+ "</rssview>"
				+ "<rssview y=\"300\" width=\"320\" height=\"100\">"
				+ "<page link=\"https://example.com/c\"><textfield text=\"Third\" /><textfield text=\"About third\" /><image ref=\"button.png\" /></page>"
				+ "</rssview></page></xmlview>");
		TestApp.script("web.xml", "<xmlview><page><webview /></page></xmlview>");
		TestApp.start();

		// Tree order puts the styled list first, at y 0, and the plain one second.
		List<RSSView> lists = find(HomeView.pHomeView.m_CurrentView, RSSView.class, new ArrayList<RSSView>());
		RSSView styled = lists.get(0);
		// Two items give four children, so the holder carries a gap beside each item; child 1,
		// checked next, is a gap image with its bitmap loaded.
		assertEquals(4, styled.m_RssItemsHolder.getChildCount());
		assertEquals(100, styled.m_RssItems.get(0).getLayoutParams().height);
		assertNotNull(((CustomImage) styled.m_RssItemsHolder.getChildAt(1)).m_Image);
		TextView second = (TextView) TestApp.findText(styled, "Second");
		// The script's six-digit colour FF0000 becomes the opaque 0xFFFF0000.
		assertEquals(0xFFFF0000, second.getCurrentTextColor());
		assertNotNull(TestApp.findText(styled, "About second"));
		assertNotNull(find(styled.m_RssItems.get(0), CustomImage.class, new ArrayList<CustomImage>()).get(0).m_Image);
		// missing.png cannot be loaded, so the second item's image stays empty while its texts,
		// checked above, still show.
		assertNull(find(styled.m_RssItems.get(1), CustomImage.class, new ArrayList<CustomImage>()).get(0).m_Image);

		RSSView plain = lists.get(1);
		// With no style the list falls back to 80-high rows and defaultweb.xml.
		assertEquals(80, plain.m_RssItems.get(0).getLayoutParams().height);
		assertEquals("defaultweb.xml", plain.m_Webxml);

		styled.m_RssItems.get(1).performClick();
		// Waits until the web script's view exists and the loading indicator is gone; then
		// HomeView and the first page's web view both hold the tapped item's link.
		TestApp.waitFor(() -> HomeView.pHomeView.m_XMLWebView != null && !HomeView.pHomeView.m_bWhirlyGigShowing);
		assertEquals("https://example.com/b", HomeView.pHomeView.m_WebURL);
		assertEquals("https://example.com/b", HomeView.pHomeView.m_XMLWebView.m_Pages.get(0).getWebView().getUrl());
	}

	/**
	 * A gallery shows its items' thumbnails, one at a time; the share URL is the link of the
	 * item shown; the info button opens the info link. A gallery with no items leaves the view's
	 * own share URL.
	 */
	@Test
	public void galleryShowsItemsAndSharesTheOneShown() throws Exception
	{
		startAt("gallery.xml", "");
		TestApp.script("gallery.xml", GALLERY);
		TestApp.script("empty.xml", "<xmlview share=\"https://example.com/empty\"><page><galleryview /></page></xmlview>");
		picture("thumb1.png");
		picture("thumb2.png");
		Home home = TestApp.start();

		// Final so the wait lambda can capture it.
		final GalleryView gallery = gallery();
		// Thumbnails load asynchronously, so both leads must report m_ImageDone before their
		// bitmaps are checked.
		TestApp.waitFor(() -> ((AsyncImageView) gallery.m_Leads.get(0).m_SplashImage).m_ImageDone
				&& ((AsyncImageView) gallery.m_Leads.get(1).m_SplashImage).m_ImageDone);
		// The second thumbnail is loaded even though the first item is the one shown.
		assertNotNull(((AsyncImageView) gallery.m_Leads.get(1).m_SplashImage).originalBitmap);
		// The shown item's share link wins over the view's own share attribute.
		assertEquals("https://example.com/share1", HomeView.pHomeView.GetShareUrl());

		find(gallery.m_Leads.get(0), Button.class, new ArrayList<Button>()).get(0).performClick();
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals("https://example.com/info1", browser.getDataString());
		// Only the item with an info link gets a button.
		assertTrue(find(gallery.m_Leads.get(1), Button.class, new ArrayList<Button>()).isEmpty());

		// The share URL follows the pager's current item as soon as it changes.
		gallery.m_Pager.setCurrentItem(1);
		assertEquals("https://example.com/share2", HomeView.pHomeView.GetShareUrl());

		TestApp.action("gotoview", "empty.xml", null);
		// gallery() is looked up again because gotoview replaced the view; with no items the share
		// URL falls back to the xmlview's share attribute.
		assertTrue(gallery().m_Items.isEmpty());
		assertEquals("https://example.com/empty", HomeView.pHomeView.GetShareUrl());
	}

	/**
	 * A tap on a gallery item plays its video full screen; the fragment closes when the video
	 * ends and on a tap. An item without a video opens nothing.
	 */
	@Test
	public void galleryItemPlaysItsVideoFullScreen() throws Exception
	{
		startAt("gallery.xml", "");
		TestApp.script("gallery.xml", GALLERY);
		// No pictures are copied here, as only the click handling is under test.
		final Home home = TestApp.start();
		GalleryView gallery = gallery();

		// Runs twice to close the fragment both ways: the first pass by video completion, the
		// second by a tap; each must remove the "fsvideo" fragment before the next click opens a
		// new one.
		for (int i = 0; i < 2; i++)
		{
			gallery.m_Leads.get(0).m_SplashImage.performClick();
			// One step lets the fragment transaction commit before it is looked up.
			TestApp.step();
			final FullscreenVideo video = (FullscreenVideo) home.getSupportFragmentManager().findFragmentByTag("fsvideo");
			VideoView player = video.m_VideoView;
			assertEquals("http://127.0.0.1:8080/clip1.mp4", shadowOf(player).getVideoURIString());
			assertTrue(player.isShown());

			if (i == 0)
			{
				// Calls the completion listener directly, as the player would when the clip ends.
				shadowOf(player).getOnCompletionListener().onCompletion(null);
			}
			else
			{
				video.getView().performClick();
			}
			TestApp.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("fsvideo") == null);
		}

		// The second item has no param1, so a tap opens no video fragment.
		gallery.m_Leads.get(1).m_SplashImage.performClick();
		TestApp.step();
		assertNull(home.getSupportFragmentManager().findFragmentByTag("fsvideo"));
	}

	/**
	 * setwallpaper saves the picture to Pictures/<name>.png and has it scanned; a picture that
	 * can't be fetched saves nothing.
	 */
	@Test
	public void setWallpaperSavesAndScansThePicture() throws Exception
	{
		// Reports external storage as mounted for this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A subfolder in the name checks that only the last path segment is kept: the file lands
		// as Pictures/sunset.large.png.
		picture("pics/sunset.large.png");
		picture("dawn.png");
		TestApp.start();
		File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");

		TestApp.action("setwallpaper", "pics/sunset.large.png", null);
		TestApp.action("setwallpaper", "dawn.png", null);
		TestApp.action("setwallpaper", "missing.png", null);

		assertTrue(new File(pictures, "sunset.large.png").length() > 0);
		assertTrue(new File(pictures, "dawn.png").length() > 0);
		// A picture that cannot be fetched leaves no file and, per the count below, no broadcast.
		assertFalse(new File(pictures, "missing.png").exists());
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// One scan broadcast per saved picture, in call order, so the second one carries
		// dawn.png's path.
		assertEquals(2, broadcasts.size());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
		assertEquals(new File(pictures, "dawn.png").getPath(), broadcasts.get(1).getData().getPath());
	}
}
