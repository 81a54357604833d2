/*
 * Turns a downloaded XML script into script objects using a stack. An opening tag creates and
 * pushes an object, non-blank text becomes its payload, and a closing tag pops and routes it, so
 * each child is finished and routed before its parent. Routing stores the object in MobileApp's
 * maps and variables, calls one of the listener fields, hands it to its parent through a callback
 * interface the parent implements, or posts it to a HomeView handler. XMLDownloadCallback releases
 * the connection before doing anything else.
 */
package com.meltaren.canall.net;

import android.os.Message;
import android.util.Xml;

import com.meltaren.canall.MobileApp;
import com.meltaren.canall.views.HomeView;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Fetches a script through NetworkConnection and parses it on the download thread. Each element
 * becomes a script object whose m_Type is the element name and whose m_LocalVars are its
 * attributes; a finished element is handed to the element that holds it, or, at the top, to the
 * listener for its kind. The done listener is called last, also when the script failed.
 */
public class EVTScriptParser implements NetworkConnection.onXMLDownloadListener {

	/**
	 * Startup, timer, stop-timer and xml-view callbacks go to the listener fields below. The
	 * viewable, gallery and page callbacks are implemented by parent objects, and itemParsed finds
	 * them with instanceof.
	 */
	public interface onStartupListener {
		public void StartupParsedCallback();
	}
	public interface onScriptTimerListener {
		public void ScriptTimerParsedCallback(ScriptTimer timer);
	}
	public interface onScriptDoneListener {
		public void ScriptDoneCallback();
	}
	public interface onStopTimerListener {
		public void StopTimerParsedCallback();
	}
	public interface onXmlViewListener {
		public void XmlViewParsedCallback(ScriptXmlView xmlView);
	}
	public interface onViewableListener {
		public void ViewableParsedCallback(ScriptViewable viewable);
	}
	public interface onGalleryViewListener {
		public void GalleryViewParsedCallback(ScriptGalleryView galleryView);
	}
	public interface onPageListener {
		public void PageParsedCallback(ScriptPage page);
	}

	public onStartupListener m_StartupListener = null;
	public onScriptTimerListener m_TimerListener = null;
	public onScriptDoneListener m_DoneListener = null;
	public onStopTimerListener m_StopTimerListener = null;
	public onXmlViewListener m_XmlViewListener = null;
	public NetworkConnection m_Connection;
	public String m_Url;

	public void setOnStartupListener(onStartupListener l) {
		m_StartupListener = l;
	}

	public void setOnScriptTimerListener(onScriptTimerListener l) {
		m_TimerListener = l;
	}

	public void setOnScriptDoneListener(onScriptDoneListener l) {
		m_DoneListener = l;
	}

	public void setOnStopTimerListener(onStopTimerListener l) {
		m_StopTimerListener = l;
	}

	public void setOnXmlViewListener(onXmlViewListener l) {
		m_XmlViewListener = l;
	}

	/**
	 * Returns before the script is parsed. XMLDownloadCallback does the rest once the download
	 * ends.
	 */
	public void Parse(String url) {
		m_Url = url;
		m_Connection = new NetworkConnection();
		m_Connection.setOnXMLDownloadListener(this);
		m_Connection.getXmlData(url);
	}

	@Override
	public void XMLDownloadCallback(String xml) {
		// The connection is released before parsing, whether or not the download succeeded.
		m_Connection.done();
		if (xml == null) {
			// A null result means the download failed. showNetworkError posts its dialog to the UI
			// thread.
			MobileApp.pApp.showNetworkError("Network Error", "Could not load " + m_Url);
		} else {
			try {
				parseScript(xml);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception from parsing, routing or a listener stops the parse. Objects
				// already routed stay where they were sent.
				MobileApp.pApp.showNetworkError("Script Error", "Could not read " + m_Url);
			}
		}
		if (m_DoneListener != null)
			m_DoneListener.ScriptDoneCallback();
	}

