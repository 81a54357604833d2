/*
 * Lays out an RSS feed as a vertical scrolling list in which each item is a Page built from that
 * item's ScriptPage. populateFromScript sizes this view, looks up a named style in
 * MobileApp.pApp.m_RssStyles, and calls applyStyle. applyStyle rewrites each item's title,
 * description and image geometry, and text styles, from that style or from built-in defaults. Rows
 * are stacked in a LinearLayout inside a ScrollView, optionally separated by a gap image. Each
 * row's click opens its link through HomeView together with the style's web xml.
 */
package com.meltaren.canall.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.meltaren.canall.Home;
import com.meltaren.canall.MobileApp;
import com.meltaren.canall.net.ScriptImage;
import com.meltaren.canall.net.ScriptPage;
import com.meltaren.canall.net.ScriptRss;
import com.meltaren.canall.net.ScriptTextview;
import com.meltaren.canall.net.ScriptViewable;

import java.util.ArrayList;

public class RSSView extends AbsoluteView {

	/**
	 * Height of each row page. It grows by the gap height when no gap image is used.
	 */
	public int m_RssHeight;
	public ArrayList<Page> m_RssItems;
	public ScrollView m_RssScrollView;
	public LinearLayout m_RssItemsHolder;
	public ScriptPage	m_RssStyle;
	/**
	 * Entry n is the link for the row tagged n by setClick.
	 */
	public ArrayList<String> m_RssLinks;
	public String	m_Webxml;
	public int m_GapHeight;
	public String m_GapImage;

	public RSSView(Context context) {
		super(context);
	}

	/**
	 * A null style selects the built-in defaults. Otherwise the height, web xml, gap settings and
	 * the img, title and description elements come from the style.
	 */
	public void applyStyle(ScriptRss scriptRss, ScriptPage style) {
		
		Rect imgrect = new Rect();
		Rect titlerect = new Rect();
		Rect descrect = new Rect();
		ScriptTextview	titlestyle = null;
		ScriptTextview	descstyle = null;
		if (style != null) {
			ScriptViewable element;
			m_RssHeight = style.getHeight();
			m_Webxml = style.getWebXml();
			m_GapHeight = style.getGapHeight();
			m_GapImage = style.getGapImage();

			for (int i = 0; i < style.m_SubItems.size(); i++) {
				element = style.m_SubItems.get(i);
				// Matching is exact and case-sensitive on both type and name. The rects hold x, y,
				// width and height in their left, top, right and bottom fields, the same layout
				// the defaults use.
				if ((element.m_Type.compareTo("image") == 0) && (element.getName().compareTo("img") == 0)) {
					imgrect.set(element.getX(), element.getY(), element.getWidth(), element.getHeight());
				} else if ((element.m_Type.compareTo("textfield") == 0) && (element.getName().compareTo("title") == 0)) {
					titlerect.set(element.getX(), element.getY(), element.getWidth(), element.getHeight());
					titlestyle = (ScriptTextview) element;
				} else if ((element.m_Type.compareTo("textfield") == 0) && (element.getName().compareTo("description") == 0)) {
					descrect.set(element.getX(), element.getY(), element.getWidth(), element.getHeight());
					descstyle = (ScriptTextview) element;
				}
			}
		} else {
			int	width = scriptRss.getWidth();
			
			if (width == 0)
				width = LayoutParams.FILL_PARENT;
			
			// Default row: 80 high, with a 76 by 76 image at (2,2), a 16-high title at (80,4) and
			// a 48-high description at (80,24).
			m_RssHeight = 80;
			m_Webxml = "defaultweb.xml";
			m_GapHeight = 0;
			m_GapImage = null;
			
			imgrect.set(2, 2, 76, 76);
			titlerect.set(80, 4, width, 16);
			descrect.set(80, 24, width, 48);
		}

		int	n;

		ScriptPage scriptPage;
		// Each item's sub-items are assumed to be the title at index 0, the description at 1 and
		// the image at 2.
		for (n = 0; n < scriptRss.m_RssItems.size(); n++) {
			scriptPage = scriptRss.m_RssItems.get(n);

			ScriptImage img = (ScriptImage) scriptPage.m_SubItems.get(2);
			img.setSize(imgrect);

			ScriptTextview desc = (ScriptTextview) scriptPage.m_SubItems.get(1);
			desc.setSize(descrect);
			if (descstyle != null)
				desc.setStyle(descstyle);

			ScriptTextview title = (ScriptTextview) scriptPage.m_SubItems.get(0);
			title.setSize(titlerect);
			if (titlestyle != null)
				title.setStyle(titlestyle);
		}
	}

