/* Stand-in for the Facebook SDK's ShareOpenGraphAction: an action type with its objects and photos. */
package com.facebook.share.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the type, objects and photos but offers no getter, where the SDK class exposes
 * getActionType.
 */
public class ShareOpenGraphAction
{
	private final String mActionType;
	private final Map<String, ShareOpenGraphObject> mObjects;
	private final Map<String, SharePhoto> mPhotos;

	private ShareOpenGraphAction(Builder builder)
	{
		mActionType = builder.mActionType;
		mObjects = new HashMap<String, ShareOpenGraphObject>(builder.mObjects);
		mPhotos = new HashMap<String, SharePhoto>(builder.mPhotos);
	}

	public static class Builder
	{
		private String mActionType;
		private final Map<String, ShareOpenGraphObject> mObjects = new HashMap<String, ShareOpenGraphObject>();
		private final Map<String, SharePhoto> mPhotos = new HashMap<String, SharePhoto>();

		public Builder setActionType(String actionType)
		{
			mActionType = actionType;
			return this;
		}

		public Builder putObject(String key, ShareOpenGraphObject object)
		{
			mObjects.put(key, object);
			return this;
		}

		public Builder putPhoto(String key, SharePhoto photo)
		{
			mPhotos.put(key, photo);
			return this;
		}

		public ShareOpenGraphAction build()
		{
			return new ShareOpenGraphAction(this);
		}
	}
}
