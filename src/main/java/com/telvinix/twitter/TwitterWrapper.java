package com.telvinix.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.telvinix.Utils;
import com.telvinix.diag.Log;

import java.io.IOException;
import java.io.InputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Application wrapper that allow easy access to twitter.
 * 
 */
public class TwitterWrapper 
{
	private static final String TAG = "TelvinixTwitterWrapper";
	private static final String PREFERENCES = "twitter_preferences";
	private static final String OAUTH_TOKEN = "oauth_token";
	private static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";

	private static String sConsumerKey;
	private static String sConsumerSecret;

	private String m_CallbackURL;
	private Twitter m_Twitter;
	private RequestToken m_RequestToken;
	private TwitterWrapperCallback m_Callback = null;
	private String m_Message = "";
	private String m_ImagePath = "";
	private int m_Code = 0;

	// local context
	private Context m_Context;

	public TwitterWrapper(String consumerKey, String consumerSecret, String scheme, String host, TwitterWrapperCallback callback) 
	{
		m_Context = callback.getContext();
		m_Callback = callback;
		m_CallbackURL = scheme + "://" + host;

		// Static fields: a newer instance overwrites the keys seen by every instance.
		sConsumerKey = consumerKey;
		sConsumerSecret = consumerSecret;

		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setDebugEnabled(true);
		cb.setOAuthConsumerKey(sConsumerKey);
		cb.setOAuthConsumerSecret(sConsumerSecret);

		TwitterFactory tf = new TwitterFactory(cb.build());
		m_Twitter = tf.getInstance();
	}

	/**
	 * Tweets the message.
	 * 
	 * @param message
	 *            the message
	 */
	public boolean tweet(final String message) 
	{
		return tweet(message, -1);
	}


