/*
 * Tests the splash screen's start-up work: counting launches, enabling the widget, fetching the
 * config database only when the server's version differs or the saved file is missing, showing the
 * splash ad and opening the news screen after a delay. The admin calls change what the local
 * content server answers, and the config file's modification time shows whether a download
 * happened. TIMEOUT is a static field, so a test that lowers it relies on tearDown setting it back
 * to 10000 ms for later tests.
 */
package com.fendavan;

import static com.fendavan.AppTestSupport.admin;
import static com.fendavan.AppTestSupport.prefs;
import static com.fendavan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.fendavan.activities.PWNewsActivity;
import com.fendavan.activities.PWSplashScreenActivity;
import com.fendavan.bow.R;
import com.fendavan.receivers.PWAppWidgetProvider;
import com.fendavan.utils.PWConfigUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	private PWApplication app;
	private SharedPreferences prefs;
	/**
	 * The local config file under the files directory; its existence and modification time show
	 * whether the config was written.
	 */
	private File configFile;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
		prefs = prefs(app);
		configFile = new File(app.getFilesDir(), app.getString(R.string.local_config_file_name));
	}

	@After
	public void tearDown() throws Exception {
		ReflectionHelpers.setStaticField(PWSplashScreenActivity.class, "TIMEOUT", 10000L);
		AppTestSupport.finishTest();
	}

	private PWSplashScreenActivity start() {
		return Robolectric.buildActivity(PWSplashScreenActivity.class).setup().get();
	}

	private Intent newsOpened(PWSplashScreenActivity splash) throws Exception {
		// peek leaves the intent queued so getNextStartedActivity can take and check it.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(PWNewsActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void firstRunStoresLaunchDataAndEnablesTheWidgetThenLaterRunsCount() throws Exception {
		long before = System.currentTimeMillis();
		PWSplashScreenActivity first = start();
		assertNotNull(first.findViewById(R.id.header_logo_view));
		// Each default is the opposite of the expected value, so an unwritten key fails its
		// assertion.
		assertFalse(prefs.getBoolean("firstRun", true));
		assertEquals(1, prefs.getInt("numberOfLaunches", 0));
		assertTrue(prefs.getLong("firstLaunchDate", 0) >= before);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, PWAppWidgetProvider.class)));
		newsOpened(first);
		// A second start must raise numberOfLaunches from 1 to 2.
		newsOpened(start());
		assertEquals(2, prefs.getInt("numberOfLaunches", 0));
	}

	@Test
	public void configIsDownloadedOnlyWhenTheServerVersionChanges() throws Exception {
		prefs.edit().putString("currentConfigVersion", "1").commit();
		// Modification time 0 marks the file; a new download would change it.
		assertTrue(configFile.setLastModified(0));
		newsOpened(start());
		assertEquals(0, configFile.lastModified());

		// The server now reports version 2 against the stored 1, so this start must download the
		// config and store "2".
		admin("/admin/config-version?version=2");
		newsOpened(start());
		assertEquals("2", prefs.getString("currentConfigVersion", ""));
		assertTrue(configFile.lastModified() > 0);
		assertEquals(configFile.getPath(), prefs.getString("configDatabasePath", ""));
	}

	@Test
	public void aCurrentVersionWithoutItsSavedFileDownloadsTheConfig() throws Exception {
		// The stored version matches the server, but the file and its saved path are gone, so the
		// file must be fetched anyway.
		prefs.edit().putString("currentConfigVersion", "1").remove("configDatabasePath").commit();
		assertTrue(configFile.delete());
		newsOpened(start());
		assertTrue(configFile.exists());
		assertEquals(configFile.getPath(), prefs.getString("configDatabasePath", ""));
	}

	@Test
	public void aFailedConfigDownloadIsTriedAgainAtTheNextCheck() throws Exception {
		PWConfigUtil configUtil = new PWConfigUtil(app, app);
		admin("/admin/config-version?version=2");
		assertFalse(configUtil.isAtLatestVersion(app.getString(R.string.brand_config_ver_url)));
		// Downloading from a missing URL still leaves a file, yet the version check afterwards
		// still returns false.
		configUtil.downloadConfig(new URL(ContentServer.BASE + "/config/missing.db"));
		assertTrue(configFile.exists());
		assertFalse(configUtil.isAtLatestVersion(app.getString(R.string.brand_config_ver_url)));
	}

	@Test
	public void offlineWritesTheBundledConfigAndOpensNewsAfterTheTimeout() throws Exception {
		prefs.edit().remove("configDatabasePath").commit();
		assertTrue(configFile.delete());
		AppTestSupport.goOffline(app);
		// Lowered to 2000 ms so the offline path reaches the news screen within the wait.
		ReflectionHelpers.setStaticField(PWSplashScreenActivity.class, "TIMEOUT", 2000L);
		PWSplashScreenActivity splash = start();
		newsOpened(splash);
		assertTrue(configFile.exists());
		assertEquals(configFile.getPath(), prefs.getString("configDatabasePath", ""));
		// Offline, the ad view stays GONE.
		assertEquals(View.GONE, splash.findViewById(R.id.splashad).getVisibility());
	}

	@Test
	public void adShowsAndNewsOpensAfterTheSplashDelay() throws Exception {
		PWSplashScreenActivity splash = start();
		WebView ad = (WebView) splash.findViewById(R.id.splashad);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(ad).getLastLoadData().data.contains("Splash sponsor"));
		newsOpened(splash);
	}

	@Test
	public void adFromTheLastRunsUrlWhileTheConfigIsRead() throws Exception {
		// An ad URL stored by an earlier run is loaded before the config is read; the page's
		// sponsor text identifies it.
		prefs.edit().putString("splashAdUrl", ContentServer.BASE + "/ads/saved.html").commit();
		WebView ad = (WebView) start().findViewById(R.id.splashad);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(ad).getLastLoadData().data.contains("Saved articles sponsor"));
	}

	@Test
	public void leavingBeforeTheDelayOpensNoNewsScreen() throws Exception {
		ActivityController<PWSplashScreenActivity> controller = Robolectric.buildActivity(PWSplashScreenActivity.class).setup();
		WebView ad = (WebView) controller.get().findViewById(R.id.splashad);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		// Pausing and stopping before the delay, then sleeping 2500 ms and draining the main
		// looper, gives any pending start its chance to run; none may.
		controller.pause().stop();
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void adHoldingEmptyGifStaysHiddenAndNewsStillOpensAfterTheDelay() throws Exception {
		// The server answers splash.html with the catone page, whose ad string holds empty.gif, so
		// the ad view must stay hidden.
		admin("/admin/ad?name=splash.html&as=catone.html");
		PWSplashScreenActivity splash = start();
		waitFor(() -> prefs.getString("splashAdString", "").contains("empty.gif"));
		newsOpened(splash);
		assertEquals(View.GONE, splash.findViewById(R.id.splashad).getVisibility());
	}
}
