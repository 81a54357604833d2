/*
 * Stand-in for the Facebook SDK's ShareDialog: nothing reaches Facebook. It shows a plain
 * AlertDialog listing what would be shared; "Post" reports success, "Cancel" reports a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog
{
	private static final String TAG = "ShareDialog";

	private final Activity mActivity;
	private FacebookCallback<Sharer.Result> mCallback;

	public ShareDialog(Activity activity)
	{
		mActivity = activity;
	}

	public ShareDialog(Fragment fragment)
	{
		mActivity = fragment.getActivity();
	}

	/**
	 * The manager is ignored. The SDK registers the callback with it so results come through
	 * onActivityResult; here the dialog buttons call the callback directly.
	 */
	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback)
	{
		mCallback = callback;
	}

	/**
	 * Decided by type alone, so Open Graph content always gets false; the SDK also accepts other
	 * content types and checks what the device can show.
	 */
	public static boolean canShow(Class<? extends ShareContent> type)
	{
		return type == ShareLinkContent.class || type == SharePhotoContent.class;
	}

	public void show(ShareContent content)
	{
		String summary = summarize(content);
		Log.i(TAG, summary);

		if (mActivity == null)
		{
			if (mCallback != null)
			{
				mCallback.onError(new FacebookException("No activity to show the share dialog"));
			}
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Facebook (stand-in)");
		builder.setMessage("This stands in for Facebook sharing: nothing is posted to Facebook.\n\n" + summary);
		builder.setPositiveButton("Post", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (mCallback != null)
				{
					mCallback.onSuccess(new Sharer.Result("stand-in-" + System.currentTimeMillis()));
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (mCallback != null)
				{
					mCallback.onCancel();
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (mCallback != null)
				{
					mCallback.onCancel();
				}
			}
		});
		builder.show();
	}

	private static String summarize(ShareContent content)
	{
		StringBuilder text = new StringBuilder();
		if (content instanceof ShareLinkContent)
		{
			ShareLinkContent link = (ShareLinkContent) content;
			text.append("Link share");
			if (link.getContentTitle() != null)
			{
				text.append("\nTitle: ").append(link.getContentTitle());
			}
			if (link.getContentDescription() != null)
			{
				text.append("\nDescription: ").append(link.getContentDescription());
			}
			if (link.getContentUrl() != null)
			{
				text.append("\nURL: ").append(link.getContentUrl());
			}
			if (link.getImageUrl() != null)
			{
				text.append("\nImage URL: ").append(link.getImageUrl());
			}
		}
		else if (content instanceof SharePhotoContent)
		{
			int count = ((SharePhotoContent) content).getPhotos().size();
			text.append("Photo share: ").append(count).append(count == 1 ? " photo" : " photos");
		}
		else
		{
			text.append("Share: ").append(content == null ? "no content" : content.getClass().getSimpleName());
		}
		return text.toString();
	}
}
