/*
 * Shows a grid of videos read from a local SQLite file and keeps that file current by downloading
 * either a binary patch or a full zip pack. The screen also offers title search, an ad banner and
 * links to sibling screens. onCreate loads the key/value config that every path and URL comes
 * from. onStart starts LoadVideosAsync and LoadAdAsync plus the analytics sessions.
 * LoadVideosAsync checks the version, downloads, unzips and reads the video table into the
 * application's shared list, which its onPostExecute copies into the adapter. The main-thread
 * database field is opened in onResume and during search, and closed in onPause and after each
 * query.
 */
package com.fendavan.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.omniture.AppMeasurement;
import com.fendavan.PWApplication;
import com.fendavan.bow.R;
import com.fendavan.data.PWVideo;
import com.fendavan.pwpulltorefresh.library.PullToRefreshBase;
import com.fendavan.pwpulltorefresh.library.PullToRefreshGridView;
import com.fendavan.utils.OpenVCDiffWrapper;
import com.fendavan.utils.PWBinaryDiffUtil;
import com.fendavan.utils.PWCompressionManager;
import com.fendavan.utils.PWFileUtility;
import com.fendavan.utils.PWUiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PWVideosActivity extends SherlockActivity {
	
	private static final String TAG = "PWVideosActivity";
	
	protected PullToRefreshGridView gridView;
	protected PWCloudVideosAdapter pwVideosAdapter;
	/**
	 * Handed to the adapter by reference, so the adapter's setVideos clears and refills this same
	 * list object.
	 */
	protected ArrayList<PWVideo> playlist = new ArrayList<PWVideo>();
	
	/**
	 * Main-thread handle to the local videos database. It is reopened lazily whenever it is null
	 * or closed, because onPause and each search query close it.
	 */
	protected SQLiteDatabase database;
	
	/**
	 * Filled in onCreate from the keyvalue table, with column 1 as the key and column 2 as the
	 * value. Every "~" in a value is replaced by the files directory, so "~/videos/" becomes
	 * "<filesDir>/videos/".
	 */
	protected Map<String, String> config;
	
	protected String videosDBVersionUrl;
	protected String remoteVideosDBFile;
	
	protected String localDBPath;
	protected String videosLocalPath;
	
	private WebView webView;
	private SharedPreferences prefs;
	
	private PWApplication pwApp;
	
	private AppMeasurement siteCat;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_videos);

		pwApp = (PWApplication)getApplication();
		
		gridView = (PullToRefreshGridView)findViewById(R.id.pw_videos_gridview);
		gridView.setEmptyView(findViewById(R.id.emptyview));
		
		config = new HashMap<String, String>();
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.brand_logo);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(R.string.videos);
		
		if(!pwApp.isOnline()) {
			TextView emptyView = (TextView)findViewById(R.id.emptyview);
			emptyView.setText(getText(R.string.empty_videos_no_connection));
		}

		// The config must be read here, before any field below is set, because every local path
		// and remote URL comes from these rows.
		SQLiteDatabase configDatabase = pwApp.openConfigDatabase();
		String configValuesQuery = "SELECT * FROM keyvalue;";
		Cursor configCursor = configDatabase.rawQuery(configValuesQuery, null);

		if (configCursor.moveToFirst()) {
			while (!configCursor.isAfterLast()) {
				config.put(configCursor.getString(1), configCursor.getString(2).replaceAll("~", getFilesDir().getPath()) );
				configCursor.move(1);
			}
			configCursor.close();
			configDatabase.close();
		}
	
		// Reached whether or not any row was found, so the handles are also released when the
		// keyvalue table is empty.
		configCursor.close();
		configDatabase.close();
		
		// These four keys must be present in the config. The two path values are dereferenced at
		// once, so a missing path key stops onCreate with a NullPointerException.
		localDBPath = config.get("videos-local-db-path").replaceAll("~", getFilesDir()	.getPath());
		videosLocalPath = config.get("videos-local-path").replaceAll("~", getFilesDir().getPath());
		videosDBVersionUrl = config.get("videos-version-url");
		remoteVideosDBFile = config.get("videos-db-file");
		
		pwVideosAdapter = new PWCloudVideosAdapter(this, playlist);

		// Only the next line depends on this test. The adapter and listeners below are set up on
		// every device.
		if (!PWUiUtils.isHoneycombTablet(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
			gridView.getRefreshableView().setAdapter(pwVideosAdapter);
			gridView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent intent = new Intent(PWVideosActivity.this, PWVideoPlayer.class);
					// The player receives the full-length video path and title as extras. The
					// position indexes the adapter's current list, which after a search holds only
					// the matching rows.
					intent.putExtra("VIDEO_URL", pwVideosAdapter.getItem(position).getVideoFullLengthPath());
					intent.putExtra("VIDEO_TITLE", pwVideosAdapter.getItem(position).getTitle());
					startActivity(intent);
				}
			});
			
			gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Each pull starts a fresh load task, and that task's onPostExecute ends the
					// refresh animation.
					new LoadVideosAsync().execute();
				}
			});
			
			pwVideosAdapter.registerDataSetObserver(new DataSetObserver() {
				
				@Override
				public void onChanged() {
					gridView.invalidate();
				}
				
				@Override
				public void onInvalidated() {
					gridView.invalidate();
				}
			});
			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.pw_video_action_bar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each tab starts its own activity. The video tab starts another instance of this same
		// screen rather than staying on this one.
		switch(item.getItemId()) {
			case(R.id.latestnews_tab):
				Intent intent = new Intent(this, PWNewsActivity.class);
				startActivity(intent);
				break;
			case(R.id.mostviewed_tab):
				Intent intent2 = new Intent(this, PWMostViewedActivity.class);
				startActivity(intent2);
				break;
			case(R.id.video_tab):
				Intent intent3 = new Intent(this, PWVideosActivity.class);
				startActivity(intent3);
				break;
			case(R.id.saved_tab):
				Intent savedIntent = new Intent(this, PWSavedActivity.class);
				startActivity(savedIntent);
				break;
			case(R.id.search_tab):
				
				// Search is offered only once the database file exists. Until the first download
				// and unzip it does not, and this item then does nothing.
				File dbFile = new File(localDBPath);
				if (dbFile.exists()) {
					if( database==null || !database.isOpen() )
						database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					
					final EditText searchBox = (EditText)findViewById(R.id.EditText);
					final ImageButton cancelSearchButton = (ImageButton)findViewById(R.id.cancelButton);
					final TextView emptyView = (TextView)findViewById(R.id.emptyview);
					searchBox.setVisibility(View.VISIBLE);
					cancelSearchButton.setVisibility(View.VISIBLE);
					
					// Listeners are installed again each time search is chosen, replacing the
					// previous ones on the same views.
					cancelSearchButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							searchBox.clearComposingText();
							searchBox.setText("");
							searchBox.setVisibility(View.GONE);
							cancelSearchButton.setVisibility(View.GONE);
							emptyView.setText(R.string.empty_list_text);
							// Load all the videos
							if( database==null || !database.isOpen() )
								database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
							
							// Cancelling restores the full list, newest first by pubdate, and then
							// closes the handle, which the next search or onResume reopens.
							Cursor cursor = database.query("video", new String[] { "idx", "thumbpath", "videostillurl", "videoFullLength", "title", "description", "length", "pubdate" }, null, null, null, null, "pubdate DESC", null);
							pwVideosAdapter.setVideos(PWVideo.READ_FROM_CURSOR(cursor));
							
							cursor.close();
							database.close();
						}
					});
					searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if( database==null || !database.isOpen() )
								database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
							// Search the video titles for the text in "v"
							String sqlQuery = "Select * FROM video WHERE title LIKE ? ORDER BY pubdate DESC;";
							// The typed text is bound as a parameter and wrapped in % wildcards,
							// so typing "goal" matches any title containing "goal" anywhere.
							Cursor cursor = database.rawQuery(sqlQuery, new String[] { "%" + v.getText() + "%" });
							if(cursor.getCount() == 0)
								emptyView.setText(R.string.no_video_search_results_text);
							pwVideosAdapter.setVideos(PWVideo.READ_FROM_CURSOR(cursor));
							cursor.close();
							database.close();
							// Returning false leaves the editor action to the default handling
							// after the results are shown.
							return false;
						}
					});
				}
				
				break;
		}
		
		// Every item, including the tabs handled above, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		
		pwApp = (PWApplication)getApplication();
		
		// Try to load up the videos
		LoadVideosAsync videosTask = new LoadVideosAsync();
		// Loads whatever is cached or downloadable each time the screen becomes visible.
		videosTask.execute();
		
		prefs = getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);
		
		// Add the Omniture Tracking
		siteCat = pwApp.getSiteCat();
		// The tracking account comes from config, so it is only correct once onCreate has filled
		// the map.
		siteCat.account = config.get("sitecat-account");
		siteCat.pageName = "Android - Videos";
		siteCat.track();
		
		
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		String flurryAppKey = config.get("flurryAppKey");
		// The session opened here is closed by onEndSession in onStop.
		FlurryAgent.onStartSession(this, flurryAppKey);
		try {
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("Videos");
		}catch (Exception e) {
			Log.e(TAG, "Flurry Exception: ", e);
		}

		// Load our Advertisement at the bottom..
		
		LoadAdAsync webViewTask = new LoadAdAsync();
		webViewTask.execute();
		
		// Reload the videos if the last update was more than half an hour ago
		long currenttime = System.currentTimeMillis();
		// 1800000 ms is 30 minutes, and the stored time defaults to 0, so a first run always
		// passes. For example, 2,700,000 ms (45 minutes) since the last update queues a second
		// LoadVideosAsync alongside the one above, while 600,000 ms does not.
		if(currenttime - prefs.getLong("lastVideosUpdate", 0) > 1800000 && pwApp != null) {
			LoadVideosAsync newsAsync = new LoadVideosAsync();
			newsAsync.execute();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reopens the handle that onPause closed, but only once the database file has been created
		// by a download.
		File dbFile = new File(localDBPath);
		if (dbFile.exists()) {
			if( database==null || !database.isOpen() )
				database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}		
	}
	
	@Override
	protected void onPause() {
		// The handle is closed whenever the screen leaves the foreground, so any later use must
		// reopen it first.
		if( database!=null && database.isOpen() ){
			database.close();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		
		// When the application flags that configuration is needed, this screen finishes on stop
		// and is not kept in the back stack.
		if(PWApplication.needsConfig) {
			finish();
			}
		
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and asks for confirmation. "Yes" sends the task to the background and
		// finishes this screen, while "No" just dismisses the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.app_name)
					.setMessage(R.string.quitMessage)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									moveTaskToBack(true);
									finish();
								}
							}).setNegativeButton(R.string.no, null).show();

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	/**
	 * Wraps the list given at construction. setVideos replaces its contents in place and then
	 * notifies observers, which triggers the grid invalidation registered in onCreate.
	 */
	private class PWCloudVideosAdapter extends BaseAdapter {
		private ArrayList<PWVideo> videos = new ArrayList<PWVideo>();
		private Context videoContext;

		public PWCloudVideosAdapter(Context context, ArrayList<PWVideo> videos) {
			videoContext = context;
			this.videos = videos;
		}

		public ArrayList<PWVideo> getVideos() {
			return videos;
		}

		public void setVideos(ArrayList<PWVideo> videos) {
			this.videos.clear();
			this.videos.addAll(videos);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public PWVideo getItem(int i) {
			return videos.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0, so the row id passed to click listeners carries no meaning,
			// and clicks use the position instead.
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View videoThumb = view;

			// Reuses a recycled cell when the grid supplies one and inflates grid_item only for
			// new cells.
			if (videoThumb == null) {
				videoThumb = getLayoutInflater().inflate(R.layout.grid_item,
						null);
			}

			PWVideo video = videos.get(i);

			TextView tv = (TextView) videoThumb
					.findViewById(R.id.grid_item_text);
			tv.setText(video.getTitle());

			ImageView iv = (ImageView) videoThumb
					.findViewById(R.id.grid_item_image);
			
			// The thumbnail is decoded from disk on each bind, on the UI thread. When the file is
			// absent, decodeFile returns null and the image is cleared.
			Bitmap bmImg = BitmapFactory.decodeFile(videosLocalPath+video.getThumbPath());
			iv.setImageBitmap(bmImg);
			iv.setAdjustViewBounds(true);
			// With adjustViewBounds on, the image is scaled to at most 67 pixels high while
			// keeping its aspect ratio.
			iv.setMaxHeight(67);

			return videoThumb;
		}
	}
	
	
	/**
	 * Fetches the ad HTML, stores it wrapped in a page template under videoAdString, and shows it
	 * in the WebView unless it is the empty placeholder.
	 */
	private class LoadAdAsync extends AsyncTask<URL, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(URL... params) {
			// When offline, nothing is fetched and the result is false, so onPostExecute leaves
			// the WebView unchanged.
			if (pwApp.isOnline()) {
				try {
					
					prefs = getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);
					
					String url = config.get("videos-advertisement");
					URL adUrl = new URL(url);
					InputStream in = adUrl.openStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					
					// The <content> placeholder is replaced by the fetched lines joined with no
					// separators, because readLine strips line breaks.
					String htmltemplate = "<html><head></head><body style=\"margin:0; text-align: center;\"><content></body></html>";
				    StringBuilder content = new StringBuilder();		
					// read each line of the advertisement
		            String line;
		            while ((line = br.readLine()) != null) {
		                content.append(line);
		            }
		            
		            SharedPreferences.Editor editor = prefs.edit();
		            editor.putString("videoAdString", htmltemplate.replace("<content>", content.toString()));
		            editor.commit();
		            
		            in.close();
		            
	
				} catch (MalformedURLException e) {
					Log.e("PWVideosActivity", "Exception: ", e);
					return false;
	
				} catch (IOException e) {
					Log.e("PWVideosActivity", "Exception: ", e);
					return false;
				}
				
				return true;
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
		    if(result) {
		    	// Load our Advertisement at the bottom..
				webView = (WebView) findViewById(R.id.videoadwebview);
				webView.clearCache(false);
				webView.clearView();
				
				String html = prefs.getString("videoAdString", "");
				// A response containing "empty.gif" is treated as "no ad", and the WebView keeps
				// its current visibility.
				if(!html.contains("empty.gif")) {
					webView.loadData(html, "text/html", "utf-8");
					webView.setVisibility(View.VISIBLE);
				}
				 		
		    }
			
		}
	}
	
	
	
	
	
	/**
	 * Runs the download pipeline off the UI thread: version check, patch or full pack, unzip, and
	 * then reading the video table into the application's list.
	 */
	private class LoadVideosAsync extends AsyncTask<URL, Integer, Boolean> {
		
		private ProgressDialog dialog;
		private PWFileUtility fileUtility;
		private String pwVideosVersionPath;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(URL... params) {
			
			fileUtility = PWFileUtility.getPwFileUtility(PWVideosActivity.this);
			PWBinaryDiffUtil binaryDiffUtil = PWBinaryDiffUtil.getPwBinaryDiffUtil(PWVideosActivity.this);

				prefs = getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				
				File fullfile = null;
				// Target of a successful patch, kept in the files directory and reused on every
				// run.
				File patchedFile = new File(getFilesDir(), "patched.zip");
				boolean patchSuccessful = false;
			
				if (pwApp.isOnline()) {
					
					String versionUrl = config.get("binary-diff-version-url");
					String appkey = getString(R.string.appkey);
					String contentType = getString(R.string.content_type_videos);
					String name = config.get("videos-file-name");
					// The version installed last is sent to the version check, and it is empty on
					// a first run.
					String latestVideosVersion = prefs.getString("videosLatestVersion", "");
					
					String response = binaryDiffUtil.checkVersion(versionUrl, appkey, contentType, name, latestVideosVersion);
					
					Log.d(TAG, "BINARY-DIFF - Video Version Check: " + response);
					
					try{
						// If processResponse returns true, a patch is attempted. If it returns
						// false while the application already holds a non-empty list, the task
						// ends with false and nothing is reloaded. A false result with no cached
						// list falls through to the full download below.
						if(binaryDiffUtil.processResponse(response, R.string.videostype)) {
							
							String patchFileURL = prefs.getString("videosPatchFileUrl","");
							String binaryPath = prefs.getString("fullVideosBinaryPath", "");
							
							// A patch needs both a patch URL and the path of the previous full
							// pack, so a first install, which has no stored pack path, skips to
							// the full download.
							if(binaryPath.length() > 0 && patchFileURL.length() > 0) {
								// Get the patch file
								File patchFile = fileUtility.downloadFile(new URL(patchFileURL), "videos-patch-file.patch"); 
								Log.d(TAG, "BINARY-DIFF - Patch File downloaded: " + patchFile.getPath());
								
								OpenVCDiffWrapper vcDiff = new OpenVCDiffWrapper();
								
								if(patchFile != null && binaryPath.length() > 0) {
									if(patchFile.exists() && new File(binaryPath).exists()) {
										// The old pack plus the downloaded patch produce
										// patched.zip, and the patch counts only if both input
										// files exist on disk.
										patchSuccessful = vcDiff.applyPatch(binaryPath, patchFile.getAbsolutePath(), patchedFile.getAbsolutePath());
										Log.d(TAG, "BINARY-DIFF - JNI applyPatch called: " + patchFile.getPath());
									} 
									
									if (patchSuccessful) {
										String tempVideosVersion = prefs.getString("tempVideosVersion", "");
										if(tempVideosVersion.length() > 0)
											editor.putString("videosLatestVersion", tempVideosVersion);
										fullfile = patchedFile;
									} 
								} 
								
							}
						} else if(pwApp.getVideosList() != null && pwApp.getVideosList().size() != 0) {
							// We don't need to update videos!
							Log.d(TAG, "Videos are up to date, no need to download");
							return false;
						}
						
						// Runs whenever no patch was applied, for example when the URLs are
						// missing or the patch failed. The downloaded pack's path is stored as the
						// base for the next patch.
						if(!patchSuccessful) {
							Log.d(TAG, "BINARY-DIFF - Patch unsuccessful, need to download full content pack");
							String fullFileUrl = prefs.getString("fullVideosContentPackUrl", "");
							File localZipPath = fileUtility.downloadFile(new URL(fullFileUrl), config.get("videos-file-name") + ".zip");
							
							Log.d(TAG, "Downloaded full file, does it exist? " + localZipPath.exists());
							editor.putString("fullVideosBinaryPath", localZipPath.getPath());
							editor.commit();
							
							fullfile = localZipPath;
						}
							
					} catch (IOException e){
						// After an I/O failure, fullfile stays null, so the existing extracted
						// files are kept and the database read below still runs.
						Log.e(TAG, "Error: " + e.getMessage());
					}
						 
				}
				
				if(fullfile != null && fullfile.exists()) {
					
					// The old extracted tree is deleted before unzipping, so files missing from
					// the new pack do not survive.
					fileUtility.deleteRecursive(videosLocalPath);
					PWCompressionManager compression = new PWCompressionManager(fullfile.getPath(), videosLocalPath);
					compression.unzip();
					// Records tempVideosVersion as installed only after the unzip, for both the
					// patch and the full-download paths.
					editor.putString("videosLatestVersion", prefs.getString("tempVideosVersion", "")); 
					editor.commit();

				} 
				
				
				// The table is read whether or not anything was downloaded, so an offline start
				// still shows the previous content.
				if( !new File(localDBPath).exists() ) {
					Log.e("PWVideosActivity", "Database not initialized, possible config error?");
				}
				else if (new File(localDBPath).exists()) { // If the Database file exists!
					// Its own handle: the screen's database field belongs to the main thread.
					SQLiteDatabase database = SQLiteDatabase.openDatabase(localDBPath,
							null,
							SQLiteDatabase.OPEN_READONLY
									| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					
					ArrayList<PWVideo> videos = new ArrayList<PWVideo>();
					
					Cursor cursor = database.query("video", new String[] {
							"idx", "thumbpath", "videostillurl", "videoFullLength", "title", "description", "length","pubdate" }, null, null, null, null, "pubdate DESC", null);
					
					
					if (cursor.moveToFirst()) {
					    while (!cursor.isAfterLast()) { 
					    	PWVideo video = new PWVideo(cursor);
					    	videos.add(video);
					        cursor.move(1);
					    }
					    
					    // Published on the application object, where the "up to date" check above
					    // and onPostExecute read it.
					    pwApp.setVideosList(videos);
					    
						cursor.close();
						database.close();
						
						return true;
					}
					// An empty table leaves the application's list unchanged and returns false.
					cursor.close();
					database.close();
					
					
				}
				
			return false;
		}


		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Reads the application's list regardless of the result, so a false result still shows
			// whatever list was cached earlier.
			playlist = pwApp.getVideosList();
			
			if(playlist != null && !playlist.isEmpty()) {
				pwVideosAdapter.setVideos(playlist);
				
				// Since we just updated the Dataset.. store the last update time in the prefs
				SharedPreferences.Editor editor = prefs.edit();
				// The update time is stored only when there is something to show, so an empty load
				// does not postpone the 30-minute reload in onStart.
				editor.putLong("lastVideosUpdate", System.currentTimeMillis());
				editor.commit();
				
			}
			// Falls back to the current time when no update has ever been stored.
			long longDate = prefs.getLong("lastVideosUpdate", System.currentTimeMillis());
			// Show the last updated date
			TextView ptrUpdated = (TextView)findViewById(R.id.pull_to_refresh_updated_at);
			// Formats the time with the default locale's short date and time style.
			ptrUpdated.setText("Last Updated: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(longDate));
			
			((PullToRefreshGridView)findViewById(R.id.pw_videos_gridview)).onRefreshComplete();
		}
	}
	
	
	
}
