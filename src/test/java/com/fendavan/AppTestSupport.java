package com.fendavan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.fendavan.activities.PWNewsActivity;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.pwpulltorefresh.library.PullToRefreshListView;
import com.fendavan.services.PreHoneyCombWidgetUpdateService;
import com.fendavan.utils.PWBinaryDiffUtil;
import com.fendavan.utils.PWFileUtility;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import server.ContentServer;

/**
 * Starts the content server stand-in, puts the app's process-wide state back to a fresh start
 * and waits for the app's background tasks.
 */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** A fresh process: server at version 1 of every pack, the bundled config stored as the splash screen does. */
	public static PWApplication freshApp() throws Exception {
		ShadowLog.clear();
		ContentServer.startIfNeeded(Paths.get("").toAbsolutePath());
		admin("/admin/reset");
		ReflectionHelpers.setStaticField(PWBinaryDiffUtil.class, "pwBinaryDiffUtil", null);
		ReflectionHelpers.setStaticField(PreHoneyCombWidgetUpdateService.class, "ARTICLES", null);
		PWApplication.needsConfig = false;
		PWApplication.ARTICLE_INDEX = 0;
		PWApplication app = (PWApplication) RuntimeEnvironment.getApplication();
		String configPath = PWFileUtility.getPwFileUtility(app)
				.readRawResourceIntoFile(app.getString(R.string.local_config_file_name), R.raw.config).getPath();
		prefs(app).edit().putString("configDatabasePath", configPath).commit();
		return app;
	}

	/** Starts the news screen and returns the articles its first download lists, newest first. */
	public static List<PWArticle> downloadNews() throws Exception {
		PWNewsActivity news = Robolectric.buildActivity(PWNewsActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) news.findViewById(R.id.news_listview)).getRefreshableView();
		waitFor(() -> list.getCount() == 3);
		List<PWArticle> articles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			articles.add((PWArticle) list.getItemAtPosition(i));
		}
		return articles;
	}

	private static final String WATCHLIST_HOST = "studio-5.financialcontent.com";
	private static boolean watchlistRouted;

	/** The watchlist address is fixed in PWWebViewActivity: https to that host reads the local watchlist.js instead. */
	public static synchronized void routeWatchlistToTestPage() {
		if (!watchlistRouted) {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					if (!WATCHLIST_HOST.equals(url.getHost())) {
						throw new IOException("no network in tests: " + url);
					}
					return AppTestSupport.class.getResource("/watchlist.js").openConnection();
				}
			});
			watchlistRouted = true;
		}
	}

	/** A downward pull from the top of a pull-to-refresh view. */
	public static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 300, 0));
	}

	/**
	 * Ends a test: its background tasks finish while its activities still stand, since a task left
	 * running would hand its context to the app's singletons in the next test; the ORMLite helper goes.
	 */
	public static void finishTest() throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
		OpenHelperManager.setHelper(null);
	}

	public static android.content.SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PWApplication.PREFERENCE_FILENAME, Context.MODE_PRIVATE);
	}

	public static void goOffline(Context context) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	public static String admin(String path) throws Exception {
		try (InputStream in = new URL(ContentServer.BASE + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper until the condition holds, failing after 20 seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}
}
