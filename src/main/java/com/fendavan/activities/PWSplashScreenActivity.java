/*
 * Shows a splash screen, counts launches in preferences, then leaves for the news screen once
 * setup is done and any splash ad has had its turn. On each start two background tasks run.
 * UpdateConfiguration downloads or reuses a config SQLite file, copies its keyvalue rows into the
 * shared config map and starts a timer. LoadAdAsync fetches splash ad HTML into preferences, shows
 * it in a WebView and sets adLoaded. The timer opens the news screen after TIMEOUT if no ad
 * arrived, or after splashdelay seconds of ad display. onStop closes the database, cancels the
 * timer and finishes the activity.
 */
package com.fendavan.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.fendavan.PWApplication;
import com.fendavan.bow.R;
import com.fendavan.receivers.PWAppWidgetProvider;
import com.fendavan.utils.PWConfigUtil;
import com.fendavan.utils.PWFileUtility;
import com.fendavan.utils.PWUiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PWSplashScreenActivity extends Activity {

	private static final String TAG = "PWSplashScreenActivity";

	/**
	 * Timer tick in milliseconds; the ad countdown in the timer task adds one tick per run.
	 */
	protected static long INTERVAL = 1000;
	/**
	 * Milliseconds to wait for an ad before moving on; with the 1000 ms tick the tenth run of the
	 * timer task reaches it.
	 */
	protected static long TIMEOUT = 10000;

	private PWApplication pwApp;
	protected WebView webView;
	/**
	 * Written on the main thread by the ad task and its onPreExecute, read on the Timer thread,
	 * hence volatile.
	 */
	protected volatile boolean adLoaded;

	private SharedPreferences prefs;

	/**
	 * Shared by both tasks. UpdateConfiguration.onPreExecute replaces it with a new synchronized
	 * map each start, and LoadAdAsync reads it from its background thread.
	 */
	protected Map<String, String> config;

	/**
	 * Wall-clock span, in ms, from the config task's onPreExecute to its onPostExecute.
	 */
	protected long startConfigTimer;
	protected long stopConfigTimer;
	protected long configTime;

	private SQLiteDatabase configDB;

	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pw_splash_screen);
		pwApp = (PWApplication) getApplication();
		prefs = getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);
		// Defaults to true, so a fresh install with no preferences file counts as a first run.
		boolean firstRun = prefs.getBoolean("firstRun", true);

		// Tablets may rotate freely; when the splash opens in portrait the header gets the
		// portrait artwork instead of the layout's default.
		if(PWUiUtils.isHoneycombTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			// If the splash orientation is portrait
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				ImageView header = (ImageView) findViewById(R.id.header_logo_view);
				header.setBackgroundResource(R.drawable.splash_portrait);
			}
		}

		SharedPreferences.Editor editor = prefs.edit();

		// If this is the first time the app is run, fill preferences
		if (firstRun) {
			// Records the first launch: the flag is cleared so later starts take the else branch,
			// and the launch count starts at 1.
			editor.putBoolean("firstRun", false);
			editor.putInt("numberOfLaunches", 1);
			editor.putLong("firstLaunchDate", System.currentTimeMillis());
			editor.commit();

			// In Honeycomb, enable the news widget
			if(PWUiUtils.atLeastHoneycomb()) {
				PackageManager packageManager = this.getPackageManager();
				ComponentName componentName = new ComponentName(this.getApplicationContext(), PWAppWidgetProvider.class);

				packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						0);

			}
		} else {
			// number of subsequent launches
			int numberOfLaunches = prefs.getInt("numberOfLaunches", 1);
			editor.putInt("numberOfLaunches", ++numberOfLaunches);
			editor.commit();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		// execute() runs onPreExecute at once on this thread, so config already exists when
		// LoadAdAsync is started next and its background code reads it.
		new UpdateConfiguration().execute();

		new LoadAdAsync().execute();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The config task opens and closes this database itself; this closes it if the activity
		// stops between those two steps.
		if (configDB != null && configDB.isOpen()) {
            configDB.close();
		}
		// Leaving before the timer fires must not open the news screen later.
		if (timer != null) {
			timer.cancel();
		}

		// The splash does not survive being left; the next launch builds a new instance and counts
		// again.
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
	/**
	 * Its onPostExecute reads the local config database and starts the timer that ends the splash.
	 */
	private class UpdateConfiguration extends AsyncTask<URL, Integer, Boolean> {

		private SharedPreferences prefs;
		private PWApplication pwApp;
		private PWConfigUtil configUtil;
		private ProgressDialog pd;
		private File configFile;
		private boolean needsUpdate;
		private long duration;
		private static final String TAG = "PWCloudConfiguration";
		private PWFileUtility fileUtility;

		protected void onPreExecute() {
			super.onPreExecute();
			startConfigTimer = System.currentTimeMillis();
			pwApp = (PWApplication) getApplicationContext();
			this.fileUtility = PWFileUtility.getPwFileUtility(PWSplashScreenActivity.this);
			this.prefs = getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);
			config = Collections.synchronizedMap(new HashMap<String, String>());
			this.configUtil = new PWConfigUtil(getApplicationContext(), this.pwApp);
			// Default ad display time in ms; onPostExecute replaces it with splashdelay before the
			// timer starts.
			this.duration = 3000;
		}

		protected Boolean doInBackground(URL... url) {

			try {
				SharedPreferences.Editor editor = prefs.edit();

				// The config is treated as out of date when the local version does not match the
				// one published at the version URL.
				needsUpdate = !this.configUtil.isAtLatestVersion(getResources().getString(R.string.brand_config_ver_url));

				// A current version still needs the file itself, which may not have been saved yet.
				if(needsUpdate || !new File(this.pwApp.getFilesDir() + "/" + getString(R.string.local_config_file_name)).exists()) {
					configFile = this.configUtil.downloadConfig(new URL(getResources().getString(R.string.brand_config_url)));
				} else {
					// With no update needed, the previously saved local file is reused.
					configFile = new File(this.pwApp.getFilesDir() + "/" + getString(R.string.local_config_file_name));
				}

				// The path is saved only for a file that exists, so a failed download leaves the
				// earlier saved path in place.
				if (configFile.exists()) {

					editor.putString("configDatabasePath", configFile.getPath());
					editor.commit();
				}
			} catch (MalformedURLException e) {
				Log.e(TAG, "PWCONFIG - Malformed URL for brand binary", e);
				return false;
			}
			return true;
		}
		
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			stopConfigTimer = System.currentTimeMillis();
			configTime = stopConfigTimer - startConfigTimer;

			// Opens the saved path, falling back to the file just resolved; read-only since the
			// splash only reads key-value pairs.
			configDB = SQLiteDatabase.openDatabase(prefs.getString("configDatabasePath", configFile.getPath()), null, SQLiteDatabase.OPEN_READONLY
					| SQLiteDatabase.NO_LOCALIZED_COLLATORS);

			String sql = "SELECT * FROM keyvalue;";
			Cursor configCursor = configDB.rawQuery(sql, null);


			if (configCursor.moveToFirst()) {
				while (!configCursor.isAfterLast()) {
					// Column 1 is the key and column 2 the value; each "~" in a value becomes the
					// app's files directory, e.g. "~/img/a.png" becomes "<filesDir>/img/a.png".
					config.put(configCursor.getString(1),
							configCursor.getString(2).replaceAll("~",
                                    PWSplashScreenActivity.this.getFilesDir().getPath()));
					configCursor.move(1);
				}
			}
			configCursor.close();
			configDB.close();

			// splashdelay holds seconds, e.g. "5" gives 5000 ms of ad display.
			duration = Long.parseLong(config.get("splashdelay")) * 1000;

			// Update Splash Ad Url
			SharedPreferences.Editor editor = prefs.edit();
			// Stored so a later launch has an ad URL before its own config is loaded.
			editor.putString("splashAdUrl", config.get("splash-advertisement"));
			editor.commit();

			TimerTask task = new TimerTask() {
				long elapsed = 0;
				long adDuration = 0;

				public void run() {
					elapsed += INTERVAL;
					try {
						// With the defaults, and no ad yet, the news screen opens on the tenth
						// tick (elapsed 10000). Once adLoaded is true this branch is skipped and
						// only adDuration counts.
						if (elapsed >= TIMEOUT && !adLoaded) {
							Intent intent = new Intent(PWSplashScreenActivity.this, PWNewsActivity.class);
							startActivity(intent);
							timer.cancel();
						} else if (adLoaded) {
							// The tick that first sees the ad counts too: with a 3000 ms duration
							// and the ad seen on tick 3, ticks 3, 4 and 5 add up to 3000 and the
							// news screen opens on tick 5.
							adDuration += INTERVAL;
							if (adDuration >= duration) {
								Intent intent = new Intent(PWSplashScreenActivity.this, PWNewsActivity.class);
								startActivity(intent);
								timer.cancel();

							}

						}
					} catch(Error e) {
						Log.d(TAG, "SPLASH-TEST, " + e);
					}
				}
			};
			// Runs on a background thread, so run() starts the activity from outside the main
			// thread. A splash already left schedules nothing.
			if (!isFinishing()) {
				timer = new Timer();
				timer.scheduleAtFixedRate(task, INTERVAL, INTERVAL);
			}
		}
	}

	private class LoadAdAsync extends AsyncTask<URL, Integer, Boolean> {

		private final static String TAG = "PWSplashScreenActivity#loadAdAsync";

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Reset on every start so the timer waits for this start's ad, not a flag left from a
			// previous one.
			adLoaded = false;

		}

		@Override
		protected Boolean doInBackground(URL... url) {

			// Offline, the task returns false and adLoaded stays false, so the timer takes the
			// TIMEOUT path.
			if (pwApp.isOnline()) {

                InputStream is = null;

                try {
                    prefs = getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);

					String splashAdUrl = null;

					// If config is available use it, otherwise use the preferences, or finally the R.string
					if(config != null) {
						splashAdUrl = config.get("splash-advertisement");
					}
					if(splashAdUrl == null) {
						splashAdUrl = prefs.getString("splashAdUrl", null);
					}
					if(splashAdUrl == null) {
						splashAdUrl = getResources().getString(R.string.splash_ad_default);
					}
					URL adUrl = new URL(splashAdUrl);

                    is = adUrl.openStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));

                    String line = null;

                    // The fetched body replaces the <content> placeholder, centred with no margin;
                    // lines are joined without line breaks.
                    String htmltemplate = "<html><head></head><body style=\"margin:0; text-align: center;\"><content></body></html>";
                    StringBuilder stringbuilder = new StringBuilder();


                    while((line = br.readLine()) != null) {
                        stringbuilder.append(line);
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("splashAdString", htmltemplate.replace("<content>", stringbuilder.toString()));
                    editor.commit();


                    // The stream is closed here and again in finally; the finally close also
                    // covers the exception paths.
                    is.close();

                } catch (MalformedURLException e) {
					Log.e(TAG, "Exception: ", e);
					return false;
				} catch (IOException e) {
					Log.e(TAG, "Exception: ", e);
					return false;
				} finally {
					try {
                        if(is != null) {
                            is.close();
                        }

                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
					}
				}
				return true;
			}
			return false;

		}

		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			// Runs on the main thread, so the WebView can be touched here.
			if (success) {
				webView = (WebView) findViewById(R.id.splashad);
				webView.clearCache(false);
				webView.clearView();

				String html = prefs.getString("splashAdString", "");

				// An ad whose HTML contains "empty.gif" stays hidden, yet adLoaded is still set,
				// so the splash waits the full ad duration.
				if(!html.contains("empty.gif")) {
					webView.loadData(html, "text/html", "utf-8");

					webView.setVisibility(View.VISIBLE);
					webView.bringToFront();
				}
				adLoaded = true;
			}

		}
	}

}
