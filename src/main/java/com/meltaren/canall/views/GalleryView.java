/*
 * Shows gallery media in a ViewPager, one page per item. populateFromScript builds a LeadView for
 * each item up front, with an AsyncImageView thumbnail whose download starts at once, then hands
 * the lead list to the pager's adapter. The page listener tracks the current index so getShare can
 * return that item's share link.
 */
package com.meltaren.canall.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.meltaren.canall.Home;
import com.meltaren.canall.net.ScriptGalleryMedia;
import com.meltaren.canall.net.ScriptGalleryView;

import java.util.ArrayList;

/**
 * The gallery's items, one shown at a time and swiped through: each a lead view of its thumbnail.
 * A tap on the item plays its video full screen; its info button opens the info link.
 */
public class GalleryView extends AbsoluteView {
	public ArrayList<ScriptGalleryMedia> m_Items = new ArrayList<ScriptGalleryMedia>();
	public int m_Current = 0;
	public ViewPager m_Pager;
	public ArrayList<LeadView> m_Leads = new ArrayList<LeadView>();

	public GalleryView(Context context) {
		super(context);
	}

	public void populateFromScript(ScriptGalleryView scriptGalleryView) {
		// The list is shared with the script element rather than copied, and m_Leads is filled in
		// the same order, so the two line up index for index.
		m_Items = scriptGalleryView.m_GalleryItems;

		for (ScriptGalleryMedia media : m_Items)
			m_Leads.add(createLead(media));

		m_Pager = new ViewPager(getContext());
		m_Pager.setLayoutParams(new LayoutParams(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_Pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return m_Leads.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is its lead view itself, which is why instantiateItem
				// returns the view it adds.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(m_Leads.get(position));
				return m_Leads.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Only the view is removed; the lead stays in m_Leads and is added again when the
				// pager needs the page.
				container.removeView((View) object);
			}
		});
		m_Pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				m_Current = position;
			}
		});
		addView(m_Pager);
	}

	public LeadView createLead(final ScriptGalleryMedia media) {
		LeadView lead = new LeadView(getContext());
		AsyncImageView thumbnail = new AsyncImageView(getContext());

		lead.m_SplashImage = thumbnail;
		lead.setupImage();
		thumbnail.loadImage(media.getImageRef());
		thumbnail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Home.pHome.openFullscreenVideo(media.getVideoRef());
			}
		});

		if (media.getInfoLink() != null) {
			Button info = new Button(getContext());
			info.setText("Info");
			info.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The info link goes through the gotobrowser script action with no second
					// parameter.
					HomeView.pHomeView.doScriptAction("gotobrowser", media.getInfoLink(), null);
				}
			});
			lead.addView(info, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		return lead;
	}

	/**
	 * Thumbnails still downloading are left unshown.
	 */
	public void cancelLoading() {
		// createLead always sets an AsyncImageView as the splash image, which this cast depends
		// on.
		for (LeadView lead : m_Leads)
			((AsyncImageView) lead.m_SplashImage).cancelLoading();
	}

	public String getShare() {
		// With no items this gives null rather than indexing an empty list; m_Current is 0 until a
		// page change.
		return m_Items.isEmpty() ? null : m_Items.get(m_Current).getShareLink();
	}
}
