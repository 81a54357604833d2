package com.meltaren.canall;

import androidx.fragment.app.Fragment;

public class TwitchFragment extends Fragment
{
	public String m_StreamName;

	public static TwitchFragment newInstance(String streamName)
	{
		TwitchFragment fragment = new TwitchFragment();
		fragment.m_StreamName = streamName;
		return fragment;
	}
}
