/*
 * Static front end over the in-app purchasing SDK. initManager must run first, because it stores
 * the activity and registers the shared observer that every other method uses. A purchase shows a
 * wait screen, then hands its request id to the observer so the asynchronous response can be
 * matched to its key. Queries and clears are passed straight to the observer.
 */
package com.telvinix.amazon.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.telvinix.WaitActivity;

public final class AmazonBilling {
	private static Activity activity = null;
	
	
	private static TelvinixPurchasingObserver purchasingObserver = null;
	private static final String PURCHASINGSTATES = "PurchasingStates";
	private static final String OFFSET = "offset";
	private AmazonBilling(){
		
	}
	 public static void initManager(Activity a) {
		 activity = a;
		purchasingObserver = new TelvinixPurchasingObserver(a);
		PurchasingManager.registerObserver(purchasingObserver);
	}
	
	public static void startPurchase(String key){
		 Intent intent = new Intent(activity, WaitActivity.class);
		 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 activity.startActivity(intent);
		
		// The returned request id is recorded with the key, so the observer can find the SKU when
		// a response carries no receipt.
		String requestID = PurchasingManager.initiatePurchaseRequest(key);
		purchasingObserver.storeRequestID(key, requestID);
	}
	
	public static void updatePurchase(){
		SharedPreferences savedPurchasingStates = activity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
		// Resumes from the offset the observer saved after its last successful updates page; with
		// nothing stored it starts from the beginning.
		Offset offset = Offset.fromString(savedPurchasingStates.getString(OFFSET, Offset.BEGINNING.toString()));

		PurchasingManager.initiatePurchaseUpdatesRequest(offset);
	}
	public static void clearPurchase(String key){
		purchasingObserver.clearPurchase(key);
	}
	public static boolean isPurchased(String key){
		return purchasingObserver.isPurchased(key);
	}
	public static int getPurchaseState(String key){
		return purchasingObserver.getPurchaseState(key);
	}
}
