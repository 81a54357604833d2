/*
 * A video item whose image comes from the "ref" local var and whose video comes from "param1",
 * with info and share links.
 */
package com.meltaren.canall.net;

public class ScriptGalleryMedia extends ScriptVideo {
	
	public ScriptGalleryMedia() {
	}
	
	@Override
	public String getImageRef() {
		return m_LocalVars.get("ref");
	}

	@Override
	public String getVideoRef() {
		return m_LocalVars.get("param1");
	}
	
	public String getInfoLink() {
		return m_LocalVars.get("infolink");
	}

	public String getShareLink() {
		return m_LocalVars.get("sharelink");
	}

}
