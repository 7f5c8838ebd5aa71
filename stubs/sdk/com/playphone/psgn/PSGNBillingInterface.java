/* Stand-in for the Playphone PSGN SDK (com.playphone.psgn): the billing callbacks; each map holds the
 * item id under PSGNConst.HASH_VALUES_PURCHASE_PSGN_ITEM_ID. Not the vendor's code. */
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNBillingInterface
{
    void onSuccess(HashMap<String, Object> data);

    void onFail(HashMap<String, Object> data);

    void onCancel(HashMap<String, Object> data);

    void onRestore(HashMap<String, Object> data);
}
