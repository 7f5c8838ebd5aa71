/* Stand-in for the Playphone PSGN SDK (com.playphone.psgn): properties, init, actions, activity count,
 * and an in-memory static store. Not the vendor's code.
 * init completes when the secret key property is set, else fails. PSGN_PURCHASE shows the purchase
 * screen (a dialog on the init activity): "Buy" answers onSuccess for an item a test made paid
 * (setPurchased), onFail for any other; "Cancel" and Back answer onCancel. PSGN_RESTORE_PURCHASES answers
 * onRestore for each paid item. Answers go on the main looper to the handler / billing set. Properties, actions, the
 * icon and the activity count are kept for tests to read; TEST_MODE does not make anything paid. */
package com.playphone.psgn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PSGN
{
    private static final Map<String, String> sProperties = new HashMap<String, String>();
    private static final List<String> sActions = new ArrayList<String>();
    private static final Set<String> sPaid = new LinkedHashSet<String>();
    private static PSGNBillingInterface sBilling;
    private static boolean sIconShown;
    private static int sActivityCount;
    private static Activity sActivity;

    private PSGN()
    {
    }

    /** Test hook: the user has paid for the item, or not. */
    public static synchronized void setPurchased(String itemId, boolean paid)
    {
        if (paid)
        {
            sPaid.add(itemId);
        }
        else
        {
            sPaid.remove(itemId);
        }
    }

    /** Test hook: forget everything (store, properties, actions, billing, icon, activity count). */
    public static synchronized void reset()
    {
        sPaid.clear();
        sProperties.clear();
        sActions.clear();
        sBilling = null;
        sIconShown = false;
        sActivityCount = 0;
    }

    /** Test hook: a property as last set. */
    public static synchronized String getProperty(String key)
    {
        return sProperties.get(key);
    }

    /** Test hook: the actions asked for, in order. */
    public static synchronized List<String> getActions()
    {
        return new ArrayList<String>(sActions);
    }

    /** Test hook: whether the icon is shown. */
    public static synchronized boolean isIconShown()
    {
        return sIconShown;
    }

    /** Test hook: incrementActivity calls less decrementActivity calls. */
    public static synchronized int getActivityCount()
    {
        return sActivityCount;
    }

    public static synchronized void setProperty(String key, String value, Context context)
    {
        sProperties.put(key, value);
    }

    public static synchronized void init(Activity activity, final PSGNHandler handler)
    {
        sActivity = activity;
        String key = sProperties.get(PSGNConst.PROPERTY_SECRET_KEY);
        final boolean ok = key != null && key.length() > 0;
        post(new Runnable()
        {
            public void run()
            {
                HashMap<String, Object> result = new HashMap<String, Object>();
                if (ok)
                {
                    handler.onComplete(result);
                }
                else
                {
                    result.put("error", "no secret key");
                    handler.onFail(result);
                }
            }
        });
    }

    public static synchronized void setBilling(PSGNBillingInterface billing)
    {
        sBilling = billing;
    }

    public static void doAction(String action)
    {
        doAction(action, null);
    }

    public static synchronized void doAction(String action, HashMap<String, Object> values)
    {
        sActions.add(action);
        final PSGNBillingInterface billing = sBilling;
        if (PSGNConst.PSGN_SHOW_ICON.equals(action) || PSGNConst.PSGN_HIDE_ICON.equals(action))
        {
            sIconShown = PSGNConst.PSGN_SHOW_ICON.equals(action);
        }
        else if (PSGNConst.PSGN_PURCHASE.equals(action) && billing != null)
        {
            final Object itemId = values == null ? null : values.get(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID);
            post(new Runnable()
            {
                public void run()
                {
                    showPurchaseScreen(billing, itemId);
                }
            });
        }
        else if (PSGNConst.PSGN_RESTORE_PURCHASES.equals(action) && billing != null)
        {
            for (final String itemId : sPaid)
            {
                post(new Runnable()
                {
                    public void run()
                    {
                        billing.onRestore(itemValues(itemId));
                    }
                });
            }
        }
    }

    public static synchronized void incrementActivity(Activity activity)
    {
        sActivityCount++;
    }

    public static synchronized void decrementActivity(Activity activity)
    {
        sActivityCount--;
    }

    private static synchronized boolean isPaid(Object itemId)
    {
        return sPaid.contains(itemId);
    }

    private static void showPurchaseScreen(final PSGNBillingInterface billing, final Object itemId)
    {
        new AlertDialog.Builder(sActivity)
            .setTitle("Playphone")
            .setMessage("Buy " + itemId + "?")
            .setPositiveButton("Buy", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (isPaid(itemId))
                    {
                        billing.onSuccess(itemValues(itemId));
                    }
                    else
                    {
                        billing.onFail(itemValues(itemId));
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    billing.onCancel(itemValues(itemId));
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    billing.onCancel(itemValues(itemId));
                }
            })
            .show();
    }

    private static HashMap<String, Object> itemValues(Object itemId)
    {
        HashMap<String, Object> values = new HashMap<String, Object>();
        values.put(PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID, itemId);
        return values;
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
