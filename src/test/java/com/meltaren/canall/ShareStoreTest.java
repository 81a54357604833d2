package com.meltaren.canall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.meltaren.canall.views.HomeView;
import com.twitter.TwitterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ShareStoreTest
{
	private static final String SHARE = "<var name=\"share_title\" value=\"Canall news\" /><var name=\"share_text\" value=\"Read this\" />";

	private static Home start(String vars) throws Exception
	{
		TestApp.script("startup.xml", "<startup homeurl=\"home.xml\">" + vars + "<timer time=\"0\" action=\"gohome\" /></startup>");
		return TestApp.start();
	}

	private static String message(String method) throws Exception
	{
		TestApp.action("doshare", method, null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * doshare email opens a chooser of email apps with the share title as subject and the
	 * share text and URL as body.
	 */
	@Test
	public void emailShareCarriesSubjectAndBody() throws Exception
	{
		Home home = start(SHARE + "<var name=\"share_url\" value=\"http://127.0.0.1/news\" />");
		TestApp.action("doshare", "email", null);

		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("Canall news", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Read this http://127.0.0.1/news", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * doshare facebook shows the link content in the Facebook stand-in's dialog.
	 */
	@Test
	public void facebookShareShowsLinkContent() throws Exception
	{
		start(SHARE + "<var name=\"share_url\" value=\"http://127.0.0.1/news\" />");
		String message = message("facebook");

		assertEquals("Facebook (stand-in)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(message.contains("\nTitle: Canall news\nDescription: Read this\nURL: http://127.0.0.1/news"));
	}

	/**
	 * An empty share title and no share URL: Facebook leaves both out; email has a blank subject
	 * and, without a URL, no body.
	 */
	@Test
	public void sharesLeaveOutWhatIsMissing() throws Exception
	{
		Home home = start("<var name=\"share_title\" value=\"\" /><var name=\"share_text\" value=\"Read this\" />");
		assertEquals("Link share\nDescription: Read this", message("facebook").replaceAll("(?s).*\n\n", ""));

		TestApp.action("doshare", "email", null);
		Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * doshare twitter signs in at the stand-in (a denied sign-in closes the page; the next
	 * share reopens it), then TwitterFragment shows the share and posts the tweet, with an image
	 * when Home is given one, and closes.
	 */
	@Test
	public void twitterSignsInTweetsAndCloses() throws Exception
	{
		TwitterServer server = TwitterServer.start();
		int posted = server.m_Statuses.size();
		final Home home = start(SHARE + "<var name=\"share_url\" value=\"http://127.0.0.1/news\" />");

		TestApp.action("doshare", "twitter", null);
		redirect(home, "Cancel");
		assertNull(home.m_WebView);

		TestApp.action("doshare", "twitter", null);
		redirect(home, "Authorize app");
		View tweet = tweetView(home);
		assertEquals("Canall news", ((TextView) tweet.findViewById(R.id.tweetTitle)).getText().toString());
		assertEquals("http://127.0.0.1/news", ((TextView) tweet.findViewById(R.id.tweetUrl)).getText().toString());
		assertEquals("Read this", ((TextView) tweet.findViewById(R.id.tweetText)).getText().toString());
		post(home, tweet);
		assertEquals("Read this http://127.0.0.1/news", server.m_Statuses.get(posted));
		assertEquals(0, (int) server.m_MediaSizes.get(posted));

		File image = new File(home.getCacheDir(), "photo.png");
		android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
		home.Twitter(image.getPath(), " #photo");
		post(home, tweetView(home));
		assertEquals("Read this #photo http://127.0.0.1/news", server.m_Statuses.get(posted + 1));
		assertEquals(image.length(), (long) server.m_MediaSizes.get(posted + 1));
	}

	/**
	 * Follows the link of the stand-in's authorize page as the web view would.
	 */
	private static void redirect(final Home home, String link) throws Exception
	{
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return home.m_WebView != null;
			}
		});
		WebView web = home.m_WebView;
		Scanner page = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream()).useDelimiter("\\A");
		Matcher href = Pattern.compile("href=\"([^\"]*)\">" + link).matcher(page.next());
		assertTrue(href.find());
		// A link without a host, such as a mail link, loads in the same page
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:news@example.com"));
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, href.group(1)));
	}

	private static View tweetView(final Home home) throws Exception
	{
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				TwitterFragment fragment = (TwitterFragment) home.getSupportFragmentManager().findFragmentByTag("twitter");
				return fragment != null && fragment.getView() != null && home.m_WebView == null;
			}
		});
		return home.getSupportFragmentManager().findFragmentByTag("twitter").getView();
	}

	private static void post(final Home home, View tweet) throws Exception
	{
		tweet.findViewById(R.id.tweetButton).performClick();
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return home.getSupportFragmentManager().findFragmentByTag("twitter") == null;
			}
		});
	}

	/**
	 * The store's products start unbought; initappstore restores what the billing stand-in
	 * reports owned; a purchase it reports owned is saved and refreshes the view, while an unpaid
	 * or unknown product changes nothing.
	 */
	@Test
	public void storeRestoresAndBuys() throws Exception
	{
		start("<var name=\"store_product0\" value=\"test.store.a\" /><var name=\"store_product1\" value=\"test.store.b\" />");
		HomeView homeView = HomeView.pHomeView;
		View shown = homeView.m_CurrentView;
		assertEquals("false", MobileApp.pApp.getScriptVarValue("store_product0_bought"));
		assertEquals("false", MobileApp.pApp.getScriptVarValue("store_product1_bought"));

		TestApp.action("purchase", "test.store.b", null);
		TestApp.action("purchase", "test.store.unknown", null);
		assertEquals("false", MobileApp.pApp.getScriptVarValue("store_product1_bought"));
		assertFalse(StoreManager.GetInstance().getProductData().has("test.store.unknown"));
		assertSame(shown, homeView.m_CurrentView);

		IabHelper.setOwnedForTest("test.store.a");
		TestApp.action("initappstore", null, null);
		assertEquals("true", MobileApp.pApp.getScriptVarValue("store_product0_bought"));

		IabHelper.setOwnedForTest("test.store.b");
		TestApp.action("purchase", "test.store.b", null);
		assertEquals("true", MobileApp.pApp.getScriptVarValue("store_product1_bought"));
		assertEquals("{\"test.store.a\":\"true\",\"test.store.b\":\"true\"}", MobileApp.pApp.getSharedPreferences("store", 0).getString("products", null));
		assertNotSame(shown, homeView.m_CurrentView);
	}
}
