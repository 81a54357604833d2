/*
 * Builds buttons from script button elements and draws them from per-state images or a plain
 * background colour. createButton sizes and styles a CustomButton, puts its state images into a
 * StateListDrawable and its per-state text colours into a ColorStateList, then wraps the script
 * element in a ScriptAction. A click passes that action's action, params and event to
 * HomeView.pHomeView.
 */
package com.meltaren.canall.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.meltaren.canall.net.ScriptAction;
import com.meltaren.canall.net.ScriptButton;

/**
 * A button drawn from images per state: 0 normal, 1 pressed, 2 selected. A tap runs its script
 * action through HomeView, then its event.
 */
public class CustomButton extends Button implements View.OnClickListener {
	/**
	 * STATE_SETS[i - 1] is the state set for state i (1 pressed, 2 selected); index 2 is the empty
	 * set, which matches any state and so stands for state 0.
	 */
	public static final int[][] STATE_SETS = {
		{ android.R.attr.state_pressed },
		{ android.R.attr.state_selected },
		{}
	};
	public Drawable[] m_StateImages = new Drawable[3];
	public ScriptAction m_ScriptAction;

	public CustomButton(Context context, int x, int y, int width, int height) {
		super(context);

		setLayoutParams(new AbsoluteView.LayoutParams(x, y, width, height));
		setPadding(0, 0, 0, 0);
		setMinWidth(0);
		setMinHeight(0);
		setMinimumWidth(0);
		setMinimumHeight(0);
		setAllCaps(false);
		// Clearing the animator and background, with zero padding and zero minimum sizes, stops
		// the platform's default button look from changing the script's size and image.
		setStateListAnimator(null);
		setBackground(null);
		setOnClickListener(this);
	}

	/**
	 * Sized by the script, or by its image when the script gives no size. Without an image, a width
	 * or height of 0 wraps the text.
	 */
	public static CustomButton createButton(Context context, ScriptButton scriptButton) {
		int width = scriptButton.getWidth();
		int height = scriptButton.getHeight();
		boolean wraps = scriptButton.getImage() == null;
		CustomButton button = new CustomButton(context, scriptButton.getX(), scriptButton.getY(),
				(wraps && width == 0) ? AbsoluteView.LayoutParams.WRAP_CONTENT : width,
				(wraps && height == 0) ? AbsoluteView.LayoutParams.WRAP_CONTENT : height);

		if (scriptButton.getImage() != null) {
			button.setImageForState(0, new BitmapDrawable(context.getResources(), scriptButton.getImage()));
			// One highlight image serves both the pressed (1) and selected (2) states.
			if (scriptButton.getHighlight() != null) {
				BitmapDrawable highlight = new BitmapDrawable(context.getResources(), scriptButton.getHighlight());
				button.setImageForState(1, highlight);
				button.setImageForState(2, highlight);
			}
		} else {
			button.setBackgroundColor(scriptButton.getBgColor());
		}

		String text = scriptButton.getText();
		if (text != null)
			button.setText(text);
		if (scriptButton.getFontSize() > 0)
			button.setTextSize(scriptButton.getFontSize());
		if (scriptButton.getFont() != null)
			button.setTypeface(Typeface.create(scriptButton.getFont(), Typeface.NORMAL));
		button.setGravity(Gravity.CENTER);
		// States 0, 1 and 2 take the font, highlight and selected colours in that order.
		button.setTextColorForState(new int[] { 0, 1, 2 }, new int[] { scriptButton.getFontColor(),
				scriptButton.getFontHighlightColor(), scriptButton.getFontSelectedColor() });

		button.m_ScriptAction = new ScriptAction(scriptButton);
		return button;
	}

	public void setImageForState(int state, int resId) {
		setImageForState(state, getResources().getDrawable(resId, null));
	}

	/**
	 * A state without an image of its own shows the normal image.
	 */
	public void setImageForState(int state, Drawable image) {
		m_StateImages[state] = image;

		// The drawable is rebuilt on every call. Pressed and selected are added before the normal
		// image because a StateListDrawable picks the first matching entry and the empty set
		// matches everything; an empty slot is skipped.
		StateListDrawable images = new StateListDrawable();
		for (int i = 1; i <= 2; i++) {
			if (m_StateImages[i] != null)
				images.addState(STATE_SETS[i - 1], m_StateImages[i]);
		}
		if (m_StateImages[0] != null)
			images.addState(STATE_SETS[2], m_StateImages[0]);
		setBackground(images);
	}

	public void setTextColorForState(int[] states, int[] colors) {
		int[][] stateSets = new int[states.length][];
		int[] stateColors = new int[states.length];

		// The normal state matches everything, so it goes last.
		for (int i = 0; i < states.length; i++) {
			// Walks the states from last to first: for states {0, 1, 2} the sets come out as
			// selected, pressed, then the empty set, so the normal colour applies only when
			// neither of the others matches.
			int n = states.length - 1 - i;
			stateSets[i] = (states[n] == 0) ? STATE_SETS[2] : STATE_SETS[states[n] - 1];
			stateColors[i] = colors[n];
		}
		setTextColor(new ColorStateList(stateSets, stateColors));
	}

	@Override
	public void onClick(View view) {
		runAction();
	}

	public void runAction() {
		if (m_ScriptAction != null) {
			HomeView.pHomeView.doScriptAction(m_ScriptAction.m_Action, m_ScriptAction.m_Param1, m_ScriptAction.m_Param2);
			// The event runs after the action.
			HomeView.pHomeView.doEvent(m_ScriptAction.m_Event);
		}
	}
}
