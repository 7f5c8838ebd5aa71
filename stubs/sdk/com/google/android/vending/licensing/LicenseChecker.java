/* Stand-in for the Google Play licensing library (com.google.android.vending.licensing):
 * the client of the Play licence service. The service can't be reached here, so every check is
 * refused: checkAccess always answers dontAllow(NOT_LICENSED) (at once, on the calling thread) and
 * leaves the policy without expansion files. No key, setting or hook makes it allow.
 * Not the vendor's code. */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** Reason passed to dontAllow. */
    public static final int NOT_LICENSED = 0x0231;

    private static int sChecks;

    private final APKExpansionPolicy policy;

    /**
     * Key ignored; the library throws IllegalArgumentException for an undecodable key.
     */
    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        sChecks++;
        if (policy != null) {
            policy.processRefusal(NOT_LICENSED);
        }
        callback.dontAllow(NOT_LICENSED);
    }

    /** Test hook: number of licence checks asked for so far. */
    public static int getCheckCount() {
        return sChecks;
    }
}
