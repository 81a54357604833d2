/*
 * Builds a TextView from a script text element, placed through AbsoluteView params and given the
 * element's text, colours, size, font and alignment.
 */
package com.meltaren.canall.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

import com.meltaren.canall.net.ScriptTextview;

/**
 * A text field from a script: its text, font, size and colours, at its place.
 */
public class CustomTextView extends TextView {

	public CustomTextView(Context context) {
		super(context);
	}

	/**
	 * A width or height of 0 wraps the text.
	 */
	public static CustomTextView createTextView(Context context, ScriptTextview scriptTextview) {
		CustomTextView tv = new CustomTextView(context);
		int width = scriptTextview.getWidth();
		int height = scriptTextview.getHeight();

		tv.setLayoutParams(new AbsoluteView.LayoutParams(scriptTextview.getX(), scriptTextview.getY(),
				(width == 0) ? AbsoluteView.LayoutParams.WRAP_CONTENT : width,
				(height == 0) ? AbsoluteView.LayoutParams.WRAP_CONTENT : height));
		// getText falls back to the element's payload when no text attribute is set.
		tv.setText(scriptTextview.getText());
		tv.setTextColor(scriptTextview.getFontColor());
		tv.setBackgroundColor(scriptTextview.getBgColor());
		// A size of 0, which getInt also gives for a missing or bad value, keeps the default text
		// size.
		if (scriptTextview.getFontSize() > 0)
			tv.setTextSize(scriptTextview.getFontSize());
		if (scriptTextview.getFont() != null)
			tv.setTypeface(Typeface.create(scriptTextview.getFont(), Typeface.NORMAL));

		// Only center and right change the gravity, matched without regard to case; any other
		// value, or none, keeps the default.
		String align = scriptTextview.getAlign();
		if ("center".equalsIgnoreCase(align))
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
		else if ("right".equalsIgnoreCase(align))
			tv.setGravity(Gravity.RIGHT);
		return tv;
	}
}
