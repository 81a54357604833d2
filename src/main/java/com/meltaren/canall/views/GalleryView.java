package com.meltaren.canall.views;

import android.content.Context;

import com.meltaren.canall.net.ScriptGalleryMedia;
import com.meltaren.canall.net.ScriptGalleryView;

import java.util.ArrayList;

/**
 * The gallery's items.
 */
public class GalleryView extends AbsoluteView {
	public ArrayList<ScriptGalleryMedia> m_Items = new ArrayList<ScriptGalleryMedia>();
	public int m_Current = 0;

	public GalleryView(Context context) {
		super(context);
	}

	public void populateFromScript(ScriptGalleryView scriptGalleryView) {
		m_Items = scriptGalleryView.m_GalleryItems;
	}

	public void cancelLoading() {
	}

	public String getShare() {
		return m_Items.isEmpty() ? null : m_Items.get(m_Current).getShareLink();
	}
}
