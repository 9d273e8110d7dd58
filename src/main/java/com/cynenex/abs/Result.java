/*
 * Shows the score of a finished quiz, keeps a best score per quiz title in the default shared
 * preferences, and lets the player close the screen or share the score on Twitter. onCreate reads
 * the "Points" and "Title" extras, compares them with the stored best, and stores the new score
 * when it is not lower. A share click acts only while a network is connected. An authenticated
 * user's tweet is sent on a background thread and confirmed by a toast posted back through a
 * Handler. Otherwise the Twitter authorisation activity is started with the tweet text.
 */
package com.cynenex.abs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cynenex.abs.twitter.PrepareRequestTokenActivity;
import com.cynenex.abs.twitter.TwitterUtils;

public class Result extends Activity implements View.OnClickListener {
	private Button btnClose;
	private Button btnShare;
	private TextView txtTitle;
	private TextView txtHighScore;
	private TextView txtYourScore;
	boolean isfirst = true;
	int totalPoints = 0;
	String title = "";
	int highScore;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ResultReview", "onCreate");

		setContentView(R.layout.result);
		btnClose = findViewById(R.id.rClose);
		btnShare = findViewById(R.id.rShare);
		txtTitle = findViewById(R.id.rTitle);
		txtHighScore = findViewById(R.id.rHighScore);
		txtYourScore = findViewById(R.id.rYourScore);
		btnClose.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		Intent resultReview = getIntent();
		// The launching activity must supply the "Points" int and "Title" string extras.
		totalPoints = resultReview.getExtras().getInt("Points");
		title = resultReview.getStringExtra("Title");
		txtTitle.setText(title);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The key is the title plus "HS", so a quiz titled "Math" uses "MathHS". A value of -1
		// means no score has been saved yet for that title.
		highScore = prefs.getInt(title + "HS", -1);
		if (highScore == -1) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt(title + "HS", totalPoints);
			prefsEditor.commit();
			txtHighScore.setText("");
			txtYourScore.setText("With " + totalPoints
					+ " points you have set an new High score!");

		} else {
			// The old record is kept only when it is strictly greater. A tie, such as 10 against
			// 10, falls to the else branch, rewrites the same value and shows the new high score
			// message.
			if (highScore > totalPoints) {
				txtHighScore.setText("Highscore: " + highScore);
				txtYourScore.setText("You have scored " + totalPoints
						+ " points.");
			} else {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putInt(title + "HS", totalPoints);
				prefsEditor.commit();
				txtHighScore.setText("");
				txtYourScore.setText("With " + totalPoints
						+ " points you have set an new High score!");
			}

		}

	}

	public void onClick(View v) {
		if (v.getId() == btnClose.getId()) {
			// RESULT_OK tells the launching activity that this screen was closed with the button.
			setResult(RESULT_OK);
			finish();
		} else if (v.getId() == btnShare.getId()) {
			// Without a connection the share click does nothing and shows no message.
			if (IsOnline(getApplicationContext())) {
				if (TwitterUtils.isAuthenticated(prefs)) {
				    	sendTweet();
				} else {
					Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
					// The unauthenticated path hands over the tweet text so the authorisation flow
					// can send it.
					i.putExtra("tweet_msg", getTweetMsg());
					startActivity(i);	
				}

			}
		}
	}

	/**
	 * Checks whether the application is online
	 * 
	 * @param context
	 * 
	 * @return boolean network availability status
	 */
	private boolean IsOnline(Context context) {
		Log.i("MainPage", "IsOnline");
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, so that case reports
		// offline.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	private String getTweetMsg() {
		return  "I have scored "+ totalPoints + " points in Dynamic Quiz Android Game!"; 
	}

	/**
	 * The Handler is created while the activity is built on the main thread, so posted runnables
	 * run on the UI thread.
	 */
	private final Handler mTwitterHandler = new Handler();

	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "Tweet sent !", Toast.LENGTH_LONG)
					.show();
		}
	};

	/**
	 * Sends the tweet
	 */
	public void sendTweet() {
		// The network call runs off the main thread. On an exception the stack trace is printed
		// and no toast is shown.
		new Thread() {
			public void run() {
				try {
					TwitterUtils.sendTweet(prefs, getTweetMsg());
					mTwitterHandler.post(mUpdateTwitterNotification);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.i("History", "onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("History", "onResume");
	}

}
