/*
 * Switches a set of marketing, analytics, ad and billing tools on or off from a game.xml settings
 * file and forwards activity lifecycle events to the ones that are on. init must come first: it
 * stores the host, copies game.xml from assets into the external files folder unless a marker file
 * says to keep the copy already there, parses it into static flags and starts Flurry. onCreate
 * then starts the tools tied to activity creation, onGameStarted starts Mocean, billing and
 * offers, and the remaining methods pass lifecycle events, intents and activity results to the
 * enabled tools.
 */
package com.telvinix.marketing;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.telvinix.MoreGames;
import com.telvinix.Utils;
import com.telvinix.appsflyer.AppsFlyerWrapper;
import com.telvinix.facebook.ShareToFacebook;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.heyzap.HeyZap;
import com.telvinix.mocean.MoceanWrapper;
import com.telvinix.offers.manager.OffersManager;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.twitter.TwitterWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MarketingTools {
	private static final String TAG = "TelvinixMarketingTools"; 
	/**
	 * Set only when onCreate finishes without an exception.
	 */
	private static boolean sInitialized = false;
	/**
	 * The host game, set by init and used by onCreate, onGameStarted and the resource and folder
	 * helpers.
	 */
	private static IGameActivity sGameActivity;
	/**
	 * The tool flags below start off and are set only by parseGameXml from game.xml.
	 */
	private static boolean sHeyzap = false;
	private static boolean sPushWoosh = false;
	private static boolean sAppsFlyer = false;
	private static boolean sAppsFlyerInApp =  false;
	private static boolean sTwitterSender = false;
	private static String sTwitterLink = null;
	private static TwitterWrapper sTwitterWrapper = null;
	private static boolean sFacebookSender = false;
	private static String sFacebookLink = null;
	private static boolean sMoreGamesAlawar = false;
	private static String sMoreGamesLink = null;
	private static boolean sFlurry = false;
	private static boolean sFlurryWriteLog = false;
	/**
	 * True when the billing name in game.xml is exactly Playphone.
	 */
	private static boolean sPlayphone = false;
	private static boolean sMocean = false;
	private static boolean sBilling = false;
	private static String sBillingName = "";
	private static boolean sBillingDebug = false;
	private static boolean sOffers = false;
	private static String sOffersName = "";
	private static boolean sOffersDebug = false;
	
	public static boolean isInitialized(){
		return sInitialized;
	}
	
	/**
	 * Looks up a string resource of the host activity by name; needs init to have stored the host
	 * first.
	 */
	private static String getStringResource(String name) {
		return Utils.getStringResource(sGameActivity.getActivity(), name);
	}

	public static boolean onCreate(final Bundle savedInstanceState) {
		// An exception from any tool skips the starts after it and leaves sInitialized false, yet
		// the method still returns true.
		try{	
			if(sAppsFlyer){
				AppsFlyerWrapper.start(sGameActivity.getActivity(), sGameActivity.getActivity().getPackageName());
			}		
			if(sTwitterSender){
				sTwitterWrapper = new TwitterWrapper(getStringResource(MarketingToolsConst.TWITTER_CONSUMER_KEY),
						getStringResource(MarketingToolsConst.TWITTER_CONSUMER_SECRET),
						getStringResource(MarketingToolsConst.TWITTER_SCHEME), 
						getStringResource(MarketingToolsConst.TWITTER_HOST),
						sGameActivity.getTwitterCallback());
			}		
			if(sFacebookSender){
				ShareToFacebook.start(sGameActivity.getActivity(), 
						getStringResource(MarketingToolsConst.FACEBOOK_APP_ID),
						sGameActivity.getCallback(),
						sGameActivity.getFacebookCallback());	
				ShareToFacebook.onCreate(savedInstanceState);
			} else {
				// With Facebook off, posting is turned off instead of starting the share helper.
				ShareToFacebook.allowPost(false);
			}				
			if(sHeyzap){
				HeyZap.init(sGameActivity.getActivity(), sGameActivity.getCallback());
			}
			if(sMoreGamesAlawar){
				MoreGames.start(sGameActivity.getActivity());
			}			
			if (sPushWoosh == true){
				// PushWoosh starts on the main thread through the host callback; errors there are
				// swallowed and do not affect sInitialized.
				sGameActivity.getCallback().postToMainThread(new Runnable() {				
					public void run() {
						try{
							PushWooshWrapper.start(sGameActivity.getActivity(), 
									savedInstanceState,
									MarketingTools.getStringResource(MarketingToolsConst.PUSH_WOOSH_APP_ID),
									MarketingTools.getStringResource(MarketingToolsConst.PUSH_WOOSH_SENDER_ID));					
						}catch(Exception ignore){}
					}
				});
			}	
			sInitialized = true;
		}catch(Exception e){
			Log.d(TAG, "Error has happend during initialization.");
			e.printStackTrace();
		}
		return true;
	}
		
	public static void onResume(){
		if(sFacebookSender) {
			ShareToFacebook.onResume();
		}
		// The billing and offers managers are resumed whatever the flags say.
		PurchaseManager.resume();
		OffersManager.resume();
	}
	
	public static void onSaveInstanceState(Bundle outState){
		if(sFacebookSender) {
			ShareToFacebook.onSaveInstanceState(outState);
		}
	}
	
	public static void onPause(){		
		if(sFacebookSender){
			ShareToFacebook.onPause();
		}	
		PurchaseManager.pause();
	}
	
	public static void onDestroy(){
	    if (sFacebookSender) {
	    	ShareToFacebook.onDestroy();
	    }
	    if (sMoreGamesAlawar) {
	    	MoreGames.stop();
	    }
	    // The managers are disposed whether or not they were initialized.
	    PurchaseManager.dispose();
	    OffersManager.dispose();
	}
	
	
	/**
	 * Picks the folder that holds game.xml and the marker: on Android 2.2 and later the app's
	 * external files folder, falling back to internal files when external storage is unavailable;
	 * on older versions the same path is built by hand under external storage and created if
	 * missing.
	 */
	private static File getExternalFilesDir() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			File outputDir = sGameActivity.getActivity().getExternalFilesDir(null);
			if (outputDir == null) {
				outputDir = sGameActivity.getActivity().getFilesDir();	
			}
			return outputDir;
		} else {
	        final String externalFilesDir = "/Android/data/" + sGameActivity.getActivity().getPackageName() + "/files";
	        File externalStorageDir = Environment.getExternalStorageDirectory();
		    File result = new File(externalStorageDir.getAbsolutePath() + externalFilesDir);
		    if (!result.exists()) {
		    	result.mkdirs();
		    }
		    return result;
		}
	}
	
	public static void init(IGameActivity gameActivity) {
		sGameActivity = gameActivity;
		// If this marker file exists, the game.xml already in the folder is used as is, so an
		// edited copy is not overwritten from assets.
		final String loadFromSDCardMarker = ".loadmain";
		boolean loadFromSDCard = new File(getExternalFilesDir(), loadFromSDCardMarker).exists();

		try {
			if (!loadFromSDCard) {
				Utils.unpackAssetsFile("game.xml", gameActivity.getActivity(), getExternalFilesDir());
			}
			File gameXml = new File(getExternalFilesDir(), "game.xml"); 
            parseGameXml(gameXml);
		} catch (Exception e) {
			// On any read or parse failure init returns early, so Flurry is not started.
			Log.e(TAG, "Can't read game.xml, every tool stays off.", e);
			return;
		}
		if(sFlurry){
			FlurryAgentWrapper.startSession(sGameActivity.getActivity());
			FlurryAgentWrapper.setCallback(sGameActivity.getCallback());
			FlurryAgentWrapper.setWriteLog(sFlurryWriteLog);
		}
	}
	
	public static void onGameStarted() {
		if (sMocean) {
			MoceanWrapper.init(sGameActivity.getActivity(), 
					sGameActivity.getCallback(),
					Utils.getManifestIntegerValue(sGameActivity.getActivity().getApplicationContext(), "MOCEAN_SITE"),
					Utils.getManifestIntegerValue(sGameActivity.getActivity().getApplicationContext(), "MOCEAN_ZONE"),
					sGameActivity.getView());
			MoceanWrapper.start();
		}
		if(sBilling) {
			// Billing gets an empty parameter map; debug purchases are only turned on here when
			// game.xml asks for them, never turned off.
			HashMap<String, String> parameters = new HashMap<String, String>();
			PurchaseManager.init(sGameActivity.getActivity(), 
					sGameActivity.getCallback(),
					sBillingName,
					parameters);
			if(sBillingDebug){
				PurchaseManager.toggleDebugPurchase(true);
			}
		}
		if(sOffers) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("appId", "YOUR_OFFERS_APP_ID");
			parameters.put("securityToken", "YOUR_OFFERS_SECURITY_TOKEN");
			OffersManager.init(sGameActivity.getActivity(),
					sGameActivity.getCallback(),
					sOffersName,
					parameters);
		}
	}
	
	public static String getBillingName(){
		return sBillingName;
	}
	
	public static String getOffersName(){
		return sOffersName;
	}
	
	/**
	 * Only the first top-level settings element is read, and only its direct children; for
	 * example, <settings mocean="true"><billing name="Playphone" debug="true"/></settings> sets
	 * sMocean, sBilling, sBillingDebug and sPlayphone and stores Playphone as the billing name.
	 */
	private static void parseGameXml(File gameXml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// The file may come from external storage, so external entities are not resolved.
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignore) {
		}
		// Entity references stay as nodes rather than being expanded into their content.
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document doc = documentBuilder.parse(gameXml);	
		NodeList root = doc.getChildNodes();
		//Get settings element from xml document.
		Node resources = null;
		NamedNodeMap attributes;
		for(int i = 0; i < root.getLength(); i++) {
			Node resourcesTmp = root.item(i);
			if(resourcesTmp.getNodeName().equals("settings")){
				resources = resourcesTmp;
			    Node mocean = resources.getAttributes().getNamedItem(MarketingToolsConst.MOCEAN);
			    if(mocean != null){
			    	// Boolean.parseBoolean gives true only for "true" in any letter case; any
			    	// other text, including a typo, gives false.
			    	sMocean = Boolean.parseBoolean(mocean.getNodeValue());
			    }
				break;
			}
		}
		
		// Without a settings element, every flag keeps its previous value.
		if(resources == null) {
			return; 
		}
		//Iterate on setting node to find what marketing tools will be set up.
	    NodeList children = resources.getChildNodes();
	    for(int i = 0; i < children.getLength(); i++) {
	    	Node child = children.item(i);
	    	String childName = child.getNodeName();
	    	// The presence of apps_flyer, push_woosh, heyzap, flurry, billing or offers alone
	    	// turns that tool on, and parsing never resets these to false, so repeated elements or
	    	// a second init can only add tools; the other flags follow their attribute values.
	    	if(childName.equals(MarketingToolsConst.APPS_FLYER)){
	    		sAppsFlyer = true;
	    		Node inAppPurchase = child.getAttributes().getNamedItem(MarketingToolsConst.APPS_FLYER_IN_APP_PURCHASE);
	    		if(inAppPurchase != null){
	    			sAppsFlyerInApp = Boolean.parseBoolean(inAppPurchase.getNodeValue());
	    		}
	    	}
	    	// Twitter is only set up in onCreate when the sender attribute is true.
	    	if(childName.equals(MarketingToolsConst.TWITTER)){
	    		attributes = child.getAttributes();
		    	Node sender = attributes.getNamedItem(MarketingToolsConst.TWITTER_SENDER);
		    	if(sender != null){
		    		sTwitterSender = Boolean.parseBoolean(sender.getNodeValue());
		    	}
		    	Node link = attributes.getNamedItem(MarketingToolsConst.TWITTER_LINK);
		    	if(link != null){
		    		sTwitterLink = link.getNodeValue();
		    	}
	    	}
	    	if(childName.equals(MarketingToolsConst.FACEBOOK)){
	    		attributes = child.getAttributes();
		    	Node sender = attributes.getNamedItem(MarketingToolsConst.FACEBOOK_SENDER);
		    	if(sender != null){
		    		sFacebookSender = Boolean.parseBoolean(sender.getNodeValue());
		    	}
		    	Node link = attributes.getNamedItem(MarketingToolsConst.FACEBOOK_LINK);
		    	if(link != null){
		    		sFacebookLink = link.getNodeValue();
		    	}
	    	}
	    	if(childName.equals(MarketingToolsConst.MORE_GAMES)){
	    		attributes = child.getAttributes();
		    	Node sender = attributes.getNamedItem(MarketingToolsConst.MORE_GAMES_ALAWAR);
		    	if(sender != null){
		    		sMoreGamesAlawar = Boolean.parseBoolean(sender.getNodeValue());
		    	}
		    	Node link = attributes.getNamedItem(MarketingToolsConst.MORE_GAMES_LINK);
		    	if(link != null){
		    		sMoreGamesLink = link.getNodeValue();
		    	}
	    	}
	    	if(childName.equals(MarketingToolsConst.PUSH_WOOSH)){
	    		sPushWoosh = true;
	    	}
	    	if(childName.equals(MarketingToolsConst.HEYZAP)){
	    		sHeyzap = true;
	    	}
	    	if(childName.equals(MarketingToolsConst.FLURRY)){
	    		sFlurry = true;
	    		Node flurryWriteLog = child.getAttributes().getNamedItem(MarketingToolsConst.FLURRY_WRITE_LOG);
	    		if(flurryWriteLog != null){
	    			sFlurryWriteLog = Boolean.parseBoolean(flurryWriteLog.getNodeValue());
	    		}
	    	}
	    	if(childName.equals(MarketingToolsConst.BILLING)){
	    		sBilling = true;
	    		attributes = child.getAttributes();
		    	Node debug = attributes.getNamedItem(MarketingToolsConst.BILLING_DEBUG);
		    	if(debug != null){
		    		sBillingDebug = Boolean.parseBoolean(debug.getNodeValue());
		    	}
		    	Node name = attributes.getNamedItem(MarketingToolsConst.BILLING_NAME);
		    	if(name != null){
		    		sBillingName = name.getNodeValue();
		    		// The comparison with Playphone is case-sensitive.
		    		if(MarketingToolsConst.PLAYPHONE_BILLING.equals(sBillingName)){
		    			sPlayphone = true;
		    		}
		    	}
	    	}
	    	if(childName.equals(MarketingToolsConst.OFFERS)){
	    		sOffers = true;
	    		attributes = child.getAttributes();
		    	Node debug = attributes.getNamedItem(MarketingToolsConst.OFFERS_DEBUG);
		    	if(debug != null){
		    		sOffersDebug = Boolean.parseBoolean(debug.getNodeValue());
		    	}
		    	Node name = attributes.getNamedItem(MarketingToolsConst.OFFERS_NAME);
		    	if(name != null){
		    		sOffersName = name.getNodeValue();
		    	}
	    	}
	    }
	}
	
    /**
     * Hands a new intent to Twitter if onCreate built its wrapper, and to PushWoosh when it is
     * enabled.
     */
    public static void OnNewIntent(final Intent intent){  	
    	if(sTwitterWrapper != null){
    		sTwitterWrapper.onIntent(intent);
    	}
    	if (sPushWoosh  == true){
    		PushWooshWrapper.checkMessage(intent);
    	}
    }
	
	/**
	 * Both managers see every activity result; Facebook sees it only when sharing is on.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data){
		PurchaseManager.handleActivityResult(requestCode, resultCode, data);
		OffersManager.handleActivityResult(requestCode, resultCode, data);
		if (sFacebookSender) {
			ShareToFacebook.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static boolean sendTweet(String message){
		// Sends with -1 as the tweet ID.
		return sendTweet(message, -1);
	}
	
	public static boolean sendTweet(String message, int tweetID){	
		// Returns false when Twitter was not set up in onCreate.
		if (sTwitterWrapper != null){
			return sTwitterWrapper.tweet(message, tweetID);
		}		
		return false;
	}
	
	public static boolean isAuthorizedInTwitter(String message){
		// Returns the wrapper's Authorize answer, or false when Twitter was not set up in
		// onCreate.
		if (sTwitterWrapper != null){
			return sTwitterWrapper.Authorize();
		}		
		return false;
	}

}
