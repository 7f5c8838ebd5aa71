/*
 * Receives the caller's id when a ShareToFacebook post request completes.
 */
package com.telvinix.facebook;

public interface FacebookCallback {

    void onMessageShared(int code);
}
