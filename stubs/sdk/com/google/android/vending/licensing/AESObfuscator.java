/* Stand-in for the Google Play licensing library (com.google.android.vending.licensing):
 * the obfuscator that keys stored licence data to the app and device. Only what the project calls.
 * Not the vendor's code. */
package com.google.android.vending.licensing;

public class AESObfuscator {
    final byte[] salt;
    final String applicationId;
    final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt == null ? new byte[0] : salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
