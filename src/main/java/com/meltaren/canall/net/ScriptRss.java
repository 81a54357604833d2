/*
 * An RSS viewable that collects the pages the parser reports, in the order they arrive.
 */
package com.meltaren.canall.net;

import java.util.ArrayList;

public class ScriptRss extends ScriptViewable implements EVTScriptParser.onPageListener {
    public ArrayList<ScriptPage> m_RssItems = new ArrayList<ScriptPage>(); 

	@Override
	public void PageParsedCallback(ScriptPage page) {
		m_RssItems.add(page);
	}

	public String getRssStyle() {
		return m_LocalVars.get("rssstyle");
	}

    /**
     * True only when "orientation" is "horizontal" in any letter case; a missing or other value
     * gives false.
     */
    public boolean getHorizontal() {
        String horizontalStr = m_LocalVars.get("orientation");
        if (horizontalStr != null) {
            if (horizontalStr.equalsIgnoreCase("horizontal"))
                return true;
            else
                return false;
        }
        return false;

    }

}
