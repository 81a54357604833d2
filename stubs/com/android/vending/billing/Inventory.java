/* Stand-in for the in-app billing helper's Inventory: the SKUs owned when it was queried. */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	Inventory(Iterable<String> ownedSkus)
	{
		for (String sku : ownedSkus)
		{
			mPurchases.put(sku, new Purchase(sku));
		}
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchases.get(sku);
	}
}
