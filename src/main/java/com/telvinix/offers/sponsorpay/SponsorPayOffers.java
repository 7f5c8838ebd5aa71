/*
 * Runs the SponsorPay offer provider: init reads the app id and security token from the params or
 * string resources, starts the SDK and launches one background task that polls every item recorded
 * by openCatalog. Currency items are polled for coin deltas and the others for unlock status; each
 * hit goes through offerInstalled, which posts OffersManager.offerInstalled to the game thread.
 * Currency items are saved to shared preferences on dispose and reloaded on init. init must run
 * first, since later calls read mActivity and the stored credentials.
 */
package com.telvinix.offers.sponsorpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.sponsorpay.sdk.android.SponsorPay;
import com.sponsorpay.sdk.android.publisher.AbstractResponse;
import com.sponsorpay.sdk.android.publisher.SponsorPayPublisher;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerAbstractResponse;
import com.sponsorpay.sdk.android.publisher.currency.CurrencyServerDeltaOfCoinsResponse;
import com.sponsorpay.sdk.android.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.sdk.android.publisher.unlock.SPUnlockResponseListener;
import com.sponsorpay.sdk.android.publisher.unlock.UnlockedItemsResponse;
import com.telvinix.diag.Log;
import com.telvinix.offers.manager.AndroidOffers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SponsorPayOffers extends AndroidOffers {
    /**
     * Set only after an offer wall activity has started and cleared when result code 0xFF comes
     * back, so a second wall can't open on top of the first.
     */
    private static final AtomicBoolean sIsOfferWallOpen = new AtomicBoolean(false);
    private static final String PREFERENCES = "sponsor_pay_preferences";
    private static final String PREFERENCES_USER_ID = "user_id";
    private static final String PROPERTY_SECURITY_TOKEN = "sponsor_pay_security_token";
    private static final String PROPERTY_APP_ID = "sponsor_pay_app_id";
    private static final int INTENTS_REQUST_CODE = 0xFF;
    private static int sResumeCount = 0;
    private static final String TAG = "TelvinixSponsorPayWrapper";
    private static String sSecurityToken;
    private static String sAppId;
    private static boolean sCurrencyOfferWallOpen = false;
    private static final String CURRENCY_TO_REQUEST = "currency_list";
    private static CheckAsyncTask sAsyncTask;
    /**
     * Read by the polling thread while openCatalog and restoreCurrencies write to it, hence a
     * concurrent map; keys are item ids.
     */
    private static Map <String, OffersItem> sItemsList = new ConcurrentHashMap<String, OffersItem>();
    /**
     * Milliseconds between polling rounds: 3000 after a catalog opens, back to 10000 once an
     * install is reported.
     */
    private static int sCheckInterval = 10000;
    
    /**
     * Built when the class loads; the OffersManager static block registers it as "SponsorPay".
     */
    public static SponsorPayOffers instance = new SponsorPayOffers();


    /**
     * Only builds the polling task; init or openCatalog starts it.
     */
    private SponsorPayOffers() {
    	sAsyncTask = new CheckAsyncTask();
    }
    
    
	@Override
	public void init(Map<String, String> params) {
        // findParameter throws IllegalStateException when neither the params nor a string resource
        // give a value, so init stops before the SDK is started.
        sSecurityToken = findParameter(params, PROPERTY_SECURITY_TOKEN);

        sAppId = findParameter(params, PROPERTY_APP_ID);
    	
        SponsorPay.start(sAppId, getUserID(), sSecurityToken, mActivity.getApplicationContext());

        // Restores first, so unlocks and currencies saved last session are picked up by the first
        // polling round.
        restoreTransactions();
        restoreCurrencies();
        
        if (sAsyncTask.getStatus() != AsyncTask.Status.RUNNING){
        	sAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}


	@Override
	public void openCatalog (Map<String, String> params) {
		// Only the exact, case-sensitive text "true" counts; "True" or a missing key selects the
		// unlock wall.
		boolean isCurrency = ((params.get("isCurrency") != null) && (params.get("isCurrency").compareTo("true") == 0));
		
		String itemId = params.get("itemId");
		String itemName = params.get("itemName");
		if (isCurrency) {
			// For a currency wall the item id and name stand in for the app id and security token
			// when starting the SDK.
			SponsorPay.start(itemId, getUserID(), itemName, mActivity.getApplicationContext());
			openCurrencyOfferWall(itemId, itemName);
		} else {
			SponsorPay.start(sAppId, getUserID(), sSecurityToken, mActivity.getApplicationContext());
			openOfferWall(itemId, itemName);
		}
		// A repeated item id replaces the earlier entry; ConcurrentHashMap rejects null keys, so a
		// missing itemId throws here.
		sItemsList.put(itemId, new OffersItem(itemId, itemName, isCurrency));
		
		// Poll faster while a wall is open so a completed offer is noticed sooner.
		sCheckInterval = 3000;
		if (sAsyncTask.getStatus() != AsyncTask.Status.RUNNING){
			sAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    }
	}

	
	@Override
	protected void offerInstalled(String id, double count) {
		sCheckInterval = 10000;
		// The base class posts the report to the game thread, so callers on the polling thread
		// never touch game code directly.
		super.offerInstalled(id, count);
	}


	@Override
	public boolean isAvailable(Map<String, String> params) {
		// Reports offers as available whatever the params hold.
		return true;
	}

	
	@Override
	public void resume() {
   	}


	@Override
	public void dispose() {
		saveCurrenciesToRestore();
	}


	/**
	 * Writes only currency items, as a flat list of id and name pairs; items (a, Gold) and (b,
	 * Gems) become "a,Gold,b,Gems".
	 */
	private void saveCurrenciesToRestore() {
		SharedPreferences prefs = mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor edit = prefs.edit();	    
	    String currencies = "";
	    OffersItem item;
	    for (Map.Entry<String, OffersItem> entry : sItemsList.entrySet()) {
	    	item = entry.getValue();
	    	if (item.mIsCurrency){	    	
		    	if (currencies.length() > 0){
		    		currencies += ",";
		    	}
		    	currencies += item.mItemId + "," + item.mItemName;
	    	}
	    }
	    edit.putString(CURRENCY_TO_REQUEST, currencies);
	    edit.commit();	    
	    Log.d(TAG, "Currencies has been saved: " + currencies);
	}
	
	
	private void restoreCurrencies() {
		SharedPreferences prefs = mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);		
		// An empty or missing value splits to one empty string, an odd count, so nothing is
		// restored; "a,Gold" gives one pair.
		String[] currList = prefs.getString(CURRENCY_TO_REQUEST, "").split(",");
		if (currList.length % 2 == 0){
			for (int i = 0; i < currList.length; i+=2) {
				sItemsList.put(currList[i], new OffersItem(currList[i], currList[i + 1], true));
			}
		}		
	}
	
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // 0xFF (255) is the request code both walls are started with, so any result for it means a
        // wall closed.
        if(requestCode == INTENTS_REQUST_CODE) {
        	onOfferWallClosed();
        }
	}
	
	
	/**
	 * The listener reports every unlocked item in the response, so a null item id still finds
	 * unlocks from earlier sessions.
	 */
	private void restoreTransactions() {
		checkOfferInstall(null, getUserID());
	}

	
	/**
	 * Restarts the SDK with the item id and name as credentials, then asks for the coin delta; the
	 * delta is reported as received, even when zero.
	 */
	private void requestCurrency(final String id, final String name){
		SPCurrencyServerListener requestListener = new SPCurrencyServerListener() {
			@Override
			public void onSPCurrencyServerError(CurrencyServerAbstractResponse response) {
				Log.e(TAG, "Error has occured. Code: "
						+ " " + response.getErrorCode() + ". Message: "
						+ response.getErrorMessage());
				
				
			}
			
			@Override
			public void onSPCurrencyDeltaReceived(CurrencyServerDeltaOfCoinsResponse response) {
		 		double coins = response.getDeltaOfCoins();
		 		Log.v(TAG, "Add "+ coins + " to balance. Id: " + id + ". Name: " + name);	 		
		 		offerInstalled(id, coins);
			}
			
		};
		// RuntimeExceptions are logged and swallowed so one failing currency doesn't end the
		// polling loop.
		try{
			Log.i(TAG, "Request. Id: " + id + ". Name: " + name);	
			SponsorPay.start(id, getUserID(), name, mActivity.getApplicationContext());
			SponsorPayPublisher.requestNewCoins(mActivity.getApplicationContext(), requestListener);				
		}catch (RuntimeException err){	
			Log.e(TAG, "Request failed. Id: " + id, err);
		}
	}
	

	private static void onOfferWallClosed(){
        Log.d(TAG, "Offerwall closed!");
        sIsOfferWallOpen.set(false);	
	}
	

    /**
     * Does nothing when init hasn't set mActivity or a wall is already open; the open flag is set
     * only after startActivityForResult succeeds.
     */
    private void openOfferWall(String itemId, String itemName) 
    {
        if (mActivity == null)
        {
            Log.w(TAG, "openOfferWall(): SponsorPay does not started");
            return;
        }

        if (SponsorPayOffers.isOfferWallOpen()) {
            Log.w(TAG, "OfferWall already open");
            return;
        }
        
        try {
            Intent offerWallIntent = SponsorPayPublisher.getIntentForUnlockOfferWallActivity(mActivity.getApplicationContext(), itemId, itemName);
            mActivity.startActivityForResult(offerWallIntent, INTENTS_REQUST_CODE);
            sIsOfferWallOpen.set(true);
            sCurrencyOfferWallOpen = false;
        } catch (Throwable e) {
            Log.e(TAG, "openOfferWall(): can't get intent: " + e.getMessage());
        }
    }
	
	
	private static boolean isOfferWallOpen() {
		return sIsOfferWallOpen.get();
	}

	
	/**
	 * Unlock status is queried under the init credentials, since requestCurrency may have
	 * restarted the SDK with a currency item's id and name.
	 */
	private void checkOfferInstall(String itemId) 
    {
        if (mActivity == null)
        {
            Log.w(TAG, "openOfferWall(): SponsorPay does not started");
            return;
        }

		// Currency requests restart the SDK with their own credentials: unlocks are asked for
		// under the app id and token given at init.
		SponsorPay.start(sAppId, getUserID(), sSecurityToken, mActivity.getApplicationContext());
		checkOfferInstall(itemId, getUserID());
	}	
	
	
	/**
	 * Opens the currency variant of the wall under the same request code and open flag as the
	 * unlock wall.
	 */
	private void openCurrencyOfferWall(String appId, String securityToken) {
        if (mActivity == null)
        {
            Log.w(TAG, "openOfferWall(): SponsorPay does not started");
            return;
        }

        if (SponsorPayOffers.isOfferWallOpen()) {
            Log.w(TAG, "OfferWall already open");
            return;
        }
	            
        try {
        	Intent offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity(mActivity.getApplicationContext(), true);
            mActivity.startActivityForResult(offerWallIntent, INTENTS_REQUST_CODE);
            sIsOfferWallOpen.set(true);
            sCurrencyOfferWallOpen = true;
        } catch (Throwable e) {
            Log.e(TAG, "openOfferWall(): can't get intent: " + e.getMessage());
        }
	}
	

    private void checkOfferInstall(String itemId, String userId)
    {
        // The answer arrives later through OfferInstallChecker, not as a return value.
        SponsorPayPublisher.requestUnlockItemsStatus(mActivity.getApplicationContext(), new OfferInstallChecker(itemId));
    }
    
    /**
     * Creates a random UUID on first use and stores it, so every SDK start in this and later
     * sessions uses the same user id.
     */
    private String getUserID() {
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFERENCES, 
                Context.MODE_PRIVATE);
        String user_id = prefs.getString(PREFERENCES_USER_ID, "");
        if(user_id == null || user_id.length() == 0) {
            user_id = UUID.randomUUID().toString();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(PREFERENCES_USER_ID, user_id);
            edit.commit();
            Log.d(TAG, "New guid is: " + user_id);
        }
        return user_id;
    }

    private void onResume(Activity activity)
    {
        if(mActivity != null) {
            // The post-increment makes only the first call sleep, and only on Android 2.2 or
            // older; the 5 s sleep blocks the calling thread.
            if ((sResumeCount++ == 0) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)) {
                try {
                    // 5 sec delay
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                }                
            }
            
            onOfferWallClosed();                
        }
    }
    
    
	/**
	 * Turns an unlock status response into install reports, one per unlocked item, each counted as
	 * 1.0; errors are ignored.
	 */
	final class OfferInstallChecker implements SPUnlockResponseListener {
   	  String mCheckedItem;
   	  
   	  public OfferInstallChecker(String checkedItem) {
		mCheckedItem = checkedItem;
	  }
   	  
		public OfferInstallChecker(){
	   		  this(null);
		}
   	 	  	  
      @Override
	  public void onSPUnlockItemsStatusResponseReceived(UnlockedItemsResponse response) 
      {
           for (final UnlockedItemsResponse.Item item : response.getItems().values())
           {
        	   if (item.isUnlocked()) {
        		   // The runnable runs on the game thread and calls offerInstalled, which posts
        		   // once more through the base class.
        		   mPostCallback.postToGameThread(new Runnable() {
            		   @Override
            		   public void run() {
            	            offerInstalled(item.getId(), 1.0);
            	   	   }
        		   });
        	   }
           }
      }

      @Override
      public void onSPUnlockRequestError(AbstractResponse response)
      {
      }
	}	
	
	/**
	 * Runs until interrupted; sCheckInterval is read before each sleep, so a change takes effect
	 * at the next pause.
	 */
	private class CheckAsyncTask extends AsyncTask<Void, Void, Boolean> {
	
	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	try {
				// Loops until the thread is interrupted. The shared map is read here while
				// openCatalog may write to it from another thread, hence a concurrent map.
				while (true) {
					// Each round sends a request for every recorded item, currency or unlock
					// alike, and never removes items from the map.
					for (Map.Entry<String, OffersItem> entry : sItemsList.entrySet()) {
						OffersItem item = entry.getValue();
				    	
		    			if (item.mIsCurrency){ 
		    				requestCurrency(item.mItemId, item.mItemName);
		    				
		    			}else{
		    				checkOfferInstall(item.mItemId);
		    			}
		    		}
					Thread.sleep(sCheckInterval);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	return null;
	    }
	}	
	
	/**
	 * Holds the id, name and kind recorded by openCatalog or restored from preferences; being an
	 * inner class, each instance holds a reference to the SponsorPayOffers that created it.
	 */
	class OffersItem {
		OffersItem(String itemId, String itemName, boolean isCurrency){
			mItemId = itemId;
			mItemName = itemName;
			mIsCurrency = isCurrency;
		}
		String mItemId;
		String mItemName;
		boolean mIsCurrency;
	}
}
