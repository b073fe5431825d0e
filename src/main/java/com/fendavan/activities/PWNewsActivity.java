/*
 * Shows the latest-news article list, backed by a local read-only SQLite file whose paths and
 * settings come from a key/value config database read in onCreate. Pull-to-refresh and onStart run
 * CloudDBArticleDownload, which checks the remote version, fetches either a binary patch or a full
 * zip, unzips it into the news folder, re-reads the article table and hands the list to the
 * application object. Its onPostExecute then refreshes the list, the home-screen widget and the
 * tablet detail pane, and may open the rating dialogs. LoadAdAsync caches ad HTML in preferences
 * and shows it in a WebView, and SaveArticle copies an article's files and stores it through
 * ORMLite. The database field is shared by all these paths: each user reopens it when it is closed
 * and closes it after its query.
 */
package com.fendavan.activities;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.omniture.AppMeasurement;
import com.fendavan.PWApplication;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.data.PWArticleAdapter;
import com.fendavan.data.PWDatabaseHelper;
import com.fendavan.fragments.PWArticleDetailFragment;
import com.fendavan.pwpulltorefresh.library.PullToRefreshBase;
import com.fendavan.pwpulltorefresh.library.PullToRefreshListView;
import com.fendavan.receivers.PWAppWidgetProvider;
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
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * On tablets a detail fragment beside the list shows the tapped article, and the action bar adds
 * share, save and text-size items that act on that article.
 */
public class PWNewsActivity extends SherlockActivity {
	
	private final String TAG = "PWNewsActivity";
	
