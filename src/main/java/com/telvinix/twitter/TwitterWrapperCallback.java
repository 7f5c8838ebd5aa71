/*
 * Gives the Twitter wrapper its Context and tells the caller about authentication and sent tweets.
 */
package com.telvinix.twitter;

import android.content.Context;

public interface TwitterWrapperCallback 
{
	public Context getContext();
	public void onAuthenticate();
	/**
	 * Gets the code passed to tweet or publishPhoto, which is -1 when none was given.
	 */
	public void onTweetSend(int code);
}
