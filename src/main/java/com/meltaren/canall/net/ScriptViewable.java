package com.meltaren.canall.net;

import android.graphics.Rect;

import com.meltaren.canall.MobileApp;

import java.util.HashMap;

/**
 * One element of a script: the element's name is m_Type and its attributes are m_LocalVars. Text
 * inside the element is kept as "payload".
 */
public class ScriptViewable {
	public String m_Type = "";
	public HashMap<String, String> m_LocalVars = new HashMap<String, String>();

	public void setLocalVar(String name, String value) {
		m_LocalVars.put(name, value);
	}

	public String getName() {
		return m_LocalVars.get("name");
	}

	public String getRef() {
		return m_LocalVars.get("ref");
	}

	public String getImageRef() {
		return m_LocalVars.get("image");
	}

	public String getHighlightRef() {
		return m_LocalVars.get("highlight");
	}

	public String getPayload() {
		return m_LocalVars.get("payload");
	}

	public String getAction() {
		return m_LocalVars.get("action");
	}

	public String getParam1() {
		return m_LocalVars.get("param1");
	}

	public String getParam2() {
		return m_LocalVars.get("param2");
	}

	public String getEvent() {
		return m_LocalVars.get("event");
	}

	/**
	 * A missing or unparsable number gives 0.
	 */
	public int getInt(String name) {
		String str = m_LocalVars.get(name);
		if (str != null) {
			try {
				return Integer.parseInt(str.trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public int getX() {
		return getInt("x");
	}

	public int getY() {
		return getInt("y");
	}

	public int getWidth() {
		return getInt("width");
	}

	public int getHeight() {
		return getInt("height");
	}

	/**
	 * The rect holds x, y, width and height in its left, top, right and bottom.
	 */
	public void setSize(Rect rect) {
		setLocalVar("x", Integer.toString(rect.left));
		setLocalVar("y", Integer.toString(rect.top));
		setLocalVar("width", Integer.toString(rect.right));
		setLocalVar("height", Integer.toString(rect.bottom));
	}

	/**
	 * hideif and showif name a script variable; the item hides or shows while it is "true".
	 */
	public boolean getHideIf() {
		String var = m_LocalVars.get("hideif");
		return (var != null) && isTrue(var);
	}

	public boolean getShowIf() {
		String var = m_LocalVars.get("showif");
		return (var == null) || isTrue(var);
	}

	private boolean isTrue(String var) {
		return "true".equalsIgnoreCase(MobileApp.pApp.getScriptVarValue(var));
	}
}
