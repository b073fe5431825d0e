/*
 * Opens each screen in turn and checks from captured log lines that it reports a page view with
 * the expected account and page name. For every screen but the web view, it also checks that an
 * analytics session opens on start and closes on stop. Shared app state, watchlist routing and a
 * downloaded article are set up once, before the screens run.
 */
package com.fendavan;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fendavan.activities.PWArticleActivity;
import com.fendavan.activities.PWArticleCategoryOneActivity;
import com.fendavan.activities.PWMostViewedActivity;
import com.fendavan.activities.PWNewsActivity;
import com.fendavan.activities.PWSavedActivity;
import com.fendavan.activities.PWVideoPlayer;
import com.fendavan.activities.PWVideosActivity;
import com.fendavan.activities.PWWebViewActivity;
import com.fendavan.data.PWArticle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	private static final String ACCOUNT = "newsreader-dev";
	private static final String FLURRY_KEY = "NEWSREADER-FLURRY-KEY";

	@After
	public void tearDown() throws Exception {
		AppTestSupport.finishTest();
	}

	private static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
	}

	/** Starts and stops a screen: SiteCatalyst gets the account and page name, and Flurry a session when the screen has one. */
	private static void tracks(Class<? extends Activity> screen, Intent intent, String pageName, boolean flurry) {
		// Cleared per screen so that log lines from the screen before cannot satisfy this screen's
		// checks.
		ShadowLog.clear();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		String name = screen.getSimpleName();
		assertTrue(name, ShadowLog.getLogsForTag("AppMeasurement").stream()
				.anyMatch(log -> log.msg.startsWith("track account=" + ACCOUNT + " pageName=" + pageName + " ")));
		if (flurry) {
			assertTrue(name, logged("FlurryAgent", "startSession " + name + " " + FLURRY_KEY));
			// Pausing and then stopping the screen is what must produce the session-end line.
			controller.pause().stop();
			assertTrue(name, logged("FlurryAgent", "endSession " + name));
		}
	}

	@Test
	public void everyScreenTracksItsPageAndFlurrySession() throws Exception {
		PWApplication app = AppTestSupport.freshApp();
		AppTestSupport.routeWatchlistToTestPage();
		// The first downloaded article gives the article screen real content, and its files sit
		// under articles/latestnews, the baseurl passed below.
		PWArticle article = AppTestSupport.downloadNews().get(0);
		String appName = app.getString(com.fendavan.bow.R.string.app_name);
		// Page names follow no single pattern: some are prefixed with the app name, others with
		// the literal Android -.
		tracks(PWNewsActivity.class, null, appName + "-LatestNews", true);
		tracks(PWMostViewedActivity.class, null, "Android - MostViewed", true);
		tracks(PWArticleCategoryOneActivity.class, null, "LatestNews", true);
		tracks(PWSavedActivity.class, null, appName + "-Saved", true);
		tracks(PWVideosActivity.class, null, "Android - Videos", true);
		tracks(PWArticleActivity.class, new Intent(app, PWArticleActivity.class).putExtra("article", article)
				.putExtra("baseurl", app.getFilesDir().getPath() + "/articles/latestnews/"), "Android - " + article.getTitle(), true);
		tracks(PWVideoPlayer.class, new Intent(app, PWVideoPlayer.class).putExtra("VIDEO_URL", "http://127.0.0.1:8765/media/1.mp4")
				.putExtra("VIDEO_TITLE", "Morning headlines"), appName + " Android Video - Morning headlines", true);
		// The web view screen is checked for page tracking only.
		tracks(PWWebViewActivity.class, null, "WebViewTab", false);
	}
}
