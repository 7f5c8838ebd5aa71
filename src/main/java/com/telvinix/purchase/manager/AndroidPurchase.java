/*
 * Base class for store adapters: it holds the activity, callback and debug flag that subclasses
 * use, and forwards their result callbacks to PurchaseManager's static methods. The public init
 * stores the activity and callback first and then calls the subclass init with the parameters.
 */
package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.Utils;

import java.util.Map;

public abstract class AndroidPurchase
{
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void resume();

	public abstract void pause();

	public abstract void dispose();

	public abstract void unlock(Map<String, String> parameters);

	public abstract void purchaseCurrency(Map<String, String> parameters);

	public abstract boolean isPurchased(String id);

	public abstract void consume(String id);

	public void init(Activity activity, PostCallback postCallback, Map<String, String> parameters)
	{
		mActivity = activity;
		mPostCallback = postCallback;
		// The fields are set before this call because subclass init may use mActivity.
		init(parameters);
	}

	public void toggleDebugPurchase(boolean isDebug)
	{
		mIsDebug = isDebug;
	}

	protected abstract void init(Map<String, String> parameters);

	protected void register(String providerName)
	{
		PurchaseManager.addPurchaseInstance(providerName, this);
	}

	protected void onSuccessfull(String id)
	{
		PurchaseManager.onSuccessfull(id);
	}

	protected void onFail(String id, int errorCode)
	{
		PurchaseManager.onFail(id, errorCode);
	}

	protected void onAlreadyPurchased(String id)
	{
		PurchaseManager.onAlreadyPurchased(id);
	}
	
	protected String findParameter(Map<String, String> parameters, String key)
	{
		// The map value is tried first, then a string resource with the same name, and
		// IllegalStateException is thrown if both are null or empty; for example, a missing
		// public_key entry is read from the public_key string resource.
		String s = parameters.get(key);
		
		if (s == null || s.length() == 0)
		{
			s = Utils.getStringResource(mActivity, key);
		}
		
		if (s == null || s.length() == 0)
		{
			throw new IllegalStateException("Coudn't find proper purchase parameter. Parameter name: " + key);
		}
		
		return s;
	}

	protected Activity mActivity;
	protected PostCallback mPostCallback = null;

	protected static final int DEFAULT_ERROR_CODE = -1;
	protected static final int CANCEL_ERROR_CODE = -2;

	/**
	 * False until toggleDebugPurchase sets it.
	 */
	protected boolean mIsDebug;
}
