/* Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing): the observer base class
 * the app extends; PurchasingManager calls it on the main looper. Not the vendor's code. */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver
{
    public BasePurchasingObserver(Context context)
    {
    }

    public void onSdkAvailable(boolean isTestMode)
    {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse)
    {
    }

    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
    }
}
