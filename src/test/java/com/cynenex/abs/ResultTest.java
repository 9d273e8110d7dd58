package com.cynenex.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.cynenex.abs.twitter.PrepareRequestTokenActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.TwitterStub;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {
	private static final String TWEET = "I have scored 4 points in Dynamic Quiz Android Game!";
	private static HttpServer twitter;

	@BeforeClass
	public static void startTwitter() throws Exception {
		twitter = TwitterStub.start(18089); // the port in src/test/resources/twitter4j.properties
	}

	@AfterClass
	public static void stopTwitter() {
		twitter.stop(0);
	}

	private static Result launch(String title, int points) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Result.class)
				.putExtra("Points", points).putExtra("Title", title);
		return Robolectric.buildActivity(Result.class, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Waits for the app's worker threads, then runs what they posted to the UI thread. */
	private static void finishWork() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith("com.cynenex.abs.")) {
				t.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void signIn(String token) {
		prefs().edit().putString("twitter_token", token).putString("twitter_token_secret", "s").commit();
	}

	@Test
	public void firstResultIsTheHighScore() {
		Result result = launch("Capitals", 0);
		assertEquals("Capitals", text(result, R.id.rTitle));
		assertEquals("", text(result, R.id.rHighScore));
		assertEquals("With 0 points you have set an new High score!", text(result, R.id.rYourScore));
		assertEquals(0, prefs().getInt("CapitalsHS", -1));
	}

	@Test
	public void highScoreIsKeptPerTitleUntilMatched() {
		launch("Capitals", 5);
		Result lower = launch("Capitals", 3);
		assertEquals("Highscore: 5", text(lower, R.id.rHighScore));
		assertEquals("You have scored 3 points.", text(lower, R.id.rYourScore));
		assertEquals(5, prefs().getInt("CapitalsHS", -1));

		assertEquals("", text(launch("Capitals", 5), R.id.rHighScore));
		Result higher = launch("Capitals", 7);
		assertEquals("With 7 points you have set an new High score!", text(higher, R.id.rYourScore));
		assertEquals(7, prefs().getInt("CapitalsHS", -1));

		Result other = launch("Rivers", 2);
		assertEquals("With 2 points you have set an new High score!", text(other, R.id.rYourScore));
		assertEquals(2, prefs().getInt("RiversHS", -1));
		assertEquals(7, prefs().getInt("CapitalsHS", -1));
	}

	@Test
	public void closeFinishesWithResultOk() {
		Result result = launch("Capitals", 1);
		result.findViewById(R.id.rClose).performClick();
		assertTrue(result.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
	}

	@Test
	public void shareWhenSignedInTweets() throws Exception {
		TwitterStub.accessTokens.put("known", "s");
		signIn("known");
		Result result = launch("Capitals", 4);
		result.findViewById(R.id.rShare).performClick();
		finishWork();
		assertEquals(TWEET, TwitterStub.statuses.get(TwitterStub.statuses.size() - 1));
		assertEquals("Tweet sent !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareWhenSignedOutLogsInThenTweets() throws Exception {
		int posted = TwitterStub.statuses.size();
		Result result = launch("Capitals", 4);
		result.findViewById(R.id.rShare).performClick();
		Intent login = shadowOf(result).getNextStartedActivity();
		assertEquals(PrepareRequestTokenActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(TWEET, login.getStringExtra("tweet_msg"));

		ActivityController<PrepareRequestTokenActivity> controller =
				Robolectric.buildActivity(PrepareRequestTokenActivity.class, login).setup();
		finishWork();
		Intent browser = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		// The browser's visit: the stand-in approves and sends it on to the callback.
		HttpURLConnection visit = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		visit.setInstanceFollowRedirects(false);
		assertEquals(302, visit.getResponseCode());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(visit.getHeaderField("Location"))));
		finishWork();
		assertTrue(TwitterStub.accessTokens.containsKey(prefs().getString("twitter_token", "")));
		assertEquals(posted + 1, TwitterStub.statuses.size());
		assertEquals(TWEET, TwitterStub.statuses.get(posted));
		assertTrue(controller.get().isFinishing());

		result.findViewById(R.id.rShare).performClick();
		finishWork();
		assertNull(shadowOf(result).getNextStartedActivity());
		assertEquals(posted + 2, TwitterStub.statuses.size());
		assertEquals("Tweet sent !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOfflineDoesNothing() throws Exception {
		TwitterStub.accessTokens.put("known", "s");
		signIn("known");
		int posted = TwitterStub.statuses.size();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Result result = launch("Capitals", 4);
		result.findViewById(R.id.rShare).performClick();
		finishWork();
		assertNull(shadowOf(result).getNextStartedActivity());
		assertEquals(posted, TwitterStub.statuses.size());
	}

	@Test
	public void refusedTweetShowsNoToast() throws Exception {
		signIn("unknown");
		int posted = TwitterStub.statuses.size();
		Result result = launch("Capitals", 4);
		result.findViewById(R.id.rShare).performClick();
		finishWork();
		assertEquals(posted, TwitterStub.statuses.size());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(result.isFinishing());
	}
}
