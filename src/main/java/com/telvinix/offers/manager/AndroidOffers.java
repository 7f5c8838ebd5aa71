package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.Utils;

import java.util.Map;

/**
 * Base android class for various offers implementations
 *
 */
abstract public class AndroidOffers {

	/**
	 * Stores the main activity and callback, then performs provider initialization
	 * 
	 * @param activity Instance of main android activity
	 * @param postCallback Instance of callback
	 * @param params Map with parameters
	 */
	public void init(Activity activity, PostCallback postCallback, Map<String, String> params) {
		// The fields are set before the provider hook runs, so findParameter() and the provider's
		// init(params) can already use mActivity and mPostCallback.
		mActivity = activity;
    	mPostCallback = postCallback;
    	init(params);
	}

	/**
	 * Called by OffersManager.resume()
	 */
	public abstract void resume();

	/**
	 * Called by OffersManager.dispose()
	 */
	public abstract void dispose();

	/**
	 * Called by OffersManager.handleActivityResult()
	 * 
	 * @param requestCode Request code
	 * @param resultCode Code of result
	 * @param data Intent with result
	 */
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * Determines whether offers are available
	 * @param params Map with parameters
	 * @return true if offers are available
	 */
	public abstract boolean isAvailable(Map<String, String> params);
	
	/**
	 * Open offers catalog
	 * @param params Map with parameters
	 */
	public abstract void openCatalog(Map<String, String> params);

	/**
	 * Called by init() method to perform post-creation initialization.
	 * @param params Map with parameters
	 */
	protected abstract void init(Map<String, String> params);

	/**
	 * Register AndroidOffers instance in Offer manager
	 * @param providerName Unique name of AndroidOffers provider. 
	 */
	protected void register(String providerName) {
    	// A later registration under the same name replaces the earlier instance in the manager's
    	// map.
    	OffersManager.addOffersInstance(providerName, this);
    }

    /**
     * Reports a completed offer on the game thread rather than the caller's thread, so
     * OffersManager.offerInstalled and the native callback it invokes always run there.
     */
    protected void offerInstalled(final String id, final double count) {
    	mPostCallback.postToGameThread(new Runnable() {
			
			@Override
			public void run() {
				OffersManager.offerInstalled(id, count);
			}
		});
    }
    
    /**
     * Looks in params first and falls back to the string resource of the same name; an empty value
     * counts as missing. Throws IllegalStateException when neither source has a non-empty value,
     * so a provider's init fails instead of starting with a blank setting.
     */
    protected String findParameter(Map<String, String> params, String parameterName) {
    	String res = params.get(parameterName);
    	if (res == null || res.length() == 0) {
    		res = Utils.getStringResource(mActivity, parameterName);
    	}
    	if (res == null || res.length() == 0) {
    		throw new IllegalStateException("Coudn't find proper offer parameter. Parameter name: " + parameterName);
    	}
    	return res;
    }
    
    /**
     * Pointer to main application activity */
    protected Activity mActivity;
    
    /**
     * Pointer to callback implementation */
    protected PostCallback mPostCallback;
}
