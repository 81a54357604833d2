package com.meltaren.canall;

import androidx.fragment.app.Fragment;

public class FullscreenVideo extends Fragment
{
	public String m_VideoRef;

	public static FullscreenVideo newInstance(String videoRef)
	{
		FullscreenVideo fragment = new FullscreenVideo();
		fragment.m_VideoRef = videoRef;
		return fragment;
	}
}
