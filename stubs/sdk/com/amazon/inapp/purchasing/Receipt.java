/* Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing): a receipt for a bought item. Not the vendor's code. */
package com.amazon.inapp.purchasing;

/**
 * Unlike the SDK's receipt, this one carries no purchase token.
 */
public final class Receipt
{
    private final String mSku;
    private final Item.ItemType mItemType;

    Receipt(String sku, Item.ItemType itemType)
    {
        mSku = sku;
        mItemType = itemType;
    }

    public String getSku()
    {
        return mSku;
    }

    public Item.ItemType getItemType()
    {
        return mItemType;
    }

    @Override
    public String toString()
    {
        return "Receipt(" + mSku + ", " + mItemType + ")";
    }
}
