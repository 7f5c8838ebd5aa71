/* Stand-in for the TStore in-app purchase library (com.feelingk.iap): an item-use query answer.
 * No caller reads its members. Not the vendor's code. */
package com.feelingk.iap.net;

public class ItemUse
{
}
