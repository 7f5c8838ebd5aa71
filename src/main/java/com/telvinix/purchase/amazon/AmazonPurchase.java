package com.telvinix.purchase.amazon;

import android.content.Intent;

import com.telvinix.amazon.billing.AmazonBilling;
import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.Map;

/**
 * Purchase backend for the Amazon store; the work is done by AmazonBilling and its purchasing observer,
 * which keep the purchased items in shared preferences. The outcome of a purchase is read from
 * AmazonBilling's purchase state and handed on to the engine.
 */
public final class AmazonPurchase extends AndroidPurchase
{
	private static final String TAG = "TelvinixAmazonPurchase";

	private static final String PARAMETER_PURCHASE_ID = "purchaseId";

	private static final long STATE_CHECK_MS = 100;

	public static final AmazonPurchase instance = new AmazonPurchase();

	/**
	 * Every entry point checks this, so calls before init do nothing and isPurchased answers
	 * false.
	 */
	private static boolean sInited = false;

	private AmazonPurchase()
	{

	}

	@Override
	protected void init(Map<String, String> parameters)
	{
		AmazonBilling.initManager(mActivity);
		sInited = true;

		// The first resume comes before init, so restore the purchases now
		AmazonBilling.updatePurchase();
	}

	@Override
	public void unlock(Map<String, String> parameters)
	{
		// The request is dropped without any onFail reaching the engine.
		if (parameters == null || !sInited)
		{
			Log.w(TAG, "can't start purchase");
			return;
		}

		final String purchaseId = parameters.get(PARAMETER_PURCHASE_ID);

		// AmazonBilling starts the wait screen, so it runs on the main thread
		mPostCallback.postToMainThread(new Runnable()
		{
			public void run()
			{
				Log.d(TAG, "Start purchase: " + purchaseId);
				AmazonBilling.startPurchase(purchaseId);
				// Polling starts once startPurchase has returned.
				reportResult(purchaseId);
			}
		});
	}

	// The observer keeps the outcome as the purchase state (0 waiting, 1 purchased, 2 failed): hand it on
	private void reportResult(final String purchaseId)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				int state;
				// There is no time limit: the thread polls every 100 ms until the state leaves 0
				// or the thread is interrupted.
				while ((state = AmazonBilling.getPurchaseState(purchaseId)) == 0)
				{
					try
					{
						Thread.sleep(STATE_CHECK_MS);
					}
					catch (InterruptedException e)
					{
						// An interrupt ends the thread and reports nothing.
						return;
					}
				}
				if (state == 1)
				{
					onSuccessfull(purchaseId);
				}
				else
				{
					// Any state other than 1 counts as a failure, not only 2.
					onFail(purchaseId, DEFAULT_ERROR_CODE);
				}
			}
		}).start();
	}

	@Override
	public void purchaseCurrency(Map<String, String> parameters)
	{
		// Currency goes through the same purchase path and reporting.
		unlock(parameters);
	}

	@Override
	public boolean isPurchased(String id)
	{
		return sInited && AmazonBilling.isPurchased(id);
	}

	@Override
	public void consume(String id)
	{
		if (sInited)
		{
			AmazonBilling.clearPurchase(id);
		}
	}

	@Override
	public void resume()
	{
		if (sInited)
		{
			// Each resume refreshes the stored purchases once init has run.
			AmazonBilling.updatePurchase();
		}
	}

	@Override
	public void pause()
	{

	}

	@Override
	public void dispose()
	{

	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{

	}
}
