package com.meltaren.canall.net;

/**
 * A video: "ref" plays one file, "videolist" picks one of a named list, "liveref" names a live
 * stream. "loop" is the number of repeats, negative for ever.
 */
public class ScriptVideo extends ScriptViewable {

	public String getVideoRef() {
		return m_LocalVars.get("ref");
	}

	public String getLiveRef() {
		return m_LocalVars.get("liveref");
	}

	public String getVideoList() {
		return m_LocalVars.get("videolist");
	}

	public int getLooping() {
		return getInt("loop");
	}
}