	/**
	 * Static, so the background task reaches it through the class; each onCreate replaces it with
	 * a new adapter bound to the new instance.
	 */
	public static PWArticleAdapter listAdapter;
	/**
	 * Given to the adapter at construction; CloudDBArticleDownload later points this field at the
	 * application's list, while the adapter keeps the list it was built with.
	 */
	private ArrayList<PWArticle> articleList = new ArrayList<PWArticle>();
	protected PWApplication pwApp;
	/**
	 * Opened read-only from localDBPath whenever a caller finds it null or closed, and closed
	 * again after each query and in onPause and onStop.
	 */
	protected SQLiteDatabase database;
	private SharedPreferences prefs;
	private PullToRefreshListView listView;
	private PWArticle article;
	/**
	 * Filled from the keyvalue table in onCreate, with every "~" in a value already replaced by
	 * the app's files directory path.
	 */
	protected Map<String,String> config;
	protected WebView webView;
	protected static String adhtml;
	private AppMeasurement siteCat;
	/**
	 * Path of the news SQLite file inside the unzipped content pack.
	 */
	protected String localDBPath;
	protected String newsDBVersionUrl;
	/**
	 * Folder the news zip is unzipped into; article paths and the detail views resolve against it.
	 */
	protected String newsLocalPath;
	protected String remoteNewsDBFile;
	/**
	 * Saved articles' assets are copied under this path plus "data".
	 */
	protected String savedLocalPath;
	/**
	 * Read from preferences with a default of 1; userFeedBack compares it with launchesUntilRate.
	 */
	protected int numberOfLaunches;
	/**
	 * Null until the tablet detail pane shows an article; the share and save menu items do nothing
	 * while it is null.
	 */
	protected PWArticle currentDisplayedArticleOnTablet;
	protected Boolean getUserFeedBack;
	protected int launchesUntilRate;
	protected int daysUntilRate;
	
	
	/**
	 * Runs in order: config load, path setup, list and listener wiring, then an initial fill from
	 * the local database if its file already exists, so the list shows content before any download
	 * finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_latest_news);
		this.pwApp = (PWApplication) getApplication();
		// LoadAdAsync reopens this same preference file, so the ad HTML it stores is visible here.
		prefs = getSharedPreferences("PWNewsReaderPrefs",
                Context.MODE_PRIVATE);
		config = new HashMap<String, String>();
		this.getUserFeedBack = false;
		
		ActionBar ab = getSupportActionBar();
		ab.setIcon(R.drawable.brand_logo);
		ab.setDisplayShowTitleEnabled(true);
		ab.setTitle(R.string.latest_news);
		ab.setHomeButtonEnabled(false);
		
		// Column 1 is the key and column 2 the value; a value of "~/news" becomes "<files
		// dir>/news".
		SQLiteDatabase configDatabase = pwApp.openConfigDatabase();
		String configValuesQuery = "SELECT * FROM keyvalue;";
		
		Cursor configCursor = configDatabase.rawQuery(configValuesQuery, null);
		
		if (configCursor.moveToFirst()) {
		    while (!configCursor.isAfterLast()) {
		    	config.put(configCursor.getString(1), 
		    			configCursor.getString(2).replaceAll("~", 
		    					this.getFilesDir().getPath()));
		    	// Steps one row at a time until the cursor passes the last row.
		    	configCursor.move(1);
		    }
		    configCursor.close();
		    configDatabase.close();
		}
		
		// config.get returns null for a missing key, and calling replaceAll on it would throw
		// NullPointerException, so the config table must contain each of these keys.
		this.localDBPath = config.get("latestnews-local-db-path").replaceAll("~", 
				this.getFilesDir().getPath());
		this.newsLocalPath = 
				config.get("latestnews-local-path").replaceAll("~", 
						this.getFilesDir().getPath());
		this.savedLocalPath = config.get("saved-local-path").replaceAll("~", 
				this.getFilesDir().getPath());
		this.newsDBVersionUrl = config.get("latestnews-version-url");
		this.remoteNewsDBFile = config.get("latestnews-db-file");
		numberOfLaunches = prefs.getInt("numberOfLaunches", 1);
		// parseInt throws NumberFormatException unless both rate values are plain integers.
		daysUntilRate = Integer.parseInt(config.get("days-until-rate"));
		launchesUntilRate = Integer.parseInt(config.get("launches-until-rate"));
		listView = (PullToRefreshListView) findViewById(R.id.news_listview);
		listView.setEmptyView(findViewById(R.id.emptyview));
		
		// When offline, the empty view explains that there is no connection, and needsConfig makes
		// onStop finish this activity.
		if (!pwApp.isOnline()) {
			TextView emptyView = (TextView) findViewById(R.id.emptyview);
			emptyView.setText(getText(R.string.empty_list_no_connection));
			PWApplication.needsConfig = true;
		}
			
		// With no stored update time the default 0 is formatted, so the label shows the epoch
		// start in local time.
		long longDate = prefs.getLong("lastNewsUpdate", 0);
		TextView tv = (TextView) findViewById(R.id.pull_to_refresh_updated_at);
		tv.setText("Last Updated: " + 
				DateFormat.getDateTimeInstance(
						DateFormat.SHORT, 
                        DateFormat.SHORT).format(
                        		longDate));

		// The observer invalidates the list on every change, and setNotifyOnChange(true) makes
		// addAll and similar calls send that change notification themselves.
		listAdapter = new PWArticleAdapter(this, R.layout.list_row, articleList);
		listAdapter.registerDataSetObserver(new DataSetObserver() {
		     @Override
		     public void onChanged(){
		    	 listView.invalidate();
		     }
		    
		    @Override
		    public void onInvalidated() {
		    	listView.invalidate();
		    }

		   });
		listAdapter.setNotifyOnChange(true);
		// The pull-to-refresh widget wraps a plain ListView, and the adapter and listeners go on
		// that inner view.
		listView.getRefreshableView().setAdapter(listAdapter);
			
		// On a tablet the detail fragment is updated in place and the ad is reloaded for its pane;
		// on a phone PWArticleActivity opens with the article and the base path for its files.
		listView.getRefreshableView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
					// The item is looked up through the AdapterView instead of listAdapter, so the
					// position is resolved against whatever adapter the list actually holds.
					PWArticle article = (PWArticle) adapter.getItemAtPosition(position);
					if (PWUiUtils.isHoneycombTablet(PWNewsActivity.this)) {
						PWArticleDetailFragment articleDetailFragment = (PWArticleDetailFragment)
								getFragmentManager().findFragmentById(R.id.articleViewer);
						
						articleDetailFragment.updateContent(articleDetailFragment.getView(),article, 
								newsLocalPath, getIntent().getBooleanExtra("fromWidget", false));
						currentDisplayedArticleOnTablet = article;
						new LoadAdAsync().execute();
					} else {
						Intent intent = new Intent(PWNewsActivity.this,PWArticleActivity.class);
						intent.putExtra("article", article);
						intent.putExtra("baseurl", newsLocalPath);
						startActivity(intent);
						
					} 
			}
		});
		listView.setLongClickable(true);
		
		// Builds the long-press menu: both items carry the article's id as their item id, and
		// their order (0 for View, 1 for Save) is what onContextItemSelected switches on.
		listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenuInfo menuInfo) {
				AdapterContextMenuInfo info = 
					(AdapterView.AdapterContextMenuInfo) menuInfo;
				// The row layout's fourth child is a TextView holding the article's idx; parseInt
				// throws if its text is not a number.
				TextView tv = (TextView) ((ViewGroup) info.targetView).getChildAt(3);
				int articleID = Integer.parseInt(tv.getText().toString());
				menu.add(0, articleID, 0, "View Article");
				menu.add(1, articleID, 1, "Save Article");
				
			}
		});
		
		// Each pull starts a fresh download task; completion is signalled back through
		// onRefreshComplete in that task's onPostExecute.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new CloudDBArticleDownload().execute();
			}
		});
		// Only tablets may rotate; phones are locked to portrait.
		if (!PWUiUtils.isHoneycombTablet(this)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			if(this.getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_PORTRAIT) {
			}
		}  
		
		EditText editText = (EditText) findViewById(R.id.EditText01);
		final ImageButton cancelSearchButton = (ImageButton) findViewById(R.id.cancelButton);
    	ImageView headerSearchIcon = (ImageView) findViewById(R.id.header_search_icon);
		
		// The initial fill runs only when the news file exists, so on a first launch the list
		// stays empty until the download completes.
		File dbFile = new File(this.localDBPath);
		 if (dbFile.exists()) {
			if (this.database == null || !this.database.isOpen()) {
				this.database = SQLiteDatabase.openDatabase(this.localDBPath, null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
			// The same column list is queried in the search cancel handler and in
			// CloudDBArticleDownload.
			String[] columns = {"idx", "contentid","articlepath",
					"title", "pubdate", "body", "section", "contenturl", 
					"imageurl", "imageurl2","imageurl3","imageurlremote","imageurl2remote","imageurl3remote",
					"primarytag","secondarytag","synopsis", "rowsortkey"};
			Cursor cursor = this.database.query("article", columns,
	                null, null, null, null, "pubdate DESC", null);
	        
	       // READ_FROM_CURSOR turns the rows into articles tagged with the latest-news label,
	       // newest first, and addAll notifies the list.
	       listAdapter.addAll(PWArticle.READ_FROM_CURSOR(cursor, getResources().getString(R.string.latestnews)));
	       cursor.close();
	       database.close();
		 }
		
	}
	
	/**
	 * Tab items start other activities, the search item reveals the search field, and on tablets
	 * the remaining items act on the article in the detail pane.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final EditText editText;
		final ImageButton cancelSearchButton;
		WebSettings webSettings = null;
		TextView emptyView;
		
		// webSettings is taken from the detail pane's WebView, and the text-size items use it only
		// in the tablet menu.
		if (PWUiUtils.isHoneycombTablet(this)) {
			webView = (WebView)findViewById(R.id.webview);
			webSettings = webView.getSettings();  
		}
		switch (item.getItemId()) {
	      case R.id.latestnews_tab:
	        // Choosing the current tab still starts a new instance of this activity.
	        Intent intent = new Intent(this, PWNewsActivity.class);
	        startActivity(intent);
	        break;
	      case R.id.mostviewed_tab:
	    	    Intent mvAct = new Intent(this, PWMostViewedActivity.class);
		        startActivity(mvAct);
		        break;
	      case R.id.saved_tab:
	    	    Intent svAct = new Intent(this, PWSavedActivity.class);
		        startActivity(svAct);
		        break;
	      // Search reads the same local file; when the file does not exist yet the search field is
	      // not shown.
	      case R.id.search_tab:
	    	  /* Search Functionality */
	    	final File dbFile = new File(this.localDBPath);
	    	
