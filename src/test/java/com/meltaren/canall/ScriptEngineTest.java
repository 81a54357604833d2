/*
 * Robolectric tests of the script engine: setUp writes a startup script and three views, starts
 * the app, and keeps the HomeView. Each test then drives script actions through TestApp.action or
 * HomeView.doScriptAction and uses TestApp.waitFor to wait until a condition holds. shownKey
 * builds the most common wait: a view is shown and its key equals the expected script name. a.xml
 * and b.xml share FOOTER, so the footer selection can be followed across navigation.
 */
package com.meltaren.canall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meltaren.canall.views.CustomButton;
import com.meltaren.canall.views.CustomImage;
import com.meltaren.canall.views.HomeView;
import com.meltaren.canall.views.Page;
import com.meltaren.canall.views.TabbedView;
import com.meltaren.canall.views.XMLView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Script pages, navigation, footers, timers and events, tabbed views.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptEngineTest
{
	/**
	 * The footer gives no height, so it takes the height of its 40-high buttons, as scriptPage
	 * asserts; button B sits at x 100 beside A.
	 */
	static final String FOOTER = "<footer x=\"0\" y=\"400\" width=\"320\">"
			+ "<button text=\"A\" width=\"100\" height=\"40\" action=\"gotoview\" param1=\"a.xml\" />"
			+ "<button text=\"B\" x=\"100\" width=\"100\" height=\"40\" action=\"gotoview\" param1=\"b.xml\" /></footer>";

	/**
	 * Set in setUp after start from the static HomeView.pHomeView.
	 */
	HomeView homeView;

	@Before
	public void setUp() throws Exception
	{
		// The vars member=true and guest=false drive showif and hideif in a.xml; the named image
		// logo is reused through the instance attribute.
		TestApp.script("startup.xml", "<startup homeurl=\"a.xml\">"
				+ "<var name=\"member\" value=\"true\" /><var name=\"guest\" value=\"false\" />"
				+ "<image name=\"logo\" ref=\"opening_logo.png\" />"
				+ "<homebutton image=\"button.png\" width=\"40\" height=\"20\" text=\"H\" action=\"gohome\" />"
				+ "<timer time=\"0\" action=\"gohome\" /></startup>");
		// Child order matters to scriptPage: the hidden "Guests only" and "Hidden from members"
		// fields are left out of the page entirely, so Title is child 0, "Members only" 1, the
		// logo instance 2, the focus image 3, Go 4, the URL web view 5, the inline web view 6, the
		// unsized instance 7 and Tap 8.
		TestApp.script("a.xml", "<xmlview homebutton=\"true\"><page>"
				+ "<textfield text=\"Title\" fontcolor=\"FF0000\" />"
				+ "<textfield y=\"30\" text=\"Members only\" showif=\"member\" />"
				+ "<textfield y=\"60\" text=\"Guests only\" showif=\"guest\" />"
				+ "<textfield y=\"90\" text=\"Hidden from members\" hideif=\"member\" />"
				+ "<image instance=\"logo\" y=\"120\" width=\"50\" height=\"50\" />"
				+ "<image ref=\"opening_logo.png\" focus_image=\"button_pressed.png\" x=\"60\" y=\"120\" width=\"50\" height=\"50\" />"
				+ "<button image=\"button.png\" y=\"180\" width=\"100\" height=\"40\" text=\"Go\" fonthighlightcolor=\"00FF00\" action=\"gotoview\" param1=\"b.xml\" event=\"event.xml\" />"
				+ "<webview y=\"230\" width=\"320\" height=\"50\" ref=\"https://example.com/a\" />"
				+ "<webview y=\"290\" width=\"320\" height=\"50\"><![CDATA[<b>Inline</b>]]></webview>"
				+ "<image instance=\"logo\" x=\"120\" y=\"120\" />"
				+ "<button x=\"200\" y=\"120\" text=\"Tap\" action=\"gotobrowser\" param1=\"https://example.com/tap\" />"
				+ "</page>" + FOOTER + "</xmlview>");
		TestApp.script("b.xml", "<xmlview><page><textfield text=\"Page B\" /></page>" + FOOTER + "</xmlview>");
		// The event script's timer has no time; it fires after Go's own gotoview has run.
		TestApp.script("event.xml", "<timer action=\"gotobrowser\" param1=\"https://example.com/event\" />");
		TestApp.start();
		homeView = HomeView.pHomeView;
	}

	/**
	 * The page's items as the script gives them; an image, a text button and a footer with no
	 * size wrap their content; a tap runs the button's action, then its event.
	 */
	@Test
	public void scriptPage() throws Exception
	{
		View view = homeView.m_CurrentView;
		// The fontcolor FF0000 is read as opaque red.
		assertEquals(Color.RED, ((TextView) TestApp.findText(view, "Title")).getCurrentTextColor());
		assertNotNull(TestApp.findText(view, "Members only"));
		assertNull(TestApp.findText(view, "Guests only"));
		assertNull(TestApp.findText(view, "Hidden from members"));
		assertTrue(homeView.containsView(homeView.m_HomeButton));

		Page page = ((XMLView) view).m_Pages.get(0);
		CustomImage instance = (CustomImage) page.getChildAt(2);
		// The instance shares the very bitmap of the startup's named image rather than loading its
		// own.
		assertSame(MobileApp.pApp.m_ScriptImages.get("logo").m_Image, instance.m_Image);
		// A focus_image turns the image's drawable into a state list of normal and focused
		// pictures.
		assertTrue(((CustomImage) page.getChildAt(3)).getDrawable() instanceof StateListDrawable);
		CustomButton go = (CustomButton) TestApp.findText(view, "Go");
		assertNotNull(go.m_StateImages[1]);
		go.setPressed(true);
		// fonthighlightcolor 00FF00 applies while pressed, giving Color.GREEN; pressed is reset
		// after the check.
		assertEquals(Color.GREEN, go.getCurrentTextColor());
		go.setPressed(false);
		assertEquals("https://example.com/a", shadowOf((WebView) page.getChildAt(5)).getLastLoadedUrl());
		// The inline CDATA is loaded as data, not as a URL, into the page's web view.
		assertEquals("<b>Inline</b>", shadowOf(page.getWebView()).getLastLoadData().data);
		CustomImage unsized = (CustomImage) page.getChildAt(7);
		// An image with no width or height wraps its bitmap's size.
		assertEquals(unsized.m_Image.getWidth(), unsized.getWidth());
		assertEquals(unsized.m_Image.getHeight(), unsized.getHeight());
		View tap = TestApp.findText(view, "Tap");
		assertTrue(tap.getWidth() > 0 && tap.getHeight() > 0);
		assertEquals(40, homeView.m_CurrentFooter.getHeight());
		tap.performClick();
		assertEquals("https://example.com/tap", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		go.performClick();
		// Go runs its gotoview first; the event's browser launch follows once b.xml is shown.
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return TestApp.shown() && homeView.m_CurrentKey.equals("b.xml");
			}
		});
		assertNotNull(TestApp.findText(homeView.m_CurrentView, "Page B"));
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://example.com/event", browser.getDataString());
	}

	/**
	 * gotoview shows the loading indicator until the view is shown, goback, refresh and gohome;
	 * the footer keeps its selection per level; a view that does not exist leaves the page shown.
	 */
	@Test
	public void navigation() throws Exception
	{
		View a = homeView.m_CurrentView;
		((CustomButton) TestApp.findText(homeView.m_CurrentFooter, "B")).performClick();
		// The loading indicator shows at once, before b.xml has loaded.
		assertTrue(homeView.m_bWhirlyGigShowing);
		TestApp.waitFor(shownKey("b.xml"));
		// b.xml's footer selects index 1, the tapped button, as the new view takes over.
		assertEquals(1, homeView.m_CurrentFooter.getSelected());
		assertTrue(TestApp.findText(homeView.m_CurrentFooter, "B").isSelected());

		TestApp.action("goback", null, null);
		assertEquals("a.xml", homeView.m_CurrentKey);
		assertNotSame(a, homeView.m_CurrentView);
		// goback builds a.xml afresh: a new view instance, with the old one removed from the
		// HomeView.
		assertFalse(homeView.containsView(a));

		View before = homeView.m_CurrentView;
		TestApp.action("refresh", null, null);
		assertEquals("a.xml", homeView.m_CurrentKey);
		assertNotSame(before, homeView.m_CurrentView);

		TestApp.action("gotoview", "b.xml", null);
		TestApp.action("gohome", null, null);
		assertEquals("a.xml", homeView.m_CurrentKey);
		// gohome after a gotoview trims the view stack back to one entry.
		assertEquals(1, homeView.m_ViewStack.size());

		before = homeView.m_CurrentView;
		// Called directly, not through TestApp.action; the wait then checks that the indicator
		// goes away and an error dialog appears, leaving the current view as it was.
		homeView.doScriptAction("gotoview", "missing.xml", null);
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return !homeView.m_bWhirlyGigShowing && ShadowDialog.getLatestDialog() != null;
			}
		});
		assertSame(before, homeView.m_CurrentView);
	}

	/**
	 * A timer runs its action after its time; stoptimer drops it; runscript runs a script's
	 * timer.
	 */
	@Test
	public void timers() throws Exception
	{
		// The view's own timer goes to b.xml after 1500 ms.
		TestApp.script("timed.xml", "<xmlview><page><textfield text=\"Timed\" /></page>"
				+ "<timer time=\"1500\" action=\"gotoview\" param1=\"b.xml\" /></xmlview>");
		TestApp.script("stop.xml", "<stoptimer />");
		TestApp.script("go.xml", "<timer time=\"200\" action=\"gotoview\" param1=\"b.xml\" />");

		TestApp.action("gotoview", "timed.xml", null);
		TestApp.waitFor(shownKey("b.xml"));

		TestApp.action("gotoview", "timed.xml", null);
		// stoptimer in a separate script drops the timer that timed.xml started.
		homeView.doScriptAction("runscript", "stop.xml", null);
		for (int i = 0; i < 30; i++)
		{
			TestApp.step();
		}
		// After thirty steps the view is still timed.xml, because its timer was dropped.
		assertEquals("timed.xml", homeView.m_CurrentKey);

		// runscript runs go.xml's 200 ms timer even though the script holds no view.
		homeView.doScriptAction("runscript", "go.xml", null);
		TestApp.waitFor(shownKey("b.xml"));
	}

	/**
	 * A tabbed view shows the first tab's page, and a tap on a tab shows its page.
	 */
	@Test
	public void tabbedView() throws Exception
	{
		TestApp.script("tabs.xml", "<tabbedview><page title=\"One\"><textfield text=\"First\" /></page>"
				+ "<page title=\"Two\"><textfield text=\"Second\" /></page></tabbedview>");
		TestApp.action("gotoview", "tabs.xml", null);

		TabbedView tabs = (TabbedView) homeView.m_CurrentView;
		// Only the first tab's page is visible; the others are GONE, not merely INVISIBLE.
		assertEquals(View.VISIBLE, tabs.m_Pages.get(0).getVisibility());
		assertEquals(View.GONE, tabs.m_Pages.get(1).getVisibility());
		TestApp.findText(tabs, "Two").performClick();
		assertEquals(View.GONE, tabs.m_Pages.get(0).getVisibility());
		assertEquals(View.VISIBLE, tabs.m_Pages.get(1).getVisibility());
	}

	/**
	 * Reads HomeView.pHomeView on each call rather than a test field, so it works from this static
	 * method.
	 */
	static Callable<Boolean> shownKey(final String key)
	{
		return new Callable<Boolean>()
		{
			public Boolean call()
			{
				return TestApp.shown() && HomeView.pHomeView.m_CurrentKey.equals(key);
			}
		};
	}
}
