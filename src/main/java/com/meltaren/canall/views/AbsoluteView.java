package com.meltaren.canall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsoluteLayout;

/**
 * Lays its children out at the x and y of their LayoutParams.
 */
public class AbsoluteView extends AbsoluteLayout {

	public AbsoluteView(Context context) {
		super(context);
	}

	public AbsoluteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbsoluteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Position first, then size: LayoutParams(x, y, width, height).
	 */
	public static class LayoutParams extends AbsoluteLayout.LayoutParams {
		public LayoutParams(int x, int y, int width, int height) {
			super(width, height, x, y);
		}
	}
}