			 if (dbFile.exists()) {
				 
				 if (this.database == null || !this.database.isOpen()) {
						this.database = SQLiteDatabase.openDatabase(this.localDBPath, null,
								SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					}
				 editText = (EditText) findViewById(R.id.EditText);
				 cancelSearchButton = (ImageButton) findViewById(R.id.cancelButton);
				 emptyView = (TextView) findViewById(R.id.emptyview);
				 editText.setVisibility(View.VISIBLE);
				 cancelSearchButton.setVisibility(View.VISIBLE);
				 // Cancel clears and hides the search UI, restores the normal empty-list text and
				 // adds the full article list again, newest first.
				 cancelSearchButton.setOnClickListener(new OnClickListener() {
				    	
			    	@Override
			    	public void onClick(View v) {
			    		editText.clearComposingText();
				    	editText.setText("");
				    	editText.setVisibility(View.GONE);
			    		cancelSearchButton.setVisibility(View.GONE);
			    		emptyView.setText(R.string.empty_list_text);
			    		if (database == null || !database.isOpen()) {
			    			database = SQLiteDatabase.openDatabase(localDBPath, null,
			    					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			    		}
			    		String[] columns = {"idx", "contentid","articlepath",
								"title", "pubdate", "body", "section", "contenturl",
								"imageurl", "imageurl2","imageurl3","imageurlremote","imageurl2remote","imageurl3remote",
								"primarytag","secondarytag","synopsis", "rowsortkey"};
						Cursor cursor = database.query("article", columns,
				                null, null, null, null, "pubdate DESC", null);
				       
				       listAdapter.addAll(PWArticle.READ_FROM_CURSOR(cursor, getResources().getString(R.string.latestnews)));
				       cursor.close();
				       database.close();
			    	}
			    	
			    });
				
				// The search runs when the keyboard's action key fires, not on each keystroke.
				editText.setOnEditorActionListener(new OnEditorActionListener(){
		    		
		    		@Override
		    		public boolean onEditorAction(TextView textView, int actionId,
		    				KeyEvent event) {
		    			if (database == null || !database.isOpen()) {
		    				database = SQLiteDatabase.openDatabase(localDBPath, null,
		    						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		    			}
		    			String query = "Select * from article WHERE title LIKE ?;";
		    			// The typed text is bound as a parameter and wrapped in wildcards, so
		    			// typing "oil" matches any title containing "oil", and quotes in the input
		    			// cannot break the SQL.
		    			Cursor cursor = database.rawQuery(query, new String[] {"%" + textView.getText() + "%"});
		    			// An empty result only changes the empty-view message; the list update
		    			// below still runs.
		    			if (cursor.getCount() == 0) {
				    		emptyView.setText(R.string.no_search_results_text);
				    	}
		    				listAdapter.addAll(PWArticle.READ_FROM_CURSOR(cursor,getResources().getString(R.string.latestnews)));
		    				cursor.close();
		    				database.close();
		    			// Returning false leaves the event unconsumed, so the editor also performs
		    			// its default action.
		    			return false;
		    		}
		    		
		    	});
					
			 }
	        break;
	      case R.id.video_tab:
	    	    Intent vidAc = new Intent(this, PWVideosActivity.class);
		        startActivity(vidAc);
		        break;
	      case R.id.share:
	    	  // Shares the pane's title as subject and its content URL as body through the system
	    	  // chooser.
	    	  if (this.currentDisplayedArticleOnTablet != null) {
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, 
							currentDisplayedArticleOnTablet.getTitle());
					i.putExtra(android.content.Intent.EXTRA_TEXT, 
							currentDisplayedArticleOnTablet.getContentUrl());
					startActivity(Intent.createChooser(i, "Share this Article"));
				}  
	    	  return true;
	      // Parent of the text-size submenu; returning true just marks the tap as handled.
	      case R.id.fonts:
	    	  return true;
	      case R.id.smallest:
	    	  // On Ice Cream Sandwich and later the zoom is a percentage (50, 75, 100, 125 or
	    	  // 150); older platforms use the coarse TextSize steps instead.
	    	  if (PWUiUtils.atLeastICS()) {
	    		  webSettings.setTextZoom(50);
	    	  } else {
	    		  webSettings.setTextSize(WebSettings.TextSize.SMALLEST);
	    	  }
	    	  return true;
	      case R.id.smaller:
	    	  if (PWUiUtils.atLeastICS()) {
	    		  webSettings.setTextZoom(75);
	    	  } else {
	    		  webSettings.setTextSize(WebSettings.TextSize.SMALLER);
	    	  }
	    	  return true;
	      case R.id.medium:
	    	  if (PWUiUtils.atLeastICS()) {
	    		  webSettings.setTextZoom(100);
	    	  } else {
	    		  webSettings.setTextSize(WebSettings.TextSize.NORMAL);
	    	  }
	    	  return true;
	      case R.id.larger:
	    	  if (PWUiUtils.atLeastICS()) {
	    		  webSettings.setTextZoom(125);
	    	  } else {
	    		  webSettings.setTextSize(WebSettings.TextSize.LARGER);
	    	  }
	    	  return true;
	      case R.id.largest:
	    	  if (PWUiUtils.atLeastICS()) {
	    		  webSettings.setTextZoom(150);
	    	  } else {
	    		  webSettings.setTextSize(WebSettings.TextSize.LARGEST);
	    	  }
	    	  return true;
	      case R.id.save:
	    	  if (currentDisplayedArticleOnTablet != null) {
	    		  SaveArticle saveArticle = new SaveArticle();
	  			  saveArticle.execute(currentDisplayedArticleOnTablet);
	    	  }
	    	  return true;
	      default:
	        return super.onOptionsItemSelected(item);
	    }
	    
		// Cases that break out of the switch, such as the tabs and search, reach this line, so the
		// superclass still sees the selection.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
    	// The tablet menu adds the share, save and font items that act on the detail pane.
    	if (PWUiUtils.isHoneycombTablet(this)) {
    		getSupportMenuInflater().inflate(R.menu.pw_action_bar_articles_tablet_menu, menu);
    	} else {
    		getSupportMenuInflater().inflate(R.menu.pw_action_bar_menu, menu);
    	}
    	return super.onCreateOptionsMenu(menu);
    }
	
