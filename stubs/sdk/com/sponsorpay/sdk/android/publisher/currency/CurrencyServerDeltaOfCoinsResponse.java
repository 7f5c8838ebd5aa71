/* Stand-in for the SponsorPay SDK's coin delta response (com.sponsorpay.sdk.android.publisher.currency).
 * Not the vendor's code. */
package com.sponsorpay.sdk.android.publisher.currency;

public class CurrencyServerDeltaOfCoinsResponse extends CurrencyServerAbstractResponse {
    private final double mDelta;

    public CurrencyServerDeltaOfCoinsResponse(double delta) {
        super(null, null);
        mDelta = delta;
    }

    public double getDeltaOfCoins() {
        return mDelta;
    }
}
