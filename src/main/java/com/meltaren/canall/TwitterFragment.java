package com.meltaren.canall;

import androidx.fragment.app.Fragment;

public class TwitterFragment extends Fragment
{
	public String m_TweetTitle;
	public String m_TweetUrl;
	public String m_TweetText;
	public String m_TweetImage;

	public void setTweetTitle(String title)
	{
		m_TweetTitle = title;
	}

	public void setTweetUrl(String url)
	{
		m_TweetUrl = url;
	}

	public void setTweetText(String text)
	{
		m_TweetText = text;
	}

	public void setTweetImage(String imagePath)
	{
		m_TweetImage = imagePath;
	}

	public void populateTweetView()
	{
	}
}
