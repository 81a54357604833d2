/*
 * Turns a script image element into an ImageView placed by AbsoluteView params. createImage shows
 * any bitmap the element already holds, registers the view as the element's download listener, and
 * starts a download only when it has none. Both callbacks move to the UI thread before touching
 * the view.
 */
package com.meltaren.canall.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import com.meltaren.canall.Home;
import com.meltaren.canall.net.ScriptImage;

/**
 * An image from a script. Its focus image, when the script names one, shows while it is pressed or
 * focused.
 */
public class CustomImage extends ImageView implements ScriptImage.onScriptImageDownloadListener {
	public Bitmap m_Image;

	public CustomImage(Context context) {
		super(context);
	}

	public static CustomImage createImage(Context context, ScriptImage scriptImage) {
		CustomImage image = new CustomImage(context);
		int width = scriptImage.getWidth();
		int height = scriptImage.getHeight();

		// A width or height of 0 takes the bitmap's.
		image.setLayoutParams(new AbsoluteView.LayoutParams(scriptImage.getX(), scriptImage.getY(),
				(width == 0) ? AbsoluteView.LayoutParams.WRAP_CONTENT : width,
				(height == 0) ? AbsoluteView.LayoutParams.WRAP_CONTENT : height));
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.m_Image = scriptImage.m_Image;
		image.setImageBitmap(scriptImage.m_Image);

		scriptImage.setOnScriptImageDownloadListener(image);
		if (scriptImage.m_Image == null)
			scriptImage.downloadImage();
		scriptImage.getFocusImage(image);
		return image;
	}

	@Override
	public void imageDownloadFinished(final Bitmap image) {
		Home.pHome.runOnUiThread(new Runnable() {
			public void run() {
				// m_Image is kept so a later focus image can use it for the normal state.
				m_Image = image;
				setImageBitmap(image);
			}
		});
	}

	@Override
	public void focusDownloadFinished(final Bitmap image) {
		Home.pHome.runOnUiThread(new Runnable() {
			public void run() {
				// Pressed and focused show the focus bitmap; the empty set, added last, matches
				// every other state and shows m_Image as it stands when this runs.
				StateListDrawable images = new StateListDrawable();
				images.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(getResources(), image));
				images.addState(new int[] { android.R.attr.state_focused }, new BitmapDrawable(getResources(), image));
				images.addState(new int[] {}, new BitmapDrawable(getResources(), m_Image));
				setImageDrawable(images);
			}
		});
	}
}
