/* Stand-in for the Google Play licensing library (com.google.android.vending.licensing):
 * the policy that holds the expansion files the licence server names. The licence stand-in always
 * refuses, so no expansion file is ever known: count 0, null URLs and names, size -1.
 * Not the vendor's code. */
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy {
    private final List<String> urls = new ArrayList<String>();
    private final List<String> names = new ArrayList<String>();
    private final List<Long> sizes = new ArrayList<Long>();
    /** Reason of the last answer recorded by LicenseChecker (0 = none yet). */
    private int lastResponse;

    /**
     * Nothing is loaded or stored, unlike the library, which keeps the last answer in preferences.
     */
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    public void resetPolicy() {
        urls.clear();
        names.clear();
        sizes.clear();
        lastResponse = 0;
    }

    /** Called by LicenseChecker: a refusal names no expansion files. */
    void processRefusal(int reason) {
        resetPolicy();
        lastResponse = reason;
    }

    public int getLastResponse() {
        return lastResponse;
    }

    public int getExpansionURLCount() {
        return urls.size();
    }

    public String getExpansionURL(int index) {
        return index >= 0 && index < urls.size() ? urls.get(index) : null;
    }

    public String getExpansionFileName(int index) {
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    public long getExpansionFileSize(int index) {
        return index >= 0 && index < sizes.size() ? sizes.get(index) : -1;
    }
}
