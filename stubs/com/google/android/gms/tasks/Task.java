/* Stand-in for Google Play services' Task: an already finished task holding its result, delivered on the main thread. */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult>
{
	private final TResult mResult;

	public Task(TResult result)
	{
		mResult = result;
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onSuccess(mResult);
			}
		});
		return this;
	}
}
