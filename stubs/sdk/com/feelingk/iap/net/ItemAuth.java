/* Stand-in for the TStore in-app purchase library (com.feelingk.iap): an item of a whole query.
 * No caller reads its members. Not the vendor's code. */
package com.feelingk.iap.net;

public class ItemAuth
{
}
