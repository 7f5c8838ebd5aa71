/* Stand-in for the SponsorPay SDK's currency listener (com.sponsorpay.sdk.android.publisher.currency).
 * Not the vendor's code. */
package com.sponsorpay.sdk.android.publisher.currency;

public interface SPCurrencyServerListener {
    void onSPCurrencyServerError(CurrencyServerAbstractResponse response);

    void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response);
}
