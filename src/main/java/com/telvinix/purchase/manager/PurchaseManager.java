/*
 * Static facade that routes purchase calls to one active store adapter and passes results to
 * native code. The static block registers each adapter's singleton under a provider name when the
 * class loads, and init then picks the adapter by that name and initializes it. Each call does
 * nothing while no adapter is selected, and isPurchased then returns false. Adapters report back
 * through onSuccessfull, onFail and onAlreadyPurchased, which call the native methods.
 */
package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.purchase.amazon.AmazonPurchase;
import com.telvinix.purchase.googlev3.GoogleV3Purchase;
import com.telvinix.purchase.playphone.PlayphonePurchase;
import com.telvinix.purchase.tstore.TStorePurchase;

import java.util.HashMap;
import java.util.Map;

public final class PurchaseManager
{
	private static Activity sActivity;
	private static PostCallback sPostCallback;
	private static AndroidPurchase sPurchase;
	private static Map<String, AndroidPurchase> sPurchaseMap = new HashMap<String, AndroidPurchase>();

	// Register new components here
	static
	{
		// Registration runs once, at class load, so init can look up any of these names.
		TStorePurchase.instance.register("TStore");
		AmazonPurchase.instance.register("Amazon");
		GoogleV3Purchase.instance.register("GooglePlay");
		PlayphonePurchase.instance.register("Playphone");
	}

	private PurchaseManager()
	{

	}

	public static void init(Activity activity, PostCallback postCallback, String provider, Map<String, String> parameters)
	{
		sActivity = activity;
		sPostCallback = postCallback;

		// An unknown provider name leaves sPurchase null, so later calls do nothing.
		sPurchase = sPurchaseMap.get(provider);

		if (null != sPurchase)
		{
			sPurchase.init(sActivity, sPostCallback, parameters);
		}
	}

	public static void resume()
	{
		if (null != sPurchase)
		{
			sPurchase.resume();
		}
	}

	public static void pause()
	{
		if (null != sPurchase)
		{
			sPurchase.pause();
		}
	}

	public static void dispose()
	{
		if (null != sPurchase)
		{
			sPurchase.dispose();
		}
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (null != sPurchase)
		{
			sPurchase.handleActivityResult(requestCode, resultCode, data);
		}
	}

	// Callbacks into the native layer
	private static native void OnSuccessfull(final String id);

	/**
	 * Declared native, so the implementation is bound through JNI; the public on* methods below
	 * only forward to these.
	 */
	private static native void OnFail(final String id, final int errorCode);

	private static native void OnAlreadyPurchased(final String id);

	public static void addPurchaseInstance(String provider, AndroidPurchase instance)
	{
		// A later registration under the same name replaces the earlier one.
		sPurchaseMap.put(provider, instance);
	}

	public static void onSuccessfull(String id)
	{
		OnSuccessfull(id);
	}

	public static void onFail(String id, int errorCode)
	{
		OnFail(id, errorCode);
	}

	public static void onAlreadyPurchased(String id)
	{
		OnAlreadyPurchased(id);
	}

	public static void unlock(Map<String, String> parameters)
	{
		if (null != sPurchase)
		{
			sPurchase.unlock(parameters);
		}
	}

	public static void purchaseCurrency(Map<String, String> parameters)
	{
		if (null != sPurchase)
		{
			sPurchase.purchaseCurrency(parameters);
		}
	}

	public static boolean isPurchased(String id)
	{
		boolean res = false;

		if (null != sPurchase)
		{
			res = sPurchase.isPurchased(id);
		}

		return res;
	}

	public static void consume(String id)
	{
		if (null != sPurchase)
		{
			sPurchase.consume(id);
		}
	}

	public static void toggleDebugPurchase(boolean isDebug)
	{
		// Applies only to the current adapter, so it has an effect only after init; the flag is
		// not kept for a later init.
		if (null != sPurchase)
		{
			sPurchase.toggleDebugPurchase(isDebug);
		}
	}
}
