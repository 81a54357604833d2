package com.meltaren.canall.net;

import android.graphics.Color;

/**
 * A text field: text, font, fontsize, fontcolor, bgcolor and align. Colours are written without
 * '#', e.g. "FF0000".
 */
public class ScriptTextview extends ScriptViewable {
	public static final String[] STYLE_VARS = { "font", "fontsize", "fontcolor", "bgcolor", "align" };

	public String getText() {
		String text = m_LocalVars.get("text");
		return (text != null) ? text : getPayload();
	}

	public String getFont() {
		return m_LocalVars.get("font");
	}

	public int getFontSize() {
		return getInt("fontsize");
	}

	public int getFontColor() {
		return getColor("fontcolor", Color.BLACK);
	}

	public int getBgColor() {
		return getColor("bgcolor", Color.TRANSPARENT);
	}

	public String getAlign() {
		return m_LocalVars.get("align");
	}

	public int getColor(String name, int defaultColor) {
		String color = m_LocalVars.get(name);
		if (color != null) {
			try {
				return Color.parseColor("#" + color);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defaultColor;
	}

	/**
	 * Takes the style values that the style element sets.
	 */
	public void setStyle(ScriptTextview style) {
		for (String name : STYLE_VARS) {
			String value = style.m_LocalVars.get(name);
			if (value != null) {
				setLocalVar(name, value);
			}
		}
	}
}
