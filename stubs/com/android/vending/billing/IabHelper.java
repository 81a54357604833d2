/*
 * Stand-in for the in-app billing IabHelper (Google Play billing): there is no store here, so
 * setup always works and nothing is owned unless a test says so. Purchases are never made.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final String TAG = "IabHelper";

	// SKUs the stand-in answers as owned; only setOwnedForTest adds to it.
	private static final Set<String> sOwned = new HashSet<String>();

	private boolean mDebugLog = false;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	/**
	 * Marks a SKU as owned. For tests only: no app code calls it.
	 */
	public static void setOwnedForTest(String sku)
	{
		synchronized (sOwned)
		{
			sOwned.add(sku);
		}
	}

	private static boolean isOwned(String sku)
	{
		synchronized (sOwned)
		{
			return sOwned.contains(sku);
		}
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
		{
			Log.d(TAG, msg);
		}
	}

	public void startSetup(OnIabSetupFinishedListener l)
	{
		logDebug("startSetup (stand-in: no billing service, setup succeeds)");
		if (l != null)
		{
			// Reports success at once on the caller's thread; the sample helper binds to the
			// billing service and reports later, or reports failure when the service is missing.
			l.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (billing stand-in)"));
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener l)
	{
		Inventory inv;
		synchronized (sOwned)
		{
			inv = new Inventory(new ArrayList<String>(sOwned));
		}
		logDebug("queryInventoryAsync");
		if (l != null)
		{
			l.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful (billing stand-in)"), inv);
		}
	}

	/**
	 * Answers at once from sOwned and opens no purchase screen, where the sample helper starts the
	 * store's buy flow and reports through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener l, String extraData)
	{
		boolean owned = isOwned(sku);
		logDebug("launchPurchaseFlow sku=" + sku + " owned=" + owned);
		if (l == null)
		{
			return;
		}
		if (owned)
		{
			l.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned (billing stand-in)"), new Purchase(sku));
		}
		else
		{
			l.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not purchased (billing stand-in)"), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		logDebug("handleActivityResult requestCode=" + requestCode + " (stand-in starts no activity)");
		return false;
	}

	public void dispose()
	{
		logDebug("dispose");
	}
}
