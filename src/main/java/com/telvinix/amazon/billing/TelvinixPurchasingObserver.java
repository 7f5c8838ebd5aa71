/*
 * Receives the purchasing SDK's asynchronous responses and keeps two kinds of state: a persisted
 * per-SKU boolean in the PurchasingStates preferences, and in-memory status codes held in static
 * maps shared by every instance. storeRequestID must run when a purchase starts, so responses that
 * carry only a request id can be mapped back to their SKU. AsyncTasks process the responses off
 * the main thread. The updates task also saves the paging offset that AmazonBilling reads, and it
 * requests further pages itself.
 */
package com.telvinix.amazon.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.telvinix.WaitActivity;

import java.util.HashMap;
import java.util.Map;

public class TelvinixPurchasingObserver extends BasePurchasingObserver{
	
    private Activity activity;
 	/**
 	 * Maps request id to SKU, the reverse of storeRequestID's parameter order; an entry is removed
 	 * once its request ends in success or entitlement.
 	 */
 	private static Map<String, String> requestIDs = new HashMap<String, String>();
 	/**
 	 * Status per SKU: 0 when a purchase starts, 1 after success or an existing entitlement, 2
 	 * after failure or an invalid SKU.
 	 */
 	private static Map<String, Integer> purchasingStates = new HashMap<String, Integer>();
 	private static final String PURCHASINGSTATES = "PurchasingStates";
 	private static final String OFFSET = "offset";
	public TelvinixPurchasingObserver(Activity a) {
		super(a);
		activity = a;
		
	}
	/**
	 * Reads the persisted flag, so the answer survives restarts; an SKU that was never written
	 * reads as false.
	 */
	public Boolean isPurchased(String key) {
		SharedPreferences savedPurchasingStates = activity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
		return savedPurchasingStates.getBoolean(key, false);
	}
	public int getPurchaseState(String key) {
		return purchasingStates.get(key);
	}
	/**
	 * Only the persisted flag is reset; the in-memory status code keeps its last value.
	 */
	public void clearPurchase(String key) {

		SharedPreferences savedPurchasingStates = activity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedPurchasingStates.edit();
		editor.putBoolean(key, false);
		editor.commit();
	}
	public void storeRequestID(String key,String requestID) {
		requestIDs.put(requestID, key);
		purchasingStates.remove(key);
		purchasingStates.put(key, 0);
	}


	@Override
	public void onSdkAvailable(boolean isTestMode) {
		
	}
	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		// The wait screen opened by startPurchase is closed before the response is processed in
		// the background.
		WaitActivity.close();
		 new PurchaseAsyncTask().execute(purchaseResponse);
		
	}

	private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {
		protected Boolean doInBackground(PurchaseResponse... params) {
			PurchaseResponse purchaseResponse = params[0];
			Boolean retval = true;
			SharedPreferences savedPurchasingStates = activity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = savedPurchasingStates.edit();
			
			switch (purchaseResponse.getPurchaseRequestStatus()) {
			// A successful response carries a receipt, so the SKU comes from the receipt rather
			// than from the request-id map.
			case SUCCESSFUL:
				Receipt receipt = purchaseResponse.getReceipt();
				String sku = receipt.getSku();
				editor.putBoolean(sku, true);
				editor.commit();
				
				purchasingStates.remove(sku);
				purchasingStates.put(sku, 1);

				printReceipt(receipt);
				requestIDs.remove(purchaseResponse.getRequestId());
				break;
			case FAILED:
				// Failures carry no receipt, so the SKU is found through the request id stored
				// when the purchase started.
				sku = requestIDs.get(purchaseResponse.getRequestId());
				purchasingStates.remove(sku);
				purchasingStates.put(sku, 2);
				retval = false;
				break;
			case INVALID_SKU:
				sku = requestIDs.get(purchaseResponse.getRequestId());
				purchasingStates.remove(sku);
				purchasingStates.put(sku, 2);
				retval = false;
				break;
			// Handled like success: the flag is persisted and the status set to 1, with the SKU
			// looked up by request id.
			case ALREADY_ENTITLED:
				sku = requestIDs.get(purchaseResponse.getRequestId());
				editor.putBoolean(sku, true);
				editor.commit();
				
				purchasingStates.remove(sku);
				purchasingStates.put(sku, 1);
				requestIDs.remove(purchaseResponse.getRequestId());
				break;
			default:
				retval = false;
				break;
			}

			return retval;
		}


	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
		
	}

	private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
		protected Boolean doInBackground(PurchaseUpdatesResponse... params) {
			PurchaseUpdatesResponse purchaseUpdatesResponse = params[0];
			SharedPreferences savedPurchasingStates = activity.getSharedPreferences(PURCHASINGSTATES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = savedPurchasingStates.edit();
		

			Boolean retval = true;
			// Revoked SKUs are cleared first, whatever the response status turns out to be.
			for (String sku : purchaseUpdatesResponse.getRevokedSkus()) {
				editor.putBoolean(sku, false);
				editor.commit();
			}
			
			switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
			case SUCCESSFUL:
				for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
					String sku = receipt.getSku();
					switch (receipt.getItemType()) {
					// Only entitlement receipts set the flag; receipts of other item types are
					// just passed to printReceipt.
					case ENTITLED:
						editor.putBoolean(sku, true);
						editor.commit();
						break;
					}
					printReceipt(receipt);
				}
				Offset newOffset = purchaseUpdatesResponse.getOffset();
				// The offset is saved for the next updatePurchase call. When more pages remain,
				// the next page is requested at once and arrives as another
				// onPurchaseUpdatesResponse.
				editor.putString(OFFSET, newOffset.toString());
				editor.commit();
				if (purchaseUpdatesResponse.isMore()) {
					PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
				}
				break;
			case FAILED:
				retval = false;
				break;
			default:
				retval = false;
				break;
			}
			
			return retval;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result){
				
			}
		}

	}

		private void printReceipt(Receipt receipt) {
	}

}
