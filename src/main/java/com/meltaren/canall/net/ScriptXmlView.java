package com.meltaren.canall.net;

import java.util.ArrayList;

/**
 * A view script: its pages, an optional footer (a page of buttons), the transition, the share URL
 * and whether the home button shows over it.
 */
public class ScriptXmlView extends ScriptViewable
	implements EVTScriptParser.onPageListener,
			   EVTScriptParser.onViewableListener {
	public ArrayList<ScriptPage> m_ScriptPages = new ArrayList<ScriptPage>();
	public ScriptPage m_ScriptFooter;

	@Override
	public void PageParsedCallback(ScriptPage page) {
		m_ScriptPages.add(page);
	}

	@Override
	public void ViewableParsedCallback(ScriptViewable viewable) {
		if (viewable.m_Type.compareTo("footer") == 0)
			m_ScriptFooter = (ScriptPage) viewable;
	}

	public boolean getHomeButton() {
		return "true".equalsIgnoreCase(m_LocalVars.get("homebutton"));
	}

	public int getTransition() {
		return getInt("transition");
	}

	public String getShare() {
		return m_LocalVars.get("share");
	}
}
