/* Stand-in for the in-app billing helper's Purchase: only the SKU of an owned item. */
package com.android.vending.billing;

public class Purchase
{
	private final String mSku;

	public Purchase(String sku)
	{
		mSku = sku;
	}

	public String getSku()
	{
		return mSku;
	}
}
