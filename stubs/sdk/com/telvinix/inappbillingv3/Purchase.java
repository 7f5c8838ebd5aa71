/* Stand-in for the Play in-app billing helper's purchase record (com.telvinix.inappbillingv3.Purchase):
 * the sku and an order id handed out by the in-memory store of IabHelper. Not the vendor's code. */
package com.telvinix.inappbillingv3;

public class Purchase
{
    private final String mSku;
    private final String mOrderId;

    public Purchase(String sku, String orderId)
    {
        mSku = sku;
        mOrderId = orderId;
    }

    public String getSku()
    {
        return mSku;
    }

    public String getOrderId()
    {
        return mOrderId;
    }

    @Override
    public String toString()
    {
        return "Purchase(sku " + mSku + ", order " + mOrderId + ")";
    }
}
