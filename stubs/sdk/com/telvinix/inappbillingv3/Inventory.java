/* Stand-in for the Play in-app billing helper's inventory (com.telvinix.inappbillingv3.Inventory).
 * Callers read the two maps directly: mSkuMap holds every sku the query returned (sku -> item type),
 * owned ones included, and mPurchaseMap the owned items' purchases. Not the vendor's code. */
package com.telvinix.inappbillingv3;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
    public final Map<String, String> mSkuMap = new HashMap<String, String>();
    public final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku)
    {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku)
    {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase)
    {
        mSkuMap.put(purchase.getSku(), IabHelper.ITEM_TYPE_INAPP);
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
