/*
 * Wraps one image in a frame layout and stretches it to fill the frame on both axes, without
 * keeping its aspect ratio. The image can come from a resource id, a bitmap or a drawable; the
 * other constructors create no image.
 */
package com.meltaren.canall.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class LeadView extends FrameLayout {
    public ImageView m_SplashImage;

    public LeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * m_SplashImage must be set before this is called; the image is added at match-parent size, so
     * FIT_XY stretches it over the whole frame.
     */
    public void setupImage() {
        m_SplashImage.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.addView(m_SplashImage, params);
    }

    public LeadView(Context context) {
        super(context);
    }

    public LeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LeadView(Context context, int resId) {
        super(context);
        m_SplashImage = new ImageView(context);
        m_SplashImage.setImageResource(resId);
        setupImage();
    }

    public LeadView(Context context, Bitmap bitmap) {
        super(context);
        m_SplashImage = new ImageView(context);
        m_SplashImage.setImageBitmap(bitmap);
        setupImage();
    }

    public LeadView(Context context, Drawable drawable) {
        super(context);
        m_SplashImage = new ImageView(context);
        m_SplashImage.setImageDrawable(drawable);
        setupImage();
    }
}
