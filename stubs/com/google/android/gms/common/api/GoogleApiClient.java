/*
 * Stand-in for Google Play services' GoogleApiClient: connecting succeeds when the Play services
 * app is installed and fails with SERVICE_MISSING otherwise. Results arrive on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects whenever the Play services package is installed and ignores the APIs added through the
 * builder, reporting success or SERVICE_MISSING later on the main thread; the real client connects
 * to each added API and can fail for other reasons.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private final List<OnConnectionFailedListener> mFailedListeners;
	private boolean mConnecting = false;
	private boolean mConnected = false;

	private GoogleApiClient(Builder builder)
	{
		mContext = builder.mContext;
		mCallbacks = new ArrayList<ConnectionCallbacks>(builder.mCallbacks);
		mFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.mFailedListeners);
	}

	public void connect()
	{
		final boolean available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
		mConnecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				// A disconnect before this runs cancels the attempt.
				if (!mConnecting)
				{
					return;
				}
				mConnecting = false;
				if (available)
				{
					mConnected = true;
					for (ConnectionCallbacks callbacks : mCallbacks)
					{
						callbacks.onConnected(null);
					}
				}
				else
				{
					for (OnConnectionFailedListener listener : mFailedListeners)
					{
						listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
					}
				}
			}
		});
	}

	public void disconnect()
	{
		mConnecting = false;
		mConnected = false;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public static class Builder
	{
		private final Context mContext;
		private final List<Api> mApis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context)
		{
			mContext = context;
		}

		public Builder addApi(Api api)
		{
			mApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			mCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			mFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}
}
