/* Stand-in for the Facebook SDK's SharePhotoContent: a list of photos to share. */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharePhotoContent extends ShareContent
{
	private final List<SharePhoto> mPhotos;

	private SharePhotoContent(Builder builder)
	{
		mPhotos = Collections.unmodifiableList(new ArrayList<SharePhoto>(builder.mPhotos));
	}

	public List<SharePhoto> getPhotos()
	{
		return mPhotos;
	}

	public static class Builder
	{
		private final List<SharePhoto> mPhotos = new ArrayList<SharePhoto>();

		public Builder addPhoto(SharePhoto photo)
		{
			if (photo != null)
			{
				mPhotos.add(photo);
			}
			return this;
		}

		public SharePhotoContent build()
		{
			return new SharePhotoContent(this);
		}
	}
}
