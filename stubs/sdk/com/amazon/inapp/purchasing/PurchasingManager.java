/* Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing): the purchasing manager
 * and, behind it, an in-memory static store. Not the vendor's code.
 * Nothing is paid unless a test calls setPurchased(sku, true): a purchase request answers SUCCESSFUL for a
 * paid sku (ALREADY_ENTITLED once the store has handed out its receipt), FAILED for any other (INVALID_SKU
 * for an empty one). A purchase-updates request answers at most PAGE_SIZE receipts paid since the offset
 * (isMore tells of the rest), the revoked skus (paid, then unset by setPurchased(sku, false)) and the next
 * offset. Every answer goes to the registered observer on the main looper. */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PurchasingManager
{
    private static BasePurchasingObserver sObserver;
    private static int sRequestCount = 0;

    // Receipts in one purchase-updates answer
    private static final int PAGE_SIZE = 2;

    // The store: skus paid, in the order they were paid (the offsets count in it), and revoked
    private static final Set<String> sPaid = new HashSet<String>();
    private static final List<String> sPaidLog = new ArrayList<String>();
    private static final Set<String> sRevoked = new LinkedHashSet<String>();
    // Paid skus whose receipt the store has handed out (the user is entitled to them)
    private static final Set<String> sEntitled = new HashSet<String>();

    private PurchasingManager()
    {
    }

    /** Test hook: the user has paid for the sku (true), or the payment is taken back (false: revoked). */
    public static synchronized void setPurchased(String sku, boolean paid)
    {
        if (paid && sPaid.add(sku))
        {
            sPaidLog.add(sku);
            sRevoked.remove(sku);
        }
        else if (!paid && sPaid.remove(sku))
        {
            sRevoked.add(sku);
            sEntitled.remove(sku);
        }
    }

    /** Test hook: empty the store and forget the observer. */
    public static synchronized void reset()
    {
        sPaid.clear();
        sPaidLog.clear();
        sRevoked.clear();
        sEntitled.clear();
        sObserver = null;
    }

    public static synchronized void registerObserver(BasePurchasingObserver observer)
    {
        sObserver = observer;
        deliver(new Runnable()
        {
            public void run()
            {
                observer().onSdkAvailable(true); // a stand-in store is never the live one
            }
        });
    }

    public static synchronized String initiatePurchaseRequest(final String sku)
    {
        final String requestId = nextRequestId();
        final PurchaseResponse response;
        if (sku == null || sku.length() == 0)
        {
            response = new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.INVALID_SKU, null);
        }
        else if (sPaid.contains(sku) && !sEntitled.add(sku))
        {
            response = new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null);
        }
        else if (sPaid.contains(sku))
        {
            response = new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
                    new Receipt(sku, Item.ItemType.ENTITLED));
        }
        else
        {
            response = new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        }
        deliver(new Runnable()
        {
            public void run()
            {
                observer().onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    public static synchronized String initiatePurchaseUpdatesRequest(Offset offset)
    {
        Set<Receipt> receipts = new LinkedHashSet<Receipt>();
        int from = offset == null ? 0 : Math.min(offset.getPosition(), sPaidLog.size());
        int to = Math.min(from + PAGE_SIZE, sPaidLog.size());
        for (String sku : sPaidLog.subList(from, to))
        {
            if (sPaid.contains(sku))
            {
                receipts.add(new Receipt(sku, Item.ItemType.ENTITLED));
                sEntitled.add(sku);
            }
        }
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(nextRequestId(),
                PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts,
                new LinkedHashSet<String>(sRevoked), new Offset(to), to < sPaidLog.size());
        deliver(new Runnable()
        {
            public void run()
            {
                observer().onPurchaseUpdatesResponse(response);
            }
        });
        return response.getRequestId();
    }

    private static String nextRequestId()
    {
        return "request." + (++sRequestCount);
    }

    private static synchronized BasePurchasingObserver observer()
    {
        return sObserver;
    }

    // Hands the answer to the observer registered at delivery time, if there is one
    private static void deliver(final Runnable call)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                if (observer() != null)
                {
                    call.run();
                }
            }
        });
    }
}
