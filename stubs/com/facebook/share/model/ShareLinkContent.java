/* Stand-in for the Facebook SDK's ShareLinkContent: a link with optional title, description and image. */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent
{
	private final String mContentTitle;
	private final String mContentDescription;
	private final Uri mImageUrl;
	private final Uri mContentUrl;

	private ShareLinkContent(Builder builder)
	{
		mContentTitle = builder.mContentTitle;
		mContentDescription = builder.mContentDescription;
		mImageUrl = builder.mImageUrl;
		mContentUrl = builder.mContentUrl;
	}

	public String getContentTitle()
	{
		return mContentTitle;
	}

	public String getContentDescription()
	{
		return mContentDescription;
	}

	public Uri getImageUrl()
	{
		return mImageUrl;
	}

	public Uri getContentUrl()
	{
		return mContentUrl;
	}

	/**
	 * Only these four setters exist in this stub, while the Facebook SDK's builder also inherits
	 * setters for a hashtag, place, people and ref from ShareContent.Builder.
	 */
	public static class Builder
	{
		private String mContentTitle;
		private String mContentDescription;
		private Uri mImageUrl;
		private Uri mContentUrl;

		public Builder setContentTitle(String title)
		{
			mContentTitle = title;
			return this;
		}

		public Builder setContentDescription(String description)
		{
			mContentDescription = description;
			return this;
		}

		public Builder setImageUrl(Uri imageUrl)
		{
			mImageUrl = imageUrl;
			return this;
		}

		public Builder setContentUrl(Uri contentUrl)
		{
			mContentUrl = contentUrl;
			return this;
		}

		public ShareLinkContent build()
		{
			return new ShareLinkContent(this);
		}
	}
}
