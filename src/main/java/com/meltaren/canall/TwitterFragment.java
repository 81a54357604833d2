package com.meltaren.canall;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

import twitter4j.StatusUpdate;

/**
 * Shows the tweet Home prepared (title, URL, text and image). Tweet posts it through Home's
 * AsyncTwitter, whose listener closes this once the status is posted; Close closes it unposted.
 */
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.twitter, container, false);

		view.findViewById(R.id.tweetCloseButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Home.pHome.closeTwitterFragment();
			}
		});

		view.findViewById(R.id.tweetButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				tweet();
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		populateTweetView();
	}

	/**
	 * Home calls this before the view exists; onViewCreated calls it again to fill the view.
	 */
	public void populateTweetView()
	{
		View view = getView();

		if (view == null)
		{
			return;
		}

		((TextView) view.findViewById(R.id.tweetTitle)).setText(m_TweetTitle);
		((TextView) view.findViewById(R.id.tweetUrl)).setText(m_TweetUrl);
		((TextView) view.findViewById(R.id.tweetText)).setText(m_TweetText);

		if (m_TweetImage != null)
		{
			((ImageView) view.findViewById(R.id.tweetImage)).setImageBitmap(BitmapFactory.decodeFile(m_TweetImage));
		}
	}

	/**
	 * The tweet is the (edited) text followed by the URL, with the image when one is set.
	 */
	private void tweet()
	{
		String text = ((TextView) getView().findViewById(R.id.tweetText)).getText().toString();

		if (m_TweetUrl != null)
		{
			text = text + " " + m_TweetUrl;
		}

		StatusUpdate update = new StatusUpdate(text);

		if (m_TweetImage != null)
		{
			update.media(new File(m_TweetImage));
		}

		Home.pHome.twitter.updateStatus(update);
	}
}
