package com.telvinix.twitter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.telvinix.diag.Log;

import twitter4j.auth.RequestToken;

/**
 * Opens the request token's authentication page in the browser; Twitter then redirects to the
 * callback URL, which comes back to the game activity as an intent.
 */
public class GetAccessToken extends AsyncTask<Void, Void, String> 
{
	private static final String TAG = "TelvinixTwitterWrapper";

	private final Context m_Context;
	private final RequestToken m_RequestToken;

	public GetAccessToken(Context context, RequestToken requestToken) 
	{
		m_Context = context;
		m_RequestToken = requestToken;
	}

	@Override
	protected String doInBackground(Void... params) 
	{
		// A null token gives a null URL, which onPostExecute reports.
		return m_RequestToken == null ? null : m_RequestToken.getAuthenticationURL();
	}

	@Override
	protected void onPostExecute(String url) 
	{
		if (url == null) 
		{
			Log.e(TAG, "No request token to authorize");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
		// startActivity throws.
		if (!(m_Context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try 
		{
			m_Context.startActivity(intent);
		} 
		catch (ActivityNotFoundException e) 
		{
			// Without a browser the sign-in stops here, with only the log line.
			Log.e(TAG, "No browser to open the authentication page", e);
		}
	}
}
