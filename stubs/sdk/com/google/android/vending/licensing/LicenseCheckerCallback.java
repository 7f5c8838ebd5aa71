/* Stand-in for the Google Play licensing library (com.google.android.vending.licensing):
 * the result callback of a licence check. Not the vendor's code. */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
