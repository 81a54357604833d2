package com.meltaren.canall;

import android.content.Context;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.meltaren.canall.views.HomeView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app store over the billing helper. Product data maps each product name to "true" or
 * "false" (bought) and is kept across launches.
 */
public class StoreManager
{
	public static final int PURCHASE_REQUEST = 10001;

	private static StoreManager s_Instance = null;

	public IabHelper m_StoreHelper;

	public static StoreManager GetInstance()
	{
		if (s_Instance == null)
		{
			s_Instance = new StoreManager();
		}
		return s_Instance;
	}

	/**
	 * The app's billing key is not part of this source: a placeholder stands in its place.
	 */
	public static String GetPublicKey()
	{
		return "BILLING_PUBLIC_KEY";
	}

	public static boolean isNullOrEmpty(String s)
	{
		return (s == null) || (s.length() == 0);
	}

	public void SetStoreHelper(IabHelper helper)
	{
		m_StoreHelper = helper;
	}

	public JSONObject getProductData()
	{
		String data = MobileApp.pApp.getSharedPreferences("store", Context.MODE_PRIVATE).getString("products", "{}");

		try
		{
			return new JSONObject(data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return new JSONObject();
		}
	}

	public void setProductData(JSONObject json)
	{
		MobileApp.pApp.getSharedPreferences("store", Context.MODE_PRIVATE).edit().putString("products", json.toString()).apply();
	}

	/**
	 * Restores: every known product takes the owned state that the store reports.
	 */
	public void UpdateInventory()
	{
		m_StoreHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
		{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv)
			{
				if (result.isFailure())
				{
					return;
				}

				JSONObject json = getProductData();
				java.util.Iterator<String> products = json.keys();

				try
				{
					while (products.hasNext())
					{
						String product = products.next();
						json.put(product, inv.hasPurchase(product) ? "true" : "false");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				setProductData(json);
				HomeView.pHomeView.SetProductStates();
			}
		});
	}

	/**
	 * A purchase that the store reports as owned is saved and the view refreshed.
	 */
	public void BuyItem(String product)
	{
		m_StoreHelper.launchPurchaseFlow(Home.pHome, product, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener()
		{
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info)
			{
				if (result.isFailure() || info == null)
				{
					return;
				}

				JSONObject json = getProductData();

				try
				{
					json.put(info.getSku(), "true");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

				setProductData(json);
				HomeView.pHomeView.SetProductStates();
				HomeView.pHomeView.PostPurchaseRefresh();
			}
		}, "");
	}
}
