package com.meltaren.canall.views;

import android.content.Context;
import android.webkit.WebView;

import com.meltaren.canall.Home;
import com.meltaren.canall.net.ScriptPage;
import com.meltaren.canall.net.ScriptXmlView;

import java.util.ArrayList;

/**
 * A view built from a view script: one Page per script page, each at its own place, and the
 * footer handed to HomeView. A page's video is queued to start after the transition.
 */
public class XMLView extends AbsoluteView {
	public ScriptXmlView m_ScriptXmlView;
	public ArrayList<Page> m_Pages = new ArrayList<Page>();

	public XMLView(Context context) {
		super(context);
	}

	public void populateFromScript(ScriptXmlView xmlView) {
		m_ScriptXmlView = xmlView;
		setLayoutParams(new LayoutParams(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		for (ScriptPage scriptPage : xmlView.m_ScriptPages) {
			Page page = addPage(scriptPage);

			if (page.getVideo() != null)
				HomeView.pHomeView.playVideo(page.getVideo(), true);
		}

		if (xmlView.m_ScriptFooter != null)
			HomeView.pHomeView.AddFooter(new Footer(Home.pHome, xmlView.m_ScriptFooter));
	}

	/**
	 * Players that place themselves over the current view start once this view is shown.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		for (Page page : m_Pages) {
			if (page.getYoutubeVideo() != null)
				Home.pHome.playYoutubeVideo(page.getYoutubeVideo());
			if (page.getKalturaVideo() != null)
				Home.pHome.playKaltura(page.getKalturaVideo());
		}
	}

	/**
	 * Downloads that a removed view started are dropped.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for (Page page : m_Pages)
			page.cancelLoading();
	}

	/**
	 * A page without a size fills the view.
	 */
	public Page addPage(ScriptPage scriptPage) {
		Page page = new Page(Home.pHome);
		int width = scriptPage.getWidth();
		int height = scriptPage.getHeight();

		page.setLayoutParams(new LayoutParams(scriptPage.getX(), scriptPage.getY(),
				(width == 0) ? LayoutParams.MATCH_PARENT : width,
				(height == 0) ? LayoutParams.MATCH_PARENT : height));
		page.setScript(scriptPage);
		page.populate();
		m_Pages.add(page);
		addView(page);
		return page;
	}

	/**
	 * Reloading the web views stops whatever plays in them.
	 */
	public void reloadXMLView() {
		for (Page page : m_Pages)
			page.reloadWebView();
	}

	public int getTransition() {
		return m_ScriptXmlView.getTransition();
	}

	/**
	 * The share link of a gallery item shown, else the view's own share URL.
	 */
	public String getShare() {
		for (Page page : m_Pages) {
			String share = page.getShare();
			if (share != null)
				return share;
		}
		return m_ScriptXmlView.getShare();
	}

	public void goWebBack() {
		for (Page page : m_Pages) {
			WebView webView = page.getWebView();
			if ((webView != null) && webView.canGoBack()) {
				webView.goBack();
				return;
			}
		}
	}
}
