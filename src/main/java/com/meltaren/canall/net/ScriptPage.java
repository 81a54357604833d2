/*
 * A page viewable that the parser fills through its callbacks. Viewables of type video,
 * youtubevideo or kalturavideo go into their own slot only when visible, and a later one replaces
 * an earlier one; any other viewable is appended to m_SubItems whether visible or not. Gallery
 * views are appended only when visible.
 */
package com.meltaren.canall.net;

import java.util.ArrayList;

public class ScriptPage extends ScriptViewable 
	implements EVTScriptParser.onViewableListener,
			   EVTScriptParser.onGalleryViewListener {
	public ArrayList<ScriptViewable> m_SubItems = new ArrayList<ScriptViewable>();
	public ScriptVideo m_ScriptVideo;
	public ScriptVideo m_ScriptYoutubeVideo;
	public ScriptVideo m_ScriptKalturaVideo;

	@Override
	public void ViewableParsedCallback(ScriptViewable viewable) {
		if (viewable.m_Type.compareTo("video") == 0) {
			if (!viewable.getHideIf() && viewable.getShowIf())
				m_ScriptVideo = (ScriptVideo) viewable;
		} else if (viewable.m_Type.compareTo("youtubevideo") == 0) {
			if (!viewable.getHideIf() && viewable.getShowIf())
				m_ScriptYoutubeVideo = (ScriptVideo) viewable;
		} else if (viewable.m_Type.compareTo("kalturavideo") == 0) {
			if (!viewable.getHideIf() && viewable.getShowIf())
				m_ScriptKalturaVideo = (ScriptVideo) viewable;
		} else {
			m_SubItems.add(viewable);
		}
	}
	
	@Override
	public void GalleryViewParsedCallback(ScriptGalleryView galleryView) {
		if (!galleryView.getHideIf() && galleryView.getShowIf())
			m_SubItems.add(galleryView);
	}

	public String getLink() {
		return m_LocalVars.get("link");
	}
	
	public String getWebXml() {
		return m_LocalVars.get("webxml");
	}
	
	/**
	 * Unlike getGapSize, a value that does not parse is not caught here.
	 */
	public int getGapHeight() {
		String gapStr = m_LocalVars.get("gapheight");
		if (gapStr != null) {
			return Integer.parseInt(gapStr);
		}
		else
			return 0;

	}
	
	/**
	 * A missing or non-numeric "gapsize" gives 0.
	 */
	public int getGapSize() {
		String gapStr = m_LocalVars.get("gapsize");
		if (gapStr != null) {
			try {
				return Integer.parseInt(gapStr);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} 
		return 0;
	}

	public String getGapImage() {
		return m_LocalVars.get("gapimage");
	}


}
