/* Stand-in for the Facebook SDK's ShareOpenGraphContent: an Open Graph action and its preview property. */
package com.facebook.share.model;

/**
 * No getters, unlike the SDK class, which exposes getAction and getPreviewPropertyName.
 */
public class ShareOpenGraphContent extends ShareContent
{
	private final String mPreviewPropertyName;
	private final ShareOpenGraphAction mAction;

	private ShareOpenGraphContent(Builder builder)
	{
		mPreviewPropertyName = builder.mPreviewPropertyName;
		mAction = builder.mAction;
	}

	public static class Builder
	{
		private String mPreviewPropertyName;
		private ShareOpenGraphAction mAction;

		public Builder setPreviewPropertyName(String previewPropertyName)
		{
			mPreviewPropertyName = previewPropertyName;
			return this;
		}

		public Builder setAction(ShareOpenGraphAction action)
		{
			mAction = action;
			return this;
		}

		public ShareOpenGraphContent build()
		{
			return new ShareOpenGraphContent(this);
		}
	}
}
