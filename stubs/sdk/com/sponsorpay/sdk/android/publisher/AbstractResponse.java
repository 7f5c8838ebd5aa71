/* Stand-in for the SponsorPay SDK's server response base (com.sponsorpay.sdk.android.publisher).
 * Not the vendor's code. */
package com.sponsorpay.sdk.android.publisher;

public abstract class AbstractResponse {
    private final String mErrorCode;
    private final String mErrorMessage;

    protected AbstractResponse(String errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