	public void populateFromScript(ScriptRss scriptRss) {

		int	x, y;
		int width, height;

		x = scriptRss.getX();
		y = scriptRss.getY();
		width = scriptRss.getWidth();
		height = scriptRss.getHeight();

		if ((width == 0))
			width = LayoutParams.FILL_PARENT;
		if ((height == 0))
			height = LayoutParams.FILL_PARENT;
		
		setLayoutParams(new LayoutParams(x, y, width, height));

		String style = scriptRss.getRssStyle();
		
		m_RssStyle = MobileApp.pApp.m_RssStyles.get(style);

		// When the lookup yields null, applyStyle falls back to its defaults.
		applyStyle(scriptRss, m_RssStyle);

		// The ScrollView fills this view, and a single vertical LinearLayout inside it holds every
		// row.
		m_RssScrollView = new ScrollView(Home.pHome);
		m_RssScrollView.setFillViewport(true);
		m_RssScrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
		m_RssScrollView.setScrollbarFadingEnabled(true);

		LayoutParams svparams = new LayoutParams(0, 0, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		m_RssScrollView.setLayoutParams(svparams);
		addView(m_RssScrollView);

		m_RssItemsHolder = new LinearLayout(Home.pHome);
		m_RssItemsHolder.setOrientation(LinearLayout.VERTICAL);
		m_RssItemsHolder.setPadding(0, 0, 0, 0);

		FrameLayout.LayoutParams irparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		m_RssScrollView.addView(m_RssItemsHolder, irparams);

		int	n;

		ScriptImage scriptImageGap = null;

		// The gap image is described once as a full-width ScriptImage of gap height and fetched
		// with getImageNow. Without an image, the gap is folded into the row height: rows of 80
		// with a gap of 10 become 90 high.
		if (m_GapImage != null) {
			scriptImageGap = new ScriptImage();
			scriptImageGap.setLocalVar("ref", m_GapImage);
			scriptImageGap.setLocalVar("x", Integer.toString(0));
			scriptImageGap.setLocalVar("y", Integer.toString(0));
			scriptImageGap.setLocalVar("width", Integer.toString(LayoutParams.FILL_PARENT));
			scriptImageGap.setLocalVar("height", Integer.toString(m_GapHeight));

			scriptImageGap.getImageNow();
		} else {
			m_RssHeight += m_GapHeight;
		}
		
		m_RssItems = new ArrayList<Page>();
		m_RssLinks = new ArrayList<String>();

		Page page;
		ScriptPage scriptPage;
		for (n = 0; n < scriptRss.m_RssItems.size(); n++) {
			scriptPage = scriptRss.m_RssItems.get(n);

			page = new Page(Home.pHome);
			page.setLayoutParams(new LayoutParams(0, 0, LayoutParams.FILL_PARENT, m_RssHeight));

			page.setScript(scriptPage);
			// Calls populateFromScript directly, so the row's m_bIsPopulated guard stays false.
			page.populateFromScript(scriptPage);

			m_RssItems.add(page);
			m_RssItemsHolder.addView(page);

			m_RssLinks.add(scriptPage.getLink());

			// The tag is the row's index as text, matching its position in m_RssLinks.
			setClick(page, Integer.toString(n));
			
			// A separator follows every item, including the last one.
			if (scriptImageGap != null) {
				CustomImage v = CustomImage.createImage(Home.pHome, scriptImageGap);
				
				m_RssItemsHolder.addView(v);
			}
		}
	}

	public void setClick(Page page, String tag) {
		page.setTag(tag);
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The tag holds the item's index into m_RssLinks
				String tag = (String) view.getTag();

				// Parses the tag back into the index set by setClick to fetch the matching link.
				int id = Integer.parseInt(tag);

				HomeView.pHomeView.doScriptAction("gotowebpage", m_RssLinks.get(id), m_Webxml);
			}});
	}
};
