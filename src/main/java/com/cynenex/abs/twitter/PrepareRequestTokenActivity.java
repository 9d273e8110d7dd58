package com.cynenex.abs.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter, then posts the "tweet_msg" extra. It opens the authorization page
 * in the browser, which comes back to CALLBACK_URL (see the manifest's intent filter) with a
 * verifier; the access token is kept where TwitterUtils reads it.
 */
public class PrepareRequestTokenActivity extends Activity {
	static final String CALLBACK_URL = "cynenex-abs://twitter-callback";

	private final Twitter twitter = TwitterUtils.newTwitter();
	private RequestToken requestToken;
	private String tweetMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("PrepareRequestToken", "onCreate");
		tweetMsg = getIntent().getStringExtra("tweet_msg");
		new Thread() {
			public void run() {
				try {
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					final Intent browser = new Intent(Intent.ACTION_VIEW,
							Uri.parse(requestToken.getAuthorizationURL()));
					runOnUiThread(new Runnable() {
						public void run() {
							startActivity(browser);
						}
					});
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The browser comes back here with the verifier.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL)) {
			return;
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		new Thread() {
			public void run() {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken,
							uri.getQueryParameter("oauth_verifier"));
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putString(TwitterUtils.TOKEN, accessToken.getToken());
					prefsEditor.putString(TwitterUtils.TOKEN_SECRET, accessToken.getTokenSecret());
					prefsEditor.commit();
					TwitterUtils.sendTweet(prefs, tweetMsg);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				finish();
			}
		}.start();
	}
}
