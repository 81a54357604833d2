/*
 * Builds a bar from a footer page, adding a CustomButton for each button sub-item and replacing
 * each button's own click handler with one that first marks it selected, then runs its action.
 * Other sub-item kinds are skipped.
 */
package com.meltaren.canall.views;

import android.content.Context;
import android.view.View;

import com.meltaren.canall.net.ScriptButton;
import com.meltaren.canall.net.ScriptPage;
import com.meltaren.canall.net.ScriptViewable;

import java.util.ArrayList;

/**
 * A row of toggling buttons over the views: a tap selects its button, then runs its action. One
 * button at most is selected; -1 means none.
 */
public class Footer extends AbsoluteView {
	public ArrayList<CustomButton> m_Buttons = new ArrayList<CustomButton>();
	public int m_Selected = -1;

	public Footer(Context context, ScriptPage scriptFooter) {
		super(context);

		int width = scriptFooter.getWidth();
		int height = scriptFooter.getHeight();
		// Width 0 fills the parent; height 0 wraps the buttons.
		setLayoutParams(new LayoutParams(scriptFooter.getX(), scriptFooter.getY(),
				(width == 0) ? LayoutParams.MATCH_PARENT : width, (height == 0) ? LayoutParams.WRAP_CONTENT : height));

		for (ScriptViewable item : scriptFooter.m_SubItems) {
			if (item instanceof ScriptButton) {
				// index is read before the add, so it equals the button's position in m_Buttons.
				final int index = m_Buttons.size();
				final CustomButton button = CustomButton.createButton(context, (ScriptButton) item);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						ToggleButtonCallback(index);
						button.runAction();
					}
				});
				m_Buttons.add(button);
				addView(button);
			}
		}
	}

	public int getSelected() {
		return m_Selected;
	}

	/**
	 * Any index outside 0 to size - 1, such as -1, deselects every button.
	 */
	public void ToggleButtonCallback(int index) {
		m_Selected = index;
		for (int i = 0; i < m_Buttons.size(); i++)
			m_Buttons.get(i).setSelected(i == index);
	}
}
