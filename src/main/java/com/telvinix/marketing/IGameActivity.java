/*
 * Declares what the marketing tools need from the host game: its activity, its view, and callbacks
 * for posting, Facebook and Twitter.
 */
package com.telvinix.marketing;

import android.app.Activity;
import android.view.View;

import com.telvinix.PostCallback;
import com.telvinix.facebook.FacebookCallback;
import com.telvinix.twitter.TwitterWrapperCallback;

public interface IGameActivity {
	Activity getActivity();
	View getView();
	FacebookCallback getFacebookCallback();
	PostCallback getCallback();
	TwitterWrapperCallback getTwitterCallback();
}
