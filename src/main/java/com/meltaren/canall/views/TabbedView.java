/*
 * Lays out a tabbed script as pages stacked under a fixed-height bar holding one equal-width title
 * per page. Clicking a title calls selectTab, which shows only that page and highlights its title.
 * Any footer is handed to HomeView, and the first tab is selected last.
 */
package com.meltaren.canall.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltaren.canall.Home;
import com.meltaren.canall.net.ScriptPage;
import com.meltaren.canall.net.ScriptTabbedView;

/**
 * An XMLView whose pages are tabs: a bar of tab titles at the top, and the page of the selected
 * tab below it.
 */
public class TabbedView extends XMLView {
	public static final int TAB_HEIGHT = 48;
	public LinearLayout m_TabBar;
	public int m_SelectedTab = -1;

	public TabbedView(Context context) {
		super(context);
	}

	public void populateFromScript(ScriptTabbedView tabbedView) {
		m_ScriptXmlView = tabbedView;
		setLayoutParams(new LayoutParams(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		m_TabBar = new LinearLayout(Home.pHome);
		m_TabBar.setLayoutParams(new LayoutParams(0, 0, LayoutParams.MATCH_PARENT, TAB_HEIGHT));
		m_TabBar.setBackgroundColor(Color.DKGRAY);

		for (ScriptPage scriptPage : tabbedView.m_ScriptPages) {
			// Each page's y in its script element is moved down by TAB_HEIGHT before addPage, so a
			// page at y 0 starts at 48, below the bar.
			scriptPage.setLocalVar("y", Integer.toString(scriptPage.getY() + TAB_HEIGHT));
			addPage(scriptPage);

			// index is read before the tab is added, so it matches the tab's place in the bar.
			final int index = m_TabBar.getChildCount();
			TextView tab = new TextView(Home.pHome);
			tab.setText(scriptPage.m_LocalVars.get("title"));
			tab.setGravity(android.view.Gravity.CENTER);
			tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					selectTab(index);
				}
			});
			m_TabBar.addView(tab);
		}
		addView(m_TabBar);

		if (tabbedView.m_ScriptFooter != null)
			HomeView.pHomeView.AddFooter(new Footer(Home.pHome, tabbedView.m_ScriptFooter));
		selectTab(0);
	}

	public void selectTab(int index) {
		m_SelectedTab = index;
		// The loop runs over m_Pages and reads the bar's child at the same index, so the pages and
		// the titles must line up.
		for (int i = 0; i < m_Pages.size(); i++) {
			m_Pages.get(i).setVisibility((i == index) ? VISIBLE : GONE);
			TextView tab = (TextView) m_TabBar.getChildAt(i);
			tab.setTextColor((i == index) ? Color.WHITE : Color.LTGRAY);
			tab.setBackgroundColor((i == index) ? Color.GRAY : Color.TRANSPARENT);
		}
	}
}
