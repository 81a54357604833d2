/*
 * Builds one screen of absolutely positioned child views from a ScriptPage's list of sub-items.
 * Each item is dispatched by its type string to an add method, which creates the widget and
 * attaches it only when the item's hide and show conditions allow. populate guards against
 * building twice through m_bIsPopulated, and done tears everything down and clears that flag, so
 * setScript must come before populate. The most recently added visible WebView is kept in
 * m_WebView with its scripted box in m_WebViewRect. An orientation listener rotates that view by
 * plus or minus 90 degrees, and swaps its size, when the device turns away from the last landscape
 * reading.
 */
package com.meltaren.canall.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltaren.canall.Home;
import com.meltaren.canall.MobileApp;
import com.meltaren.canall.OrientationUtility;
import com.meltaren.canall.R;
import com.meltaren.canall.net.ScriptButton;
import com.meltaren.canall.net.ScriptGalleryView;
import com.meltaren.canall.net.ScriptImage;
import com.meltaren.canall.net.ScriptPage;
import com.meltaren.canall.net.ScriptRss;
import com.meltaren.canall.net.ScriptTextview;
import com.meltaren.canall.net.ScriptVideo;
import com.meltaren.canall.net.ScriptViewable;

public class Page extends AbsoluteView
{
	/**
	 * Set by populate and cleared by done, so that populate adds the sub-items only once per
	 * build.
	 */
	public Boolean m_bIsPopulated = false;
	public WebView	m_WebView;
	/**
	 * Holds the last landscape reading (90 or 270) and is compared with later 0 or 180 readings to
	 * pick the rotation direction.
	 */
	public int	m_BaseOrientation;
	/**
	 * True while a rotation animation runs, so orientation events arriving meanwhile do not change
	 * the layout mid-rotation.
	 */
	public boolean	m_IsChangingOrientation = false;
	public OrientationUtility m_OrientationUtility;
	public ScriptPage	m_ScriptPage;
	/**
	 * Keeps the scripted position and size of the web view, so the unrotated layout can be
	 * restored after a rotation.
	 */
	public Rect m_WebViewRect = new Rect();
	