	/*Open article on selected */
	
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
		Integer articleId = item.getItemId();
		PWArticle article = null;

		if (database == null || !database.isOpen()) {
			database = SQLiteDatabase.openDatabase(localDBPath, null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		}
		
		// articleId is an Integer, so only digits are concatenated into the SQL.
		String articleQuery = "SELECT * FROM article WHERE  idx=" + articleId + ";";
		Cursor contextItemCursor = database.rawQuery(articleQuery, null);
			// When no row matches, article stays null; Save is then skipped, while View still
			// starts the article screen.
			if (contextItemCursor.moveToFirst()) {
			    article = new PWArticle(contextItemCursor,getResources().getString(R.string.latestnews));
			}
		contextItemCursor.close();
		database.close();
		if (item.getOrder() == 0) {
			Intent intent = new Intent(PWNewsActivity.this,PWArticleActivity.class);
			intent.putExtra("article", article);
			intent.putExtra("baseurl", newsLocalPath);
			intent.putExtra("articleType", PWApplication.LATEST_NEWS);
			startActivity(intent);
		} else if (item.getOrder() == 1) {
			if (article != null) {
				SaveArticle saveArticle = new SaveArticle();
				saveArticle.execute(article);
			}
		}
		return true;
		
	}
	
	/**
	 * Starts Omniture and Flurry tracking and the ad load, then decides whether to download
	 * content.
	 */
	@Override
	protected void onStart() {
	     super.onStart();
	     this.pwApp = (PWApplication) getApplication();
	     /* Omniture and Flurry tracking */
	     this.siteCat = this.pwApp.getSiteCat();
	     this.siteCat.account = config.get("sitecat-account");
	     this.siteCat.pageName = getString(R.string.app_name) + "-" + "LatestNews";
	     this.siteCat.track();
	     FlurryAgent.setLogEnabled(true);
		 FlurryAgent.setLogEvents(true);
		 String flurryAppKey = config.get("flurryAppKey");
		 FlurryAgent.onStartSession(this, flurryAppKey);
		 try {
			 FlurryAgent.onPageView();
			 FlurryAgent.logEvent("LatestNews");
		 } catch (Exception e) {
			 Log.e(TAG, "Flurry Exception: ", e);
		 }
		 new LoadAdAsync().execute();
		 PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.news_listview);
    	 long currenttime = System.currentTimeMillis();
	     // A download starts when the last update is older than 30*60*1000 = 1,800,000 ms (30
	     // minutes), when the list is empty, or always on a tablet. For example, a phone updated
	     // 20 minutes ago with rows showing skips it.
	     if (((currenttime - prefs.getLong("lastNewsUpdate", 0)) > (30*60*1000))
	    		 || (lv.getRefreshableView().getCount() == 0) ||
	    		 PWUiUtils.isHoneycombTablet(this)) {
	    	 
	    	 if (this.pwApp != null) {
	    		 new CloudDBArticleDownload().execute();
	    	 }
	     }
	}
	
	@Override
	protected void onPause() {
		// Closing here means every later user must reopen the database, which each of them checks
		// before querying.
		if (this.database != null && this.database.isOpen()) {
			this.database.close();
		}
		super.onPause();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
	protected void onStop() {
		// prop10 is set on the shared tracker object, but no track call is made here.
		this.siteCat = this.pwApp.getSiteCat();
		this.siteCat.prop10 = getString(R.string.site_cat_prop10);
		if (this.database != null && this.database.isOpen()) {
			this.database.close();
		}
		// Set in onCreate when offline, so that instance finishes once it is no longer visible.
		if (PWApplication.needsConfig) {
			finish();
		}
		super.onStop();
		// Ends the Flurry session that onStart opened.
		FlurryAgent.onEndSession(this);
	}
	
	/*onKeyDown callback handler*/
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert).setTitle(
					R.string.app_name).setMessage(R.string.quitMessage)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									moveTaskToBack(true);
									PWNewsActivity.this.finish();
								}
							}).setNegativeButton(R.string.no, null).show();
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}
	
	/**
	 * Downloads ad HTML in the background and stores it in preferences; onPostExecute reads it
	 * back and shows it on the UI thread.
	 */
	private class LoadAdAsync extends AsyncTask<URL, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(URL... params) {
		  Boolean rStatus = false; 	
		  if (pwApp.isOnline()) {
			  InputStream in = null;
			  try{     
			    PWNewsActivity.this.prefs = PWNewsActivity.this.getSharedPreferences("PWNewsReaderPrefs",
                MODE_PRIVATE);
			   // The ad URL comes from the "latestnews-advertisement" config key.
			   URL adUrl = new URL(config.get("latestnews-advertisement"));
			    in = adUrl.openStream();
			    BufferedReader br = new BufferedReader(new InputStreamReader(in));
			    String line = "";
			    StringBuilder value = new StringBuilder();
			    StringBuilder htmltemplate = new StringBuilder();
			    htmltemplate.append("<html><head></head><body style=\"margin:0; text-align: center;\"><content></body></html>");
			    
			    // Lines are joined without their line breaks, which does not matter for HTML
			    // markup.
			    while((line = br.readLine()) != null){
			    
			    	value.append(line);
			    }
			    Editor editor = prefs.edit();
			    // The downloaded markup replaces the <content> marker, giving a centred page with
			    // no margin, and commit writes it before onPostExecute reads it.
			    editor.putString("newsAdString", htmltemplate.toString().replace("<content>", 
			    		value.toString()));
			    editor.commit();
			    in.close();
			    rStatus = true;
			   }catch (MalformedURLException  e){
				   Log.e(TAG, "Exception: ", e);
				   rStatus = false;
			   }catch (IOException e){
			    Log.e(TAG, "Exception: ", e);
			    rStatus = false;
			    } finally {
				    if (in != null) {
				        try {
				            in.close();
				        } catch (IOException e) {
				        	Log.e(TAG, e.getMessage());
				        }
				    }
				}
		  }else {
			  rStatus = false;
		  }
		  return rStatus;
			}
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean result) { // on UI thread!
			super.onPostExecute(result);
			if (result) {
				// The ad view differs between the tablet and phone layouts.
				if (PWUiUtils.isHoneycombTablet(PWNewsActivity.this)) {
					webView = (WebView)findViewById(R.id.articleadwebview);
				} else {
					webView = (WebView)findViewById(R.id.newsadwebview);
				}
				webView.clearCache(false);
				webView.clearView();
			    String html = PWNewsActivity.this.prefs.getString("newsAdString","");
				// HTML containing "empty.gif" is not loaded, and the ad view keeps its previous
				// visibility.
				if (!html.contains("empty.gif")) {
				    webView.loadData(html,"text/html","utf-8");
				    webView.setVisibility(View.VISIBLE);
				}
			}
		}
			
	}
	
	
	/**
	 * Saves an article at most once per title: when no stored article has the same title, its
	 * folder is copied to the saved area and the row is written with ORMLite.
	 */
	private class SaveArticle extends AsyncTask<PWArticle, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(PWArticle ... values) {
			try {
				PWDatabaseHelper databaseHelper = OpenHelperManager.getHelper(PWNewsActivity.this, PWDatabaseHelper.class);
				Dao<PWArticle, Integer> pwArticleDataDao = databaseHelper.getPWArticleDataDao();
				List<PWArticle> articles = new ArrayList<PWArticle>();
				// Stored in the shared field because onPostExecute reads its title for the toast.
				PWNewsActivity.this.article = values[0];
				SelectArg sa = new SelectArg();
				// SelectArg binds the title as a query argument, so quotes inside titles are
				// handled.
				sa.setValue(article.getTitle());
					
				articles = pwArticleDataDao.queryForEq("title", sa);
					if (articles.size() == 0) {
						PWFileUtility fileUtility = PWFileUtility.getPwFileUtility(PWNewsActivity.this);
						// The folder is the article path up to its last "/": "a/b/index.html"
						// gives newsLocalPath + "a/b".
						String articleAssetsPath = PWNewsActivity.this.newsLocalPath + PWNewsActivity.this.article.getArticlePath().substring(0, 
								PWNewsActivity.this.article.getArticlePath().lastIndexOf("/"));
						fileUtility.copyFiles(articleAssetsPath, PWNewsActivity.this.savedLocalPath + "data");
						if (PWNewsActivity.this.article == null) {
							return false;
						} else {
							// Marked as saved with type "saved", and createOrUpdate inserts a new
							// row or updates an existing one.
							PWNewsActivity.this.article.setSaved(true);
							PWNewsActivity.this.article.setArticleType("saved");
							pwArticleDataDao.createOrUpdate(PWNewsActivity.this.article);
						}
					}
		} catch (SQLException e) {
			Log.e(TAG, "Exception: ", e);
			return false;
		} finally {
			OpenHelperManager.releaseHelper();
		}
			// A title that is already saved also returns true, so the toast shows again.
			return true;
	   }
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result) {
				Toast toast = Toast.makeText(PWNewsActivity.this, "Saved - " + PWNewsActivity.this.article.getTitle() , Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	   
   }
	
	/**
	 * Brings the news content up to date and reloads the article list from the local file; it
	 * returns true only when that file gives at least one row.
	 */
	private class CloudDBArticleDownload extends AsyncTask<URL, Integer, Boolean> {
		
		private ProgressBar pb;
		private TextView tv;
		PWFileUtility fileUtility;
		
		/**
		 * Runs on the UI thread: on success it shows the new list, records the update time and
		 * refreshes the widget; it always ends the refresh; then it updates the tablet pane and
		 * may open the feedback dialogs.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			PWNewsActivity.listAdapter.notifyDataSetChanged();
			if (result) {
				// The list comes from the application object, where doInBackground stored it.
				PWNewsActivity.this.articleList = pwApp.getNewsArticleList();
				if (PWNewsActivity.this.articleList !=null && !PWNewsActivity.this.articleList.isEmpty()) {
					PWNewsActivity.listAdapter.addAll(PWNewsActivity.this.articleList);
					Editor editor = prefs.edit();
					editor.putLong("lastNewsUpdate", System.currentTimeMillis());
					editor.commit();
				}
				
				// The fallback to the current time only applies if the time above was not written.
				long longDate = prefs.getLong("lastNewsUpdate", System.currentTimeMillis());
				TextView ptrUpdated = (TextView) findViewById(R.id.pull_to_refresh_updated_at);
				ptrUpdated.setText("Last Updated: " + 
						DateFormat.getDateTimeInstance(
								DateFormat.SHORT, 
		                        DateFormat.SHORT).format(
		                        		longDate));
				// Sends a freshly inflated pw_widget layout to every widget of
				// PWAppWidgetProvider.
				RemoteViews updateViews = new RemoteViews(PWNewsActivity.this.getPackageName(),
				        R.layout.pw_widget);
						ComponentName thisWidget = new ComponentName(PWNewsActivity.this, PWAppWidgetProvider.class);
						AppWidgetManager manager = AppWidgetManager.getInstance(PWNewsActivity.this);
						manager.updateAppWidget(thisWidget, updateViews);
			}
			
			PullToRefreshListView listView = (PullToRefreshListView) 
					findViewById(R.id.news_listview);
			// Called for every result, so the pull header leaves its refreshing state even after a
			// failed or skipped download.
			listView.onRefreshComplete();
			if (PWUiUtils.atLeastHoneycomb()) {
				PWArticleDetailFragment articleDetailFragment = 
						(PWArticleDetailFragment)getFragmentManager().findFragmentById(R.id.articleViewer);
				// Shows the newest article in the detail fragment, which exists only in layouts
				// that contain articleViewer.
				if (articleDetailFragment != null && articleList.size() > 0) {
					PWArticle article = articleList.get(0);
					articleDetailFragment.updateContent(articleDetailFragment.getView(),article, newsLocalPath, 
							getIntent().getBooleanExtra("fromWidget", false));
					currentDisplayedArticleOnTablet = article;
				}
			}
			//If the download was successful check if the user has to be shown the feedback dialog
			if (result) {
				Boolean hideDialog = PWNewsActivity.this.prefs.getBoolean("hideFeedBackDialog", false);
				if (!hideDialog) {
					userFeedBack();
				}
			}
		}
		
		/**
		 * Shows the rating dialog once the launch count exceeds launchesUntilRate and enough days
		 * have passed since firstLaunchDate. Each "Remind me later" adds 3 to remindLater, and
		 * that is added to days-until-rate as the required gap.
		 */
		private void userFeedBack() {
			AlertDialog alertDialog;
			if (numberOfLaunches > launchesUntilRate) {
				Calendar c = Calendar.getInstance();
				int currentYear = c.get(Calendar.YEAR);
				int currentDay = c.get(Calendar.DAY_OF_YEAR);
				c.setTimeInMillis(prefs.getLong("firstLaunchDate", System.currentTimeMillis()));
				int firstYear = c.get(Calendar.YEAR);
				int firstday = c.get(Calendar.DAY_OF_YEAR);
				if (currentYear >= firstYear) {
					// Days are compared by day of year: with days-until-rate 5 and one reminder
					// (remindLater 3), first launch on day 10 and today on day 20, diff is 10 and
					// the threshold is 8, so the dialog opens. Each year passed adds its days.
					int diff =  currentDay - firstday;
					for (int year = firstYear; year < currentYear; year++) {
						c.set(year, Calendar.DECEMBER, 31);
						diff += c.get(Calendar.DAY_OF_YEAR);
					}
					int diffSinceLastRemind = Integer.parseInt(config.get("days-until-rate")) + 
							prefs.getInt("remindLater", 0);
					if ( diff >= diffSinceLastRemind) {
						
						AlertDialog.Builder builder = new AlertDialog.Builder(PWNewsActivity.this);
						 
						builder.setMessage("Do you enjoy using this app?")
						       .setTitle("");
						 
						// Yes records the answer in Omniture and Flurry, then offers Rate Us, No
						// thanks or Remind me later.
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   
							   	siteCat = PWNewsActivity.this.pwApp.getSiteCat();
							    siteCat.account = config.get("sitecat-account");
							    siteCat.prop10 = getString(R.string.site_cat_prop10) + "_yes";
							    siteCat.pageName = "Yes-Enjoyed App: " + getString(R.string.app_name);
							    siteCat.track();
							    FlurryAgent.setLogEnabled(true);
							    FlurryAgent.setLogEvents(true);
							    String flurryAppKey = config.get("flurryAppKey");
								FlurryAgent.onStartSession(PWNewsActivity.this, flurryAppKey);
								try {
									 FlurryAgent.onPageView();
									 FlurryAgent.logEvent("Yes - Enjoys app");
								 } catch (Exception e) {
									 android.util.Log.e(TAG, "Flurry Exception: ", e);
								 }
							   	AlertDialog.Builder b2 = new AlertDialog.Builder(PWNewsActivity.this);
							   	b2.setMessage("Great, Rate this app and let us know!")
							    .setTitle("Send us your thoughts!");
							   	b2.setPositiveButton("Rate Us", new DialogInterface.OnClickListener() {
							   		 public void onClick(DialogInterface dialog, int id) {
							   			    Uri uri = Uri.parse("market://details?id=" + PWNewsActivity.this.getPackageName());
							   			    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							   			    try {
							   			    	// The hide flag is committed before the market is
							   			    	// opened, so it stays set even when no market app
							   			    	// can be found.
							   			    	prefs.edit().putBoolean("hideFeedBackDialog", true).commit();
							   			        startActivity(goToMarket);
							   			    } catch (ActivityNotFoundException e) {
							   			        Toast.makeText(PWNewsActivity.this, 
							   			        		"Couldn't launch the market", Toast.LENGTH_LONG).show();
							   			    }
							   		 }
							   		});
							   		b2.setNegativeButton("No, Thanks.",
							   			    new DialogInterface.OnClickListener() {
							   			        @Override
							   			        public void onClick(DialogInterface dialog,
							   			                int id) {
							   			            dialog.dismiss();
							   			            prefs.edit().putBoolean("hideFeedBackDialog", true).commit();
							   			        }
							   			    });
							   		b2.setNeutralButton("Remind me later",
							   			    new DialogInterface.OnClickListener() {
							   			        @Override
							   			        public void onClick(DialogInterface dialog,
							   			                int id) {
							   			            dialog.dismiss();
							   			            Editor editor = prefs.edit();
							   			            // Each tap pushes the next prompt 3 more days out.
							   			            editor.putInt("remindLater",prefs.getInt("remindLater", 0) + 3);
							   			            editor.commit();
							   			        }
							   			    });
							   		AlertDialog alertDialog2 = b2.create();
							   		alertDialog2.show();
						   }});
						 
						// No records the answer, then offers to send feedback by email; only "No,
						// Thanks." sets the hide flag, so after Send Email the prompt can appear
						// again.
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   	siteCat = PWNewsActivity.this.pwApp.getSiteCat();
							    siteCat.account = config.get("sitecat-account");
							    siteCat.prop10 = PWNewsActivity.this.getString(R.string.site_cat_prop10) + "_no";
							    siteCat.pageName = "No-Did not enjoy App: " + getString(R.string.app_name);
							    siteCat.track();
							    FlurryAgent.setLogEnabled(true);
							    FlurryAgent.setLogEvents(true);
							    String flurryAppKey = config.get("flurryAppKey");
								FlurryAgent.onStartSession(PWNewsActivity.this, flurryAppKey);
								try {
									 FlurryAgent.onPageView();
									 FlurryAgent.logEvent("No - Did not enjoy app");
								 } catch (Exception e) {
									 android.util.Log.e(TAG, "Flurry Exception: ", e);
								 }
				   				dialog.dismiss();
				   				AlertDialog.Builder b3 = new AlertDialog.Builder(PWNewsActivity.this);
				   				b3.setMessage("We're sorry to hear that, tell us how we can improve.")
				   			    .setTitle("Send Us Your Thoughts");
				   				b3.setPositiveButton("Send Email", new DialogInterface.OnClickListener() {
				   					 public void onClick(DialogInterface dialog, int id) {
				   						  	// Opens the system chooser for a plain-text message
				   						  	// with a fixed recipient and a subject that includes
				   						  	// the app name.
				   						  	Intent emailIntent = new Intent(Intent.ACTION_SEND);
								            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@publisher.example"});
											emailIntent.putExtra(Intent.EXTRA_SUBJECT, "User Feed back for " + getString(R.string.app_name));
								            emailIntent.setType("text/plain");
								            startActivity(Intent.createChooser(emailIntent, "Send email ..."));
				   					 }
				   					});
				   				b3.setNegativeButton("No, Thanks.",
				   			    new DialogInterface.OnClickListener() {
				   			        @Override
				   			        public void onClick(DialogInterface dialog,
				   			                int id) {
				   			            dialog.dismiss();
				   			         PWNewsActivity.this.prefs.edit().putBoolean("hideFeedBackDialog", true).commit();
				   			        }
				   			   }); 
				   				AlertDialog alertDialog3 = b3.create();
				   				alertDialog3.show();
				   			}
						});
						 
						alertDialog = builder.create();
						alertDialog.show();

					}
				}
			}		
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Boolean doInBackground(URL ... values) {
			fileUtility = PWFileUtility.getPwFileUtility(PWNewsActivity.this);
			PWBinaryDiffUtil diffUtil = PWBinaryDiffUtil.getPwBinaryDiffUtil(PWNewsActivity.this);
			Editor editor = PWNewsActivity.this.prefs.edit();
			File dbBinary = null;
			File patchedFile = new File(PWNewsActivity.this.getFilesDir(), "patched.zip");
			boolean patched = false;
			if (PWNewsActivity.this.pwApp.isOnline()) {
				String versionDataUrl = PWNewsActivity.this.config.get("binary-diff-version-url");
				String apiKey = PWNewsActivity.this.getString(R.string.appkey);
				String type = PWNewsActivity.this.getString(R.string.content_type_news);
				String contentName = PWNewsActivity.this.config.get("latestnews-file-name");
				// An empty stored version is sent when nothing has been downloaded yet.
				String currentVersion = PWNewsActivity.this.prefs.getString("newsLatestVersion", "");
				String versionResponse = diffUtil.checkVersion(versionDataUrl, apiKey, type, 
						contentName, currentVersion);
				try {
					if (diffUtil.processResponse(versionResponse, R.string.latestnews)) {
						// The patch URL, full-pack URL and temporary version come from
						// preferences; this file itself writes only fullNewsBinaryPath and
						// newsLatestVersion.
						String newsPatchFile = PWNewsActivity.this.prefs.getString("newsPatchFileUrl", "");
						String currentNewsBinary =  PWNewsActivity.this.prefs.getString("fullNewsBinaryPath", "");
						// A patch needs both a previous full zip to apply it to and a patch URL;
						// when either is missing, patched stays false and the full download below
						// runs.
						if (currentNewsBinary.length() > 0 && newsPatchFile.length() > 0) {
							File patchFile = fileUtility.downloadFile(new URL(newsPatchFile), "latest-news-patch-file.patch");
							OpenVCDiffWrapper diff = new OpenVCDiffWrapper();
							if (patchFile != null && currentNewsBinary.length() > 0) {
								if (patchFile.exists() && new File(currentNewsBinary).exists()) {
									// applyPatch reads the old zip and the patch and writes the
									// result to patchedFile, which becomes the new zip only when
									// it reports success.
									patched = diff.applyPatch(currentNewsBinary, patchFile.getAbsolutePath(), patchedFile.getAbsolutePath());
								}
								
								if (patched) {
									String newVersion = 
										PWNewsActivity.this.prefs.getString("tempNewsVersion", "");
									if (newVersion.length() > 0) {
										editor.putString("newsLatestVersion", newVersion);
										editor.commit();
									}
									dbBinary = patchedFile;
								}
							}
						}
					} else {
						// When no update is reported and the application already holds articles,
						// the task stops with false and skips the reload; with an empty list it
						// goes on to the full download, so a first run still gets content.
						if (PWNewsActivity.this.pwApp.getNewsArticleList() != null 
								&& PWNewsActivity.this.pwApp.getNewsArticleList().size() != 0 ){
							Log.d(TAG,"Latest News Articles are up to date, no need to download");
							return false;
	
						}
					}
					if (!patched) {
						String newsFullFile = PWNewsActivity.this.prefs.getString("fullNewsContentPackUrl", "");
						File fullFile = 
								fileUtility.downloadFile(new URL(newsFullFile), 
										PWNewsActivity.this.config.get("latestnews-file-name") + ".zip");
						// The full zip's path is remembered as the base for later patches.
						editor.putString("fullNewsBinaryPath", fullFile.getPath());
						editor.commit();
						dbBinary = fullFile;
					}
				} catch (IOException e) {
					Log.e(TAG, "Error: " + e.getMessage());
				}
			} 
			if (dbBinary != null && dbBinary.exists()) {
				// The old folder is deleted before unzipping, so no files from the previous pack
				// are left behind.
				fileUtility.deleteRecursive(PWNewsActivity.this.newsLocalPath);
				PWCompressionManager compressionManager = 
						new PWCompressionManager(dbBinary.getPath(), 
								PWNewsActivity.this.newsLocalPath);
				compressionManager.unzip();
				editor.putString("newsLatestVersion", PWNewsActivity.this.prefs.getString("tempNewsVersion", ""));
				editor.commit();
			} 
			// Offline or after a failed download this still opens an existing database file, so
			// the list can be filled from older content. The task reads through its own handle,
			// since the screen's database field is opened and closed on the main thread.
			SQLiteDatabase database = null;
			if (new File(PWNewsActivity.this.localDBPath).exists()) {
				database = SQLiteDatabase.openDatabase(PWNewsActivity.this.localDBPath, null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
			ArrayList<PWArticle> articles = new ArrayList<PWArticle>();
			
			if (database != null && database.isOpen()) {
				String[] articleValues = {"idx", "contentid","articlepath",
						"title", "pubdate", "body", "section", "contenturl",
						"imageurl", "imageurl2","imageurl3","imageurlremote","imageurl2remote","imageurl3remote",
						"primarytag","secondarytag","synopsis", "rowsortkey"};
				
				Cursor cursor = database.query("article", articleValues,
				                null, null, null, null, "pubdate DESC", null);
				// Rows are read newest first into PWArticle objects tagged with the latest-news
				// label, and the list is stored in the application object for onPostExecute.
				if (cursor.moveToFirst()) {
				    while (!cursor.isAfterLast()) {
				        PWArticle article = new PWArticle(cursor,
				        		getString(R.string.latestnews));
				        articles.add(article);
				        cursor.move(1);
				    }
				    PWNewsActivity.this.pwApp.setNewsArticleList(articles);
				    cursor.close();
				    database.close();
				    return true;
				}
				cursor.close();
				database.close();
			} else {
				// Reached when the file was never created, which usually means the config paths
				// are wrong or the first download failed.
				Log.e(TAG, "Database not initialized, possible config error?");
			}
			return false;
		}
	}
}
