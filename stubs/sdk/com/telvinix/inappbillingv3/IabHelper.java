/* Stand-in for the Play in-app billing helper and the Play billing service behind it
 * (com.telvinix.inappbillingv3.IabHelper). Not the vendor's code.
 * The "store" is in memory and static: nothing is owned unless a test calls setPurchased(sku, true).
 * That holds for the reserved Play test sku "android.test.purchased" too: a test sets it paid.
 * Answers come on the main looper, as the service's do. launchPurchaseFlow starts the "Play purchase
 * screen" (an intent with ACTION_PURCHASE and EXTRA_SKU) for result; the answer comes when the caller
 * hands that activity result on to handleActivityResult: RESULT_OK buys the item if the store has it
 * paid, anything else is a user cancel. Consuming removes the item from the store. */
package com.telvinix.inappbillingv3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper
{
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String TEST_SKU = "android.test.purchased";
    public static final String ACTION_PURCHASE = "com.telvinix.inappbillingv3.PURCHASE";
    public static final String EXTRA_SKU = "sku";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    // The store: owned items, sku -> purchase
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    private static int sOrderCount = 0;

    /** Test hook: the store holds the item as bought (paid) by the user, or not. */
    public static synchronized void setPurchased(String sku, boolean bought)
    {
        if (!bought)
        {
            sOwned.remove(sku);
        }
        else if (!sOwned.containsKey(sku))
        {
            sOwned.put(sku, new Purchase(sku, "order." + (++sOrderCount)));
        }
    }

    /** Test hook: whether the store holds the item as owned. */
    public static synchronized boolean isOwned(String sku)
    {
        return sOwned.containsKey(sku);
    }

    /** Test hook: empty the store. */
    public static synchronized void reset()
    {
        sOwned.clear();
    }

    private boolean mDebugLog;
    private volatile boolean mSetupDone;
    private volatile boolean mDisposed;

    private String mPendingSku;
    private int mPendingRequestCode;
    private OnIabPurchaseFinishedListener mPendingListener;

    // The key would check the service's signatures; the in-memory store signs nothing
    public IabHelper(Context context, String publicKey)
    {
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    /**
     * Setup always succeeds here; the library throws IllegalStateException on a second call.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        log("Starting setup.");
        post(new Runnable()
        {
            public void run()
            {
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
    {
        post(new Runnable()
        {
            public void run()
            {
                Inventory inventory = new Inventory();
                // The library throws here instead of answering.
                if (!mSetupDone)
                {
                    listener.onQueryInventoryFinished(new IabResult(RESULT_ERROR, "Billing is not set up."), inventory);
                    return;
                }
                synchronized (IabHelper.class)
                {
                    for (Purchase purchase : sOwned.values())
                    {
                        inventory.addPurchase(purchase);
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refreshed."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode,
            final OnIabPurchaseFinishedListener listener)
    {
        log("Launching purchase flow for " + sku);
        post(new Runnable()
        {
            public void run()
            {
                // The library throws IllegalStateException in both cases, at the call.
                if (!mSetupDone || mPendingListener != null)
                {
                    listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR,
                            mSetupDone ? "Another purchase is in progress." : "Billing is not set up."), null);
                    return;
                }
                mPendingSku = sku;
                mPendingRequestCode = requestCode;
                mPendingListener = listener;
                try
                {
                    activity.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra(EXTRA_SKU, sku), requestCode);
                }
                catch (ActivityNotFoundException e)
                {
                    mPendingListener = null;
                    listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "No purchase screen."), null);
                }
            }
        });
    }

    /** @return true when the result belonged to the running purchase flow (its listener was called). */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mPendingListener == null || requestCode != mPendingRequestCode)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPendingListener;
        String sku = mPendingSku;
        mPendingListener = null;
        log("Purchase screen result " + resultCode + " for " + sku);
        // Any non-OK code counts as a cancel and data goes unread; the library separates
        // RESULT_CANCELED and rejects null data.
        if (resultCode != Activity.RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled."), null);
            return true;
        }
        Purchase purchase;
        synchronized (IabHelper.class)
        {
            purchase = sOwned.get(sku);
        }
        if (purchase == null)
        {
            listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "Payment not made for " + sku), null);
        }
        else
        {
            listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success."), purchase);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        post(new Runnable()
        {
            public void run()
            {
                // No setup check, unlike the library, which throws IllegalStateException.
                boolean owned;
                synchronized (IabHelper.class)
                {
                    owned = sOwned.remove(purchase.getSku()) != null;
                }
                listener.onConsumeFinished(purchase, owned ? new IabResult(RESULT_OK, "Consumed.")
                        : new IabResult(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    public void dispose()
    {
        log("Disposing.");
        mDisposed = true;
        mSetupDone = false;
        mPendingListener = null;
    }

    // Runs on the main looper unless the helper was disposed meanwhile
    private void post(final Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                // Answers are dropped silently after dispose; the library instead throws
                // IllegalStateException on calls made after it.
                if (!mDisposed)
                {
                    runnable.run();
                }
            }
        });
    }

    private void log(String msg)
    {
        if (mDebugLog)
        {
            android.util.Log.d("IabHelper", msg);
        }
    }
}
