package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.offers.flurry.FlurryOffers;
import com.telvinix.offers.sponsorpay.SponsorPayOffers;

import java.util.HashMap;
import java.util.Map;

/**
 * Offer manager is the central point of offers processing.
 * Offer manager handles all android operations like activity results and resuming.
 */
 public final class OffersManager {

	/**
	 *  Private constructor; all members are static. */
	private OffersManager() {}
	
	/**
	 * Initialize the manager and the specified AndroidOffers instance.</br>
	 * Should be called from main application activity</br>
	 * @param activity Main game activity
	 * @param postCallback Callback which allows AndroidOffers instance to communicate with game
	 * @param providerName Name of AndroidOffers instance to be initialized
	 * @param params Parameters to be passed to AndroidOffers instance
	 */
	public static void init(Activity activity, PostCallback postCallback, String providerName, Map<String, String> params) {
		// The activity and callback are stored even when providerName matches no registered
		// provider.
		sActivity = activity;
    	sPostCallback = postCallback;
		// Only one provider is active at a time; an unknown name leaves sOffers null, and every
		// later call then does nothing and isAvailable() returns false.
		sOffers = sOffersMap.get(providerName);
    	if(sOffers != null) {
    		sOffers.init(sActivity, sPostCallback, params);
    	}
    }

	/**
	 * Should be called from main application activity onResume() handler.
	 */
	public static void resume() {
    	if(sOffers != null) {
    		sOffers.resume();
    	}
    }
	
	/**
	 * Should be called from main application activity onDestroy() handler.
	 */
    public static void dispose() {
    	if(sOffers != null) {
    		sOffers.dispose();
    	}
    }
    
    /**
     * Should be called by main application activity - from onActivityResult().</br>
     * Parameters must be taken from onActivityResult().
     * @param requestCode request code
     * @param resultCode result code
     * @param data Intent data
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
    	if(sOffers != null) {
    		sOffers.handleActivityResult(requestCode, resultCode, data);
    	}
    }

    /**
     * Called by AndroidOffers instance during startup to register itself in OffersManager
     * @param providerName Name of AndroidOffers instance to be registered
     * @param instance AndroidOffers instance to be registered
     */
    public static void addOffersInstance(String providerName, AndroidOffers instance) {
    	// Uses a plain HashMap with no synchronization; registrations made in the static block
    	// below are complete before any other method of this class runs.
    	sOffersMap.put(providerName, instance);
    }
    
    /**
     * Called by AndroidOffers base class to inform game code about offer completion
     * @param id Id of installed offer
     * @param count Amount of coins to add to user wallet
     */    
    public static void offerInstalled(String id, double count){
        // Goes straight to native code; AndroidOffers.offerInstalled posts to the game thread
        // before reaching here.
        OnOfferInstalled(id, count);
    }

    /**
     * Determines whether offers are available
     * @param params Map with parameters
     * @return true if an active provider reports offers as available
     */
    public static boolean isAvailable(Map<String, String> params) {
    	return (sOffers != null ? sOffers.isAvailable(params) : false);
    }

    /**
	 * Open offers catalog
	 * @param params Map with parameters
	 */
    public static void openCatalog(Map<String, String> params) {
    	if(sOffers != null) {
    		sOffers.openCatalog(params);
    	}
    }
    
    
    /*
     * Callback which should be declared in game code
     * to handle offer completion.
     */
    private native static void OnOfferInstalled(String id, double count);

    /*
     * Map of all AndroidOffers instances */
    private static Map<String, AndroidOffers> sOffersMap = new HashMap<String, AndroidOffers>();
    /*
     * Pointer to currently active AndroidOffers instance */
    private static AndroidOffers sOffers;
    /*
     * Pointer to callback implementation */
    private static PostCallback sPostCallback;
    /*
     * Pointer to main application activity */
    private static Activity sActivity;

    /*
     * Register default AndroidOffers instances. Called during class initialization */
    static {
    	// Referencing each provider's instance field creates the singleton, and registering it
    	// here makes both names available before init() is first called.
    	SponsorPayOffers.instance.register("SponsorPay");
    	FlurryOffers.instance.register("Flurry");
    }
}