	/**
	 * Tweets the message.
	 * 
	 * @param message
	 *            the message
	 * @param code
	 *            id of this message
	 */
	public boolean tweet(final String message, int code) 
	{
		Log.d(TAG, "Trying to authorize in twitter");
		try 
		{
			m_Message = message;
			m_Code = code;

			if (Authorize()) 
			{
				// Tweet!
				m_Twitter.updateStatus(m_Message);
				// Cleared so a later callback in onIntent does not post this message again.
				m_Message = null;

				if (m_Callback != null)
					m_Callback.onTweetSend(code);
				
				return true;
			} 
		} 
		catch (TwitterException e) 
		{
			// clear tokens so the next attempt authorizes again
			clearAccessTokens();
			m_Twitter.setOAuthAccessToken(null);
			Log.d(TAG, "Error has occured during authentication. " + e.getMessage());
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Allows to publish photo into twitter.
	 * 
	 * @param imagePath
	 *            the image path
	 * @param message
	 *            the message
	 */
	public boolean publishPhoto(String imagePath, String message) 
	{
		return publishPhoto(imagePath, message, -1);
	}
	
	/**
	 * Allows to publish photo into twitter.
	 * 
	 * @param imagePath
	 *            the image path
	 * @param message
	 *            the message
	 * @param code
	 *            id of this message
	 */
	public boolean publishPhoto(String imagePath, String message, int code) 
	{
		Log.d(TAG, "Trying to authorize in twitter");
		try
		{
			m_Message = message;
			m_ImagePath = imagePath;
			m_Code = code;

			if (Authorize() && tweetPhoto()) 
			{
				if (m_Callback != null)
					m_Callback.onTweetSend(code);

				return true;
			} 

		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * @return true when the photo was posted
	 */
	private boolean tweetPhoto() 
	{
		boolean posted = false;
		try 
		{
			InputStream is = Utils.getImageInputStream(m_ImagePath, m_Context);
			// A null stream means nothing is posted, but the fields are still cleared below.
			if (is != null) 
			{
				try {
					m_Twitter.updateStatus(new StatusUpdate(m_Message).media(m_ImagePath, is));
					posted = true;
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						Log.d(TAG, "Can't close the image. " + e.getMessage());
					}
				}
			}
		} 
		catch (TwitterException e) 
		{
			// clear tokens so the next attempt authorizes again
			clearAccessTokens();
			m_Twitter.setOAuthAccessToken(null);
			Log.d(TAG, "Error has occured during authentication. " + e.getMessage());
			e.printStackTrace();
		}

		// Cleared even after a failure, so the pending post is dropped rather than retried.
		m_Message = null;
		m_ImagePath = null;
		return posted;
	}

	/**
	 * Performs authentication.
	 */
	public boolean Authorize() 
	{
		boolean authorized = false;
		
		try 
		{
			AccessToken accessToken = getAccessToken();
			if (accessToken != null) 
			{
				m_Twitter.setOAuthAccessToken(accessToken);
				authorized = true;
			} 
			else 
			{
				m_Twitter.setOAuthAccessToken(null);
				m_RequestToken = m_Twitter.getOAuthRequestToken(m_CallbackURL);
				// When no token is stored, the call returns false and the pending message, image
				// path and code stay in the fields, so onIntent can send them after the user
				// authorizes.
				new GetAccessToken(m_Context, m_RequestToken).execute();
			}
		} 
		catch (TwitterException e) 
		{
			m_Twitter.setOAuthAccessToken(null);
			clearAccessTokens();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// True only when a stored token was found; starting a new authorization returns false.
		return authorized;
	}

	/**
	 * Handles the OAuth callback intent and sends any pending tweet.
	 * 
	 * @param intent
	 *            the intent
	 */
	public void onIntent(Intent intent) 
	{
		// Don't do anything if we're not being called back from the
		// app authorizing with Twitter
		if (intent == null || intent.getData() == null) 
			return;

		Uri uri = intent.getData();
		// Only intents whose data begins with the callback URL built in the constructor are
		// handled; others are ignored.
		if (uri != null && uri.toString().startsWith(m_CallbackURL)) 
		{
			Log.d(TAG, "Access url has been received");

			try {

				String token = uri.getQueryParameter(OAUTH_TOKEN);
				String verifier = uri.getQueryParameter("oauth_verifier");

				Log.d(TAG, "Access token: " + token);
				Log.d(TAG, "Access secret has been received");

				// specifically retrieve the access token once the user has
				// (presumably) authorized the application
				AccessToken accessToken = m_Twitter.getOAuthAccessToken(m_RequestToken, verifier);

				// saves tokens for future use
				saveAccessToken(accessToken);
				m_Twitter.setOAuthAccessToken(accessToken);
				
				if (m_Callback != null)
					m_Callback.onAuthenticate();

				// An image takes priority over plain text; both fields are reset to null after
				// sending, so a repeated callback finds nothing left to send.
				if (m_ImagePath!=null && m_ImagePath.length()>0) 
				{
					if (tweetPhoto())
						m_Callback.onTweetSend(m_Code);
				} 
				else if (m_Message != null && m_Message.length()>0) 
				{
					// This goes through tweet(), which authorizes again with the token just saved
					// and calls onTweetSend with the original code.
					tweet(m_Message, m_Code);
				}

			} 
			catch (TwitterException e) 
			{
				Log.e(TAG, "Error while tweet: " + e.getErrorMessage());
				e.printStackTrace();
			} 
			catch (Exception e) 
			{
				Log.e(TAG, "Error while tweet! ", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gets access token from the shared preferences.
	 * 
	 * @return the access token
	 */
	private AccessToken getAccessToken() 
	{
		SharedPreferences preferences = m_Context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		String token = preferences.getString(OAUTH_TOKEN, "");
		String tokenSecret = preferences.getString(OAUTH_TOKEN_SECRET, "");

		Log.d(TAG, "Access token has been read");
		Log.d(TAG, "Access token secret has been read");

		// Both parts must be non-empty; a token with a missing secret is treated as absent.
		if (token != null && token.length()!=0 &&
			tokenSecret != null && tokenSecret.length()!=0)
		{
			return new AccessToken(token, tokenSecret);
		}
		else 
		{
			return null;
		}
	}

	/**
	 * Save access token to the shared preference.
	 * 
	 * @param accessToken
	 *            the access token
	 */
	private void saveAccessToken(AccessToken accessToken) 
	{
		SharedPreferences preferences = m_Context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(OAUTH_TOKEN, accessToken.getToken());
		editor.putString(OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
		editor.commit();
	}

	/**
	 * Allows to clear access token.
	 */
	public void clearAccessTokens() 
	{
		// Empty strings count as no token in getAccessToken, so this forces the next Authorize to
		// start a new OAuth request.
		saveAccessToken(new AccessToken("", ""));
	}



}