	public void parseScript(String xml) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		// Holds the open elements, innermost on top.
		Stack<Object> items = new Stack<Object>();

		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				// Attributes are set before startupValues reads them, so a startup element's
				// homeurl and baseurl apply when its tag opens, before any of its children are
				// parsed.
				Object item = createItem(parser.getName());
				for (int i = 0; i < parser.getAttributeCount(); i++)
					setVar(item, parser.getAttributeName(i), parser.getAttributeValue(i));
				if (parser.getName().compareToIgnoreCase("startup") == 0)
					startupValues((ScriptViewable) item);
				items.push(item);
			} else if (event == XmlPullParser.TEXT && !items.isEmpty() && parser.getText().trim().length() > 0) {
				// Text outside every element is skipped. Only the innermost open element gets the
				// trimmed text.
				setVar(items.peek(), "payload", parser.getText().trim());
			} else if (event == XmlPullParser.END_TAG) {
				// The parent is the element now on top of the stack, and the root gets null. For
				// <page><button/></page>, the button is routed first with the page as its parent,
				// then the page with null.
				Object item = items.pop();
				itemParsed(item, items.isEmpty() ? null : items.peek());
			}
		}
	}

	private Object createItem(String type) {
		// Names match case-insensitively, and itemParsed compares against this lower-cased name.
		String t = type.toLowerCase();
		ScriptViewable item;
		// Sound and location objects return at once and get no m_Type. Any other unlisted name,
		// such as var, startup or stoptimer, becomes a plain ScriptViewable.
		if (t.equals("sound"))
			return new ScriptSound();
		else if (t.equals("location"))
			return new ScriptLocation();
		else if (t.equals("timer"))
			item = new ScriptTimer();
		else if (t.equals("xmlview"))
			item = new ScriptXmlView();
		else if (t.equals("tabbedview"))
			item = new ScriptTabbedView();
		else if (t.equals("page") || t.equals("footer") || t.equals("rssstyle"))
			item = new ScriptPage();
		else if (t.equals("textfield"))
			item = new ScriptTextview();
		else if (t.equals("button") || t.equals("homebutton"))
			item = new ScriptButton();
		else if (t.equals("image") || t.equals("homebackground"))
			item = new ScriptImage();
		else if (t.equals("video") || t.equals("youtubevideo") || t.equals("kalturavideo"))
			item = new ScriptVideo();
		else if (t.equals("rssview"))
			item = new ScriptRss();
		else if (t.equals("galleryview"))
			item = new ScriptGalleryView();
		else if (t.equals("media"))
			item = new ScriptGalleryMedia();
		else
			item = new ScriptViewable();
		item.m_Type = t;
		return item;
	}

	private void setVar(Object item, String name, String value) {
		if (item instanceof ScriptViewable)
			((ScriptViewable) item).setLocalVar(name, value);
		else if (item instanceof ScriptSound)
			((ScriptSound) item).setLocalVar(name, value);
		else if (item instanceof ScriptLocation)
			((ScriptLocation) item).setLocalVar(name, value);
	}

	/**
	 * The startup element's own values: the home view and, when given, the base URL.
	 */
	private void startupValues(ScriptViewable startup) {
		// A missing attribute leaves the current value in place.
		String value = startup.m_LocalVars.get("homeurl");
		if (value != null)
			MobileApp.m_HomeUrl = value;
		value = startup.m_LocalVars.get("baseurl");
		if (value != null)
			MobileApp.m_BaseUrl = value;
	}

	private void itemParsed(Object item, Object parent) {
		MobileApp app = MobileApp.pApp;

		// Named lists live in the app, whichever element holds them.
		if (item instanceof ScriptSound) {
			ScriptSound sound = (ScriptSound) item;
			// A sound without a list attribute goes under the null key. setIndex receives the
			// sound's position, so the third sound in a list gets 2.
			ArrayList<ScriptSound> sounds = listOf(app.m_ScriptSounds, sound.m_LocalVars.get("list"));
			sound.setIndex(sounds.size());
			sounds.add(sound);
			return;
		}
		if (item instanceof ScriptLocation) {
			ScriptLocation location = (ScriptLocation) item;
			listOf(app.m_ScriptLocations, location.m_LocalVars.get("list")).add(location);
			return;
		}

		// createItem returns only sounds, locations or ScriptViewables, so this cast covers
		// everything left.
		ScriptViewable viewable = (ScriptViewable) item;
		String type = viewable.m_Type;

		// Images and buttons are fetched here, off the UI thread, so views can be built at once.
		if (viewable instanceof ScriptButton)
			((ScriptButton) viewable).getImagesNow();
		else if (viewable instanceof ScriptImage) {
			((ScriptImage) viewable).getImageNow();
			// Named images are also kept by name, and a later image with the same name replaces
			// the earlier one.
			if (viewable.getName() != null)
				app.m_ScriptImages.put(viewable.getName(), (ScriptImage) viewable);
		}

		// Only a video element with a list attribute goes into a list, and such a video is not
		// passed to its parent. Unlisted videos, youtubevideo and kalturavideo fall through to the
		// parent routing below.
		if (type.equals("video") && viewable.m_LocalVars.get("list") != null) {
			listOf(app.m_ScriptVideos, viewable.m_LocalVars.get("list")).add((ScriptVideo) viewable);
		} else if (type.equals("rssstyle")) {
			// Kept by name for later lookup, and not passed to its parent.
			app.m_RssStyles.put(viewable.getName(), (ScriptPage) viewable);
		} else if (type.equals("var")) {
			// setScriptVar ignores a var element that lacks either its name or its value.
			app.setScriptVar(viewable.getName(), viewable.m_LocalVars.get("value"));
		} else if (type.equals("homebackground")) {
			MobileApp.m_HomeBackground = (ScriptImage) viewable;
		} else if (type.equals("homebutton")) {
			MobileApp.m_HomeButton = (ScriptButton) viewable;
		} else if (type.equals("timer")) {
			if (m_TimerListener != null)
				m_TimerListener.ScriptTimerParsedCallback((ScriptTimer) viewable);
		} else if (type.equals("stoptimer")) {
			if (m_StopTimerListener != null)
				m_StopTimerListener.StopTimerParsedCallback();
		} else if (type.equals("startup")) {
			if (m_StartupListener != null)
				m_StartupListener.StartupParsedCallback();
		} else if (parent instanceof ScriptViewable) {
			// A page element, but not a footer or rssstyle, goes to a parent's page callback. A
			// gallery view goes to the gallery callback. Anything else, including a page whose
			// parent lacks the page callback, goes to onViewableListener, and a parent with none
			// of these drops the child.
			if ((viewable instanceof ScriptPage) && (parent instanceof onPageListener) && type.equals("page"))
				((onPageListener) parent).PageParsedCallback((ScriptPage) viewable);
			else if ((viewable instanceof ScriptGalleryView) && (parent instanceof onGalleryViewListener))
				((onGalleryViewListener) parent).GalleryViewParsedCallback((ScriptGalleryView) viewable);
			else if (parent instanceof onViewableListener)
				((onViewableListener) parent).ViewableParsedCallback(viewable);
		} else if (viewable instanceof ScriptTabbedView) {
			// A top-level tabbed view is sent to HomeView's handler as the message object instead
			// of being handled on this thread. A top-level element that matches no branch here is
			// not kept anywhere.
			HomeView.pHomeView.m_TabbedViewHandler.sendMessage(Message.obtain(HomeView.pHomeView.m_TabbedViewHandler, 0, viewable));
		} else if (viewable instanceof ScriptXmlView) {
			// A set xml-view listener takes top-level xml views first.
			if (m_XmlViewListener != null)
				m_XmlViewListener.XmlViewParsedCallback((ScriptXmlView) viewable);
			else
				HomeView.pHomeView.m_XmlViewHandler.sendMessage(Message.obtain(HomeView.pHomeView.m_XmlViewHandler, 0, viewable));
		}
	}

	/**
	 * Creates and registers an empty list on first use, so later items with the same name append
	 * to that same list.
	 */
	private static <T> ArrayList<T> listOf(HashMap<String, ArrayList<T>> lists, String name) {
		ArrayList<T> list = lists.get(name);
		if (list == null) {
			list = new ArrayList<T>();
			lists.put(name, list);
		}
		return list;
	}
}
