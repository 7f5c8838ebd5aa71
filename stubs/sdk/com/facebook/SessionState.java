/* Stand-in for the Facebook Android SDK (com.facebook): states of a sign-in session.
 * Not the vendor's code. */
package com.facebook;

public enum SessionState {
    /**
     * Lacks the SDK's CREATED_TOKEN_LOADED and CLOSED_LOGIN_FAILED.
     */
    CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED
}
