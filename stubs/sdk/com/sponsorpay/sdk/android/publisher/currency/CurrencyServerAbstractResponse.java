/* Stand-in for the SponsorPay SDK's currency server response (com.sponsorpay.sdk.android.publisher.currency).
 * Not the vendor's code. */
package com.sponsorpay.sdk.android.publisher.currency;

import com.sponsorpay.sdk.android.publisher.AbstractResponse;

public class CurrencyServerAbstractResponse extends AbstractResponse {
    public CurrencyServerAbstractResponse(String errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }
}
