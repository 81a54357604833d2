/*
 * Wraps a GalleryView in an AbsoluteView placed by the given params.
 */
package com.meltaren.canall.views;

import android.content.Context;

import com.meltaren.canall.net.ScriptGalleryView;

/**
 * Holds a gallery view at the place the script gives it.
 */
public class GalleryViewHolder extends AbsoluteView {
	public HomeView m_HomeView;
	public GalleryView m_GalleryView;

	public GalleryViewHolder(Context context, HomeView homeView) {
		super(context);
		m_HomeView = homeView;
		m_GalleryView = new GalleryView(context);
	}

	public void populateFromScript(ScriptGalleryView scriptGalleryView, LayoutParams params) {
		setLayoutParams(params);
		// The inner gallery sits at 0, 0 of the holder with the holder's width and height, so it
		// fills the place given.
		m_GalleryView.setLayoutParams(new LayoutParams(0, 0, params.width, params.height));
		m_GalleryView.populateFromScript(scriptGalleryView);
		addView(m_GalleryView);
	}

	public GalleryView getGalleryView() {
		return m_GalleryView;
	}
}
