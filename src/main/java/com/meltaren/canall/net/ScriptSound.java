/*
 * Holds one sound track's attributes as string local vars, read through named getters, along with
 * a separate index set and read by its own methods.
 */
package com.meltaren.canall.net;

import java.util.HashMap;

public class ScriptSound  {
	public HashMap<String, String> m_LocalVars = new HashMap<String, String>();
	public int m_SoundIndex;
	
	public String getTrackName() {
		return m_LocalVars.get("name");
	}

	public String getArtist() {
		return m_LocalVars.get("artist");
	}

	public String getRef() {
		return m_LocalVars.get("ref");
	}

	public String getAlbumArt() {
		return m_LocalVars.get("image");
	}

	/**
	 * Reads the "itunes" key, not a key named after the method.
	 */
	public String getPurchase() {
		return m_LocalVars.get("itunes");
	}

	public void setLocalVar(String name, String value) {
		m_LocalVars.put(name, value);
	}

	public int getIndex() {
		return m_SoundIndex;
	}

	public void setIndex(int index) {
		m_SoundIndex = index;
	}
}
