package com.cynenex.abs.twitter;

import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterUtils {
	/** The app's own keys from Twitter: placeholders that the app's maker fills in. */
	static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	/** Where the access token is kept in the default SharedPreferences. */
	static final String TOKEN = "twitter_token";
	static final String TOKEN_SECRET = "twitter_token_secret";

	/**
	 * A Twitter client with the app's consumer key; twitter4j.properties, where present, sets its
	 * URLs.
	 */
	static Twitter newTwitter() {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		return twitter;
	}

	/**
	 * Only reads the stored access token, so it may be called on the UI thread.
	 */
	public static boolean isAuthenticated(SharedPreferences prefs) {
		return !prefs.getString(TOKEN, "").isEmpty()
				&& !prefs.getString(TOKEN_SECRET, "").isEmpty();
	}

	/**
	 * Posts msg as a tweet with the stored access token. Goes to the network: call it off the UI
	 * thread.
	 */
	public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {
		Twitter twitter = newTwitter();
		twitter.setOAuthAccessToken(new AccessToken(prefs.getString(TOKEN, ""),
				prefs.getString(TOKEN_SECRET, "")));
		twitter.updateStatus(msg);
	}
}
