/*
 * Adapts an in-app billing helper to the AndroidPurchase interface and keeps each sku's purchase
 * state in private shared preferences. init starts setup asynchronously, then queries the
 * inventory, caching each Purchase and marking owned skus PURCHASED. A purchase marks its sku
 * PENDING and launches the billing flow, and the finish listener records PURCHASED or resets the
 * sku to AVAILABLE before reporting to PurchaseManager. Consumption needs a cached Purchase and a
 * PURCHASED state, and on success resets the sku to AVAILABLE. In debug mode every sku is swapped
 * for the test sku, and a queue keeps the real ids so reports name them in request order.
 */
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvinix.diag.Log;
import com.telvinix.inappbillingv3.IabHelper;
import com.telvinix.inappbillingv3.IabResult;
import com.telvinix.inappbillingv3.Inventory;
import com.telvinix.inappbillingv3.Purchase;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class GoogleV3Purchase extends AndroidPurchase
{
	private static final String TAG = "StargazeBillingV3Wrapper";

	private static final String PARAMETER_PUBLIC_KEY = "public_key";

	/**
	 * Request code passed to launchPurchaseFlow when the purchase activity is started.
	 */
	static final int RC_REQUEST = 12379;

	/**
	 * Single shared object; the constructor is private, and PurchaseManager registers this
	 * instance under a provider name.
	 */
	public static final GoogleV3Purchase instance = new GoogleV3Purchase();

	private static final String TEST_SKU = "android.test.purchased";

	private static String sPublicKey;
	private static IabHelper sHelper;

	/**
	 * Purchase objects by sku, filled from the last inventory query and from successful purchases;
	 * consume only acts on skus found here.
	 */
	private static Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();
	/**
	 * Real ids of debug purchases, oldest first; each success or failure report polls one, and
	 * poll yields null when the queue is empty.
	 */
	private static LinkedList<String> sSkus = new LinkedList<String>();

	private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, "Query inventory finished.");

			if (!result.isFailure())
			{
				Log.d(TAG, "Query inventory was successful.");

				// The cache is replaced rather than merged, so purchases missing from the new
				// inventory are dropped.
				sPurchases.clear();
				sPurchases.putAll(inventory.mPurchaseMap);

				Set<String> set = inventory.mSkuMap.keySet();

				// Only skus that also have an owned purchase are reported, each one being marked
				// PURCHASED and passed to onSuccessfull.
				for (String sku : set)
				{
					if (inventory.hasPurchase(sku))
					{
						instance.purchaseSuccessfull(sku);
					}
				}

				Log.d(TAG, "Initial inventory query finished.");
			}
			else
			{
				Log.e(TAG, "Failed to query inventory: " + result);
			}
		}
	};

	private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure())
			{
				Log.e(TAG, "Error purchasing: " + result);

				// Resets the stored state to AVAILABLE and reports the failure with
				// DEFAULT_ERROR_CODE.
				instance.purchaseFailed("");
				return;
			}
			else if (result.isSuccess())
			{
				Log.d(TAG, "Purchase successful.");

				String sku = purchase.getSku();
				// Caching the Purchase is what lets a later consume find it.
				sPurchases.put(sku, purchase);
				instance.purchaseSuccessfull(sku);
			}
		}
	};

	private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{			
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
						
			if (result.isSuccess())
			{
				// After a successful consume, isPurchased returns false for this sku; if
				// consumption fails, the PURCHASED state stays.
				instance.changePurchaseState(purchase.getSku(), PurchaseStates.AVAILABLE.ordinal());
			}			
			
			Log.d(TAG, "End consumption flow.");
		}
	};

	@Override
	public void unlock(Map<String, String> parameters)
	{
		if (parameters != null)
		{
			// Only the purchaseId entry is used; a null map is ignored.
			startPurchase(parameters.get("purchaseId"));
		}
	}

	@Override
	public void purchaseCurrency(Map<String, String> parameters)
	{
		unlock(parameters);
	}

	@Override
	public boolean isPurchased(String id)
	{
		// In debug mode the test sku's state is read, whatever id is asked for.
		if (mIsDebug)
		{
			id = TEST_SKU;
		}

		return PurchaseStates.PURCHASED.ordinal() == readPurchaseState(id);
	}

	@Override
	public void consume(String id)
	{
		if (mIsDebug)
		{
			id = TEST_SKU;
		}

		Purchase purchase = sPurchases.get(id);
		// Both a cached Purchase and a stored PURCHASED state (ordinal 2) are required; otherwise
		// no consume request is sent.
		if (null != purchase && PurchaseStates.PURCHASED.ordinal() == readPurchaseState(id))
		{
			sHelper.consumeAsync(purchase, sConsumeFinishedListener);
		}
	}

	@Override
	public void init(Map<String, String> parameters)
	{
		if (parameters != null)
		{
			// mActivity must already be set by AndroidPurchase.init; findParameter throws
			// IllegalStateException when the public key is in neither the map nor the string
			// resources.
			init(mActivity, findParameter(parameters, PARAMETER_PUBLIC_KEY));
		}
	}

	@Override
	public void resume()
	{

	}

	@Override
	public void pause()
	{

	}

	@Override
	public void dispose()
	{
		if (sHelper != null)
		{
			sHelper.dispose();
		}
		// After dispose, init must run again before purchases, consumption or activity results can
		// reach a helper.
		sHelper = null;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		sHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Public overrides that only delegate to the protected base methods.
	 */
	@Override
	public void onSuccessfull(String id)
	{
		super.onSuccessfull(id);
	}

	@Override
	public void onAlreadyPurchased(String id)
	{
		super.onAlreadyPurchased(id);
	}

	@Override
	public void onFail(String id, int errorCode)
	{
		super.onFail(id, errorCode);
	}

	private GoogleV3Purchase()
	{

	}

	private void init(Activity activity, String publicKey)
	{
		mActivity = activity;
		sPublicKey = publicKey;

		sHelper = new IabHelper(mActivity, sPublicKey);

		sHelper.enableDebugLogging(true);

		sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess())
				{
					Log.e(TAG, "Problem setting up in-app billing: " + result);
				}
				else
				{
					Log.d(TAG, "Setup successful. Querying inventory.");

					// Inventory is queried only after setup succeeds; on failure nothing is cached
					// or marked.
					sHelper.queryInventoryAsync(sGotInventoryListener);
				}
			}
		});
	}

	private void startPurchase(String id)
	{
		String usedId = id;

		if (mIsDebug)
		{
			usedId = TEST_SKU;
		}

		// The sku is marked PENDING before the flow starts, and the purchase listener later sets
		// it to PURCHASED or AVAILABLE.
		changePurchaseState(usedId, PurchaseStates.PENDING.ordinal());

		// In debug mode the real sku is remembered to be reported back later
		if (mIsDebug)
		{
			sSkus.addLast(id);
		}

		// Example in debug mode: startPurchase("gold") stores PENDING under the test sku, queues
		// "gold" and launches the flow for the test sku; on success the test sku becomes PURCHASED
		// and onSuccessfull("gold") is reported.
		sHelper.launchPurchaseFlow(mActivity, usedId, RC_REQUEST, sPurchaseFinishedListener);
	}

	private void changePurchaseState(String id, int state)
	{
		SharedPreferences settings = mActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt(id, state);
		// commit writes synchronously, so a readPurchaseState right after this sees the new value.
		editor.commit();
	}

	private int readPurchaseState(String id)
	{
		SharedPreferences settings = mActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);

		// A sku that was never stored reads as AVAILABLE (ordinal 0).
		return settings.getInt(id, PurchaseStates.AVAILABLE.ordinal());
	}

	private void purchaseSuccessfull(String id)
	{
		if (mIsDebug)
		{
			id = TEST_SKU;
		}
		changePurchaseState(id, PurchaseStates.PURCHASED.ordinal());

		if (mIsDebug)
		{
			// Reports the oldest queued real id instead of the test sku.
			String sku = sSkus.poll();
			instance.onSuccessfull(sku);
		}
		else
		{
			instance.onSuccessfull(id);
		}
	}

	private void purchaseFailed(String id)
	{
		if (mIsDebug)
		{
			id = TEST_SKU;
		}
		changePurchaseState(id, PurchaseStates.AVAILABLE.ordinal());

		if (mIsDebug)
		{
			String sku = sSkus.poll();
			instance.onFail(sku, AndroidPurchase.DEFAULT_ERROR_CODE);
		}
		else
		{
			instance.onFail(id, AndroidPurchase.DEFAULT_ERROR_CODE);
		}
	}

	/**
	 * Preferences file name; its keys are skus and its values are PurchaseStates ordinals.
	 */
	private static final String PURCHASING_STATES = "PurchasingStates";

	// For storing current purchasing states
	private enum PurchaseStates
	{
		/**
		 * The ordinals are what gets stored, so reordering these constants changes how saved
		 * states are read.
		 */
		AVAILABLE, PENDING, PURCHASED
	}
}