	public Page(Context context)
	{
		super(context);

    	m_OrientationUtility = new OrientationUtility(Home.pHome, new OrientationUtility.orientationListener() {
			@Override
			public void orientationChanged(int orientation)
			{
				// Only landscape values update the base, so 0 and 180 are always interpreted
				// relative to the most recent landscape side.
				if ((orientation == 270) || (orientation == 90))
					m_BaseOrientation = orientation;

				if (m_WebView == null)
					return;

				if (m_IsChangingOrientation) return;

				float rotate = 0;
				boolean useTransx = false;

				LayoutParams		params;
				params = (LayoutParams) m_WebView.getLayoutParams();

				// Offset that keeps the rotated view centred on the page. Integer division
				// truncates: width 800 and page height 480 give (800-480)/2 = 160, so x becomes
				// 160 and y becomes -160.
				int recx = Math.round((m_WebViewRect.width() - getHeight())/2);
				// The two turn cases map to +90 and -90. Any other reading, including one equal to
				// the base, falls to the else branch with rotation 0.
				if (((orientation == 0) && (m_BaseOrientation == 90)) ||
						((orientation == 180) && (m_BaseOrientation == 270)))
				{
					rotate = 90;
					useTransx = true;
				} 
				else if (((orientation == 180) && (m_BaseOrientation == 90)) ||
						((orientation == 0) && (m_BaseOrientation == 270)))
				{
					rotate = -90;
					useTransx = true;
				} else {
					// No turn: restore the scripted box so a previous rotation is fully undone.
					params.x = m_WebViewRect.left;
					params.y = m_WebViewRect.top;
					params.width = m_WebViewRect.width();
					params.height = m_WebViewRect.height();
				}
			
				// Rotated web view: swap dimensions and recentre
				if (useTransx) {
					params.x = recx;
					params.y = -recx;
					// After a quarter turn the visual extent swaps, so the width becomes the page
					// height and the height becomes the original width.
					params.width = getHeight();
					params.height = m_WebViewRect.width();
				}
				
				m_WebView.setLayoutParams(params);
				// Rotation 0 animates back to upright. The listener sets the busy flag on start
				// and clears it on both end and cancel, so a cancelled animation does not leave
				// events blocked.
				m_WebView.animate().rotation(rotate).setDuration(200).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator arg0) {
						m_IsChangingOrientation = true;
					}						
					@Override
					public void onAnimationRepeat(Animator arg0) {
					}						
					@Override
					public void onAnimationEnd(Animator arg0) {
						m_IsChangingOrientation = false;
					}						
					@Override
					public void onAnimationCancel(Animator arg0) {
						m_IsChangingOrientation = false;
					}
				}).start();
			}});
	}

	/**
	 * The button is always created. It is attached only when getHideIf is false and getShowIf is
	 * true.
	 */
	public void addCustomButton(ScriptButton scriptButton)
	{
		CustomButton	button = CustomButton.createButton(Home.pHome, scriptButton);

		if (!scriptButton.getHideIf() && scriptButton.getShowIf())
			addView(button);
	}

	public void addCustomImage(ScriptImage scriptImage)
	{
		CustomImage		ivImage;

		ivImage = CustomImage.createImage(Home.pHome, scriptImage);

		if (!scriptImage.getHideIf() && scriptImage.getShowIf())
			addView(ivImage);
	}

	public void addCustomTextView(ScriptTextview scriptTextview)
	{
		CustomTextView tv = CustomTextView.createTextView(Home.pHome, scriptTextview);

		if (!scriptTextview.getHideIf() && scriptTextview.getShowIf())
			addView(tv);
	}

	/**
	 * A zero width or zero height means the gallery fills the page: it takes the page's own layout
	 * size at origin 0,0. It is attached unconditionally, before its layout params are given to
	 * populateFromScript.
	 */
	public void addGalleryView(ScriptGalleryView scriptGalleryView)
	{
		int	x, y;
		int width, height;

		x = scriptGalleryView.getX();
		y = scriptGalleryView.getY();
		width = scriptGalleryView.getWidth();
		height = scriptGalleryView.getHeight();

		if ((height == 0) || (width == 0)) {
			width = getLayoutParams().width;
			height = getLayoutParams().height;
			x = 0;
			y = 0;
		}

        GalleryViewHolder	view = new GalleryViewHolder(Home.pHome, HomeView.pHomeView);

		addView(view);

		view.populateFromScript(scriptGalleryView, new LayoutParams(x, y, width, height));
	}

	/**
	 * The feed is populated before the visibility check, so a hidden feed still does its full
	 * build.
	 */
	public void addRssView(ScriptRss scriptRss)
	{
		RSSView rssView = new RSSView(Home.pHome);
		rssView.populateFromScript(scriptRss);
		
		if (!scriptRss.getHideIf() && scriptRss.getShowIf())
			addView(rssView);
	}

	/**
	 * A zero width or height becomes WRAP_CONTENT. The view is always attached, with black text.
	 */
	public void addTextView(int x, int y, int width, int height, String text)
	{
		TextView	tv = new TextView(Home.pHome);

		tv.setText(text);
		tv.setTextColor(Color.BLACK);

		if (width == 0)
			width = LayoutParams.WRAP_CONTENT;
		if (height == 0)
			height = LayoutParams.WRAP_CONTENT;

		tv.setLayoutParams(new AbsoluteView.LayoutParams(x, y, width, height));

		addView(tv);
	}

	public void addWebView(ScriptViewable scriptViewable)
	{
		int	x, y;
		int width, height;

		x = scriptViewable.getX();
		y = scriptViewable.getY();
		width = scriptViewable.getWidth();
		height = scriptViewable.getHeight();

		// Rect stores right and bottom as x+width and y+height, so width() and height() give back
		// the scripted size for the rotation code.
		m_WebViewRect.set(x, y, x+width, y+height);

		String ref = scriptViewable.getRef();

		m_WebView = new WebView(Home.pHome);
		m_WebView.setLayoutParams(new AbsoluteView.LayoutParams(x, y, width, height));

		m_WebView.setBackgroundColor(0x10000010);
		WebSettings settings = m_WebView.getSettings();
		settings.setJavaScriptEnabled(true);
		m_WebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) { 
			}

			@Override
			public WebResourceResponse	shouldInterceptRequest (WebView view,
					String url)
			{
				return super.shouldInterceptRequest(view, url);
			}
			
			@Override
			public void	onLoadResource (WebView view,
				   String url)
			{
				
				Uri u = Uri.parse(url);

				if ((u.getHost() != null) && (u.getHost().equalsIgnoreCase("www.youtube.com")))
				{
					String query = u.getQueryParameter(Uri.encode("video_ids"));
					
					if (query != null)
					{
						Home.pHome.openYoutube(query, R.id.home_parent);
					}
				}
			}

			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps all navigation inside this WebView by loading the URL itself and returning
				// true.
				view.loadUrl(url);
				return true;
		    }
			
		});

		m_WebView.requestFocus(View.FOCUS_DOWN);
		m_WebView.getSettings().setJavaScriptEnabled(true);

		// A ref starting with "http" (https included) is loaded as a URL. Otherwise the payload is
		// loaded as inline HTML.
		if ((ref != null) && (ref.startsWith("http")))
			m_WebView.loadUrl(ref);
		else
			m_WebView.loadData(scriptViewable.getPayload(), "text/html", "utf-8");

		// A hidden web view has still been created and started loading. Clearing m_WebView makes
		// the orientation listener and reloadWebView skip it. The listener is enabled only when
		// the app is not in portrait mode.
		if (!scriptViewable.getHideIf() && scriptViewable.getShowIf())
		{
			addView(m_WebView);
			if (!MobileApp.m_isPortrait)
				m_OrientationUtility.enable();
		} else {
			m_WebView = null;
		}
	}

	/**
	 * Only GalleryViewHolder children are told to stop; the other children are left as they are.
	 */
	public void cancelLoading() {
		for (int n = 0; n < getChildCount(); n++) {
			View	v = getChildAt(n);
			
			if (v instanceof GalleryViewHolder) {
				((GalleryViewHolder) v).getGalleryView().cancelLoading();
			}
		}
	}

	/**
	 * Returns the page to its unbuilt state so a later populate call rebuilds it, and stops
	 * orientation callbacks.
	 */
	public void			done()
	{
		removeAllViews();
		m_WebView = null;
		m_bIsPopulated = false;
		m_OrientationUtility.disable();
	}

	public ScriptVideo		getKalturaVideo()
	{
		return m_ScriptPage.m_ScriptKalturaVideo;
	}

	/**
	 * Returns the share value of the first gallery child, or null when the page has none.
	 */
	public String getShare() {
		for (int n = 0; n < getChildCount(); n++) {
			View	v = getChildAt(n);
			
			if (v instanceof GalleryViewHolder) {
				return ((GalleryViewHolder) v).getGalleryView().getShare();
			}
		}

		return null;
	}
	
	public ScriptVideo		getVideo()
	{
		return m_ScriptPage.m_ScriptVideo;
	}

	public WebView			getWebView()
	{
		return m_WebView;
	}

	public ScriptVideo		getYoutubeVideo()
	{
		return m_ScriptPage.m_ScriptYoutubeVideo;
	}

	/**
	 * Requires setScript to have been called first, because a null m_ScriptPage would fail in
	 * populateFromScript.
	 */
	public void populate() {

		if (m_bIsPopulated)
			return;

		m_bIsPopulated = true;

		populateFromScript(m_ScriptPage);
	}

	/**
	 * Types are compared case-insensitively and unknown types are skipped. Each cast assumes the
	 * item's class matches its type string. This method does not set m_bIsPopulated, so calling it
	 * directly bypasses populate's guard.
	 */
	public void populateFromScript(ScriptPage scriptPage)
	{
		ScriptViewable	scriptViewable;

		for (int n = 0; n < scriptPage.m_SubItems.size(); n++) {
			scriptViewable = scriptPage.m_SubItems.get(n);

			if (scriptViewable.m_Type.compareToIgnoreCase("textfield") == 0)
				addCustomTextView((ScriptTextview) scriptViewable);

			else if (scriptViewable.m_Type.compareToIgnoreCase("image") == 0)
				addCustomImage((ScriptImage) scriptViewable);

			else if (scriptViewable.m_Type.compareToIgnoreCase("button") == 0)
				addCustomButton((ScriptButton) scriptViewable);

			else if (scriptViewable.m_Type.compareToIgnoreCase("webview") == 0)
				addWebView(scriptViewable);

			else if (scriptViewable.m_Type.compareToIgnoreCase("rssview") == 0)
				addRssView((ScriptRss) scriptViewable);

			else if (scriptViewable.m_Type.compareToIgnoreCase("galleryview") == 0)
				addGalleryView((ScriptGalleryView) scriptViewable);
		}
	}

	public void reloadWebView()
	{
		if (m_WebView != null)
			m_WebView.reload();
	}

	public void setScript(ScriptPage scriptPage)
	{
		m_ScriptPage = scriptPage;
	}

	/**
	 * A zero width becomes WRAP_CONTENT but a zero height becomes FILL_PARENT. The second bitmap
	 * is used only when the first is given. Without a first bitmap, the default drawables fill
	 * both states. Text is white, black and blue for states 0, 1 and 2.
	 */
	public CustomButton addCustomButton(int x, int y, int width, int height, String text, Bitmap i0, Bitmap i1) {

		if (width == 0)
			width = LayoutParams.WRAP_CONTENT;
		if (height == 0)
			height = LayoutParams.FILL_PARENT;

		CustomButton button = new CustomButton(Home.pHome, x, y, width, height);

		if (i0 != null) {
			button.setImageForState(0, new BitmapDrawable(getResources(), i0));
			if (i1 != null) {
				button.setImageForState(1, new BitmapDrawable(getResources(), i1));
			}
		} else {
			button.setImageForState(0, R.drawable.button);
			button.setImageForState(1, R.drawable.button_pressed);
		}

		if (text != null) {
			button.setText(text);
		}	

		int[] states = new int[] { 0, 1, 2 };
		int[] colors = new int[] { Color.WHITE, Color.BLACK, Color.BLUE };
		button.setTextColorForState(states, colors);

		addView(button);

		return button;
	}

	/**
	 * Zero dimensions fall back to the bitmap's own size only when a bitmap is given. FIT_XY then
	 * stretches the image to fill the box.
	 */
	public void addCustomImage(int x, int y, int width, int height, Bitmap bitmap) {
		
		if (bitmap != null) {
			if (width == 0) {
				width = bitmap.getWidth();
			}

			if (height == 0) {
				height = bitmap.getHeight();
			}
		}

		ImageView v = new CustomImage(Home.pHome);

		v.setImageBitmap(bitmap);

		v.setLayoutParams(new LayoutParams(x, y, width, height));
		v.setScaleType(ImageView.ScaleType.FIT_XY);

		BitmapDrawable d = (BitmapDrawable) v.getDrawable();
		d.setAntiAlias(true);

		addView(v);
	}
}
