/*
 * Collects gallery media items as the parser reports each parsed element, keeping only
 * ScriptGalleryMedia ones, in the order they arrive.
 */
package com.meltaren.canall.net;

import java.util.ArrayList;

/**
 * A gallery of media items, in script order.
 */
public class ScriptGalleryView extends ScriptViewable implements EVTScriptParser.onViewableListener {
	public ArrayList<ScriptGalleryMedia> m_GalleryItems = new ArrayList<ScriptGalleryMedia>();

	@Override
	public void ViewableParsedCallback(ScriptViewable viewable) {
		if (viewable instanceof ScriptGalleryMedia)
			m_GalleryItems.add((ScriptGalleryMedia) viewable);
	}
}
