/*
 * Shows the category-one article list, backed by a local SQLite file whose path and other settings
 * come from the app's keyvalue config table, which onCreate reads. On start and on
 * pull-to-refresh, CloudDBArticleDownload checks for a newer content pack. It then applies a
 * binary patch or downloads the full zip, unzips it over the local folder, and rereads the article
 * table into the application's cached list, which onPostExecute adds to the shared adapter. Taps
 * open an article in the detail fragment on Honeycomb tablets or in PWArticleActivity elsewhere,
 * while the long-press menu and the tablet Save item store an article through SaveArticle.
 * LoadAdAsync fetches ad HTML into preferences and then shows it in a web view.
 */
package com.fendavan.activities;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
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
import android.webkit.WebSettings.TextSize;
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
import com.fendavan.pwpulltorefresh.library.PullToRefreshBase.OnRefreshListener;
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
import java.util.HashMap;
import java.util.Map;

public class PWArticleCategoryOneActivity extends SherlockActivity {

	/**
	 * Pull-to-refresh wrapper; the list inside it, reached through getRefreshableView, carries the
	 * adapter and the item click listener.
	 */
	private PullToRefreshListView listView;
	protected  PWApplication pwApp;
	/**
	 * Filled in onCreate from the keyvalue table: the second column is the key and the third the
	 * value, with every "~" in a value replaced by the app's files directory path.
	 */
	protected Map<String, String> config;
	/**
	 * Opened lazily by whichever handler needs it, closed after most of their queries and again in
	 * onPause and onStop; the download task uses its own local handle instead.
	 */
	protected  SQLiteDatabase database;
	protected  String localDBPath;
	/**
	 * Folder the content pack is unzipped into; it is also passed as the base URL with each opened
	 * article and is the root of an article's asset files when saving.
	 */
	protected  String catOneLocalPath;
	protected String savedLocalPath;
    /**
     * Static, so the same adapter is reachable outside this instance; every load path adds
     * articles into it.
     */
    public static PWArticleAdapter listAdapter;
    /**
     * Set only when the tablet detail fragment shows an article; the share and save menu items act
     * on it and do nothing while it is null.
     */
    protected PWArticle currentDisplayedArticleOnTablet;
    private SharedPreferences prefs;
	protected static String adhtml;
    /**
     * Backing list given to the adapter; after a successful download this reference is replaced by
     * the application's cached list, which is then added to the adapter.
     */
    private ArrayList<PWArticle> articleList = new ArrayList<PWArticle>();
	/**
	 * Written by SaveArticle on its background thread and read by its onPostExecute for the toast
	 * title.
	 */
	private PWArticle article;
	private final String TAG = "PWArticleCategoryOneActivity";
	protected String remoteCatOneDBFile;
	protected WebView webView;
	
	// -----------------------------
	// Analytics variables
	private AppMeasurement siteCat;
	// -----------------------------

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pw_cat_one_view);
		
		pwApp = ((PWApplication)getApplication());
		// These preferences hold the last update time, the content pack versions and URLs, the
		// path of the last full pack and the cached ad HTML.
		prefs = getSharedPreferences("PWNewsReaderPrefs",Context.MODE_PRIVATE);	
		config = new HashMap<String, String>();
		
		ActionBar actionBar = getSupportActionBar(); 
		actionBar.setIcon(R.drawable.brand_logo);
		actionBar.setDisplayShowTitleEnabled(true);  
		actionBar.setTitle(R.string.category_one);
		actionBar.setHomeButtonEnabled(false);

		SQLiteDatabase configDatabase = pwApp.openConfigDatabase();
		
		// Query the project keys
		final String configValuesQuery = "SELECT * FROM keyvalue;";
		// Each row maps its second column to its third; a value such as "~/catone" becomes the
		// files directory path followed by "/catone".
		Cursor configCursor = configDatabase.rawQuery(configValuesQuery, null);
		if (configCursor.moveToFirst()) {
			while (!configCursor.isAfterLast()) {
				config.put(configCursor.getString(1), configCursor.getString(2).replaceAll("~", getFilesDir().getPath()));
				configCursor.move(1);
			}
			configCursor.close();
			configDatabase.close();
		}
		
		// These four keys are expected in the config table; the "~" replacement here repeats the
		// expansion already done while loading.
		localDBPath = config.get("categoryone-local-db-path").replaceAll("~", getFilesDir().getPath());
		catOneLocalPath = config.get("categoryone-local-path").replaceAll("~", getFilesDir().getPath());
		savedLocalPath = config.get("saved-local-path").replaceAll("~", getFilesDir().getPath());
		remoteCatOneDBFile = config.get("categoryone-db-file");

		listView = (PullToRefreshListView) findViewById(R.id.catone_listview);
		listView.setEmptyView(findViewById(R.id.emptyview));
		// When offline, the empty view explains the missing connection, and needsConfig makes
		// onStop finish this screen.
		if(!pwApp.isOnline()) {
			TextView emptyView = (TextView) findViewById(R.id.emptyview);
			emptyView.setText(getText(R.string.empty_list_no_connection));
			PWApplication.needsConfig = true;
		}
		// Defaults to 0 when no update has been stored, so the label then shows the epoch start in
		// the device's short date-time format.
		long longDate = prefs.getLong("lastCategoryOneUpdate", 0);
		TextView tv = (TextView) findViewById(R.id.pull_to_refresh_updated_at);
		tv.setText("Last Updated: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(longDate));

		
        listAdapter = new PWArticleAdapter(this, R.layout.list_row, this.articleList);    
        // Any data change or invalidation of the adapter forces the list view to redraw.
        listAdapter.registerDataSetObserver(new DataSetObserver() {
			 public void onChanged() {
			     listView.invalidate();            
			  }
			 public void onInvalidated() {
			     listView.invalidate();
			  }

			});        
        listAdapter.setNotifyOnChange(true);
        listView.getRefreshableView().setAdapter(listAdapter);        
        listView.getRefreshableView().setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				final PWArticle article = (PWArticle) parent.getItemAtPosition(position);
				// Tablets show the article in the fragment on this screen and reload the ad;
				// phones launch PWArticleActivity with the article, the base folder for its
				// relative files and the category-one type.
				if(PWUiUtils.isHoneycombTablet(PWArticleCategoryOneActivity.this)) {
					PWArticleDetailFragment articleDetailFragment = (PWArticleDetailFragment) getFragmentManager().findFragmentById(R.id.articleViewer);  
					articleDetailFragment.updateContent(articleDetailFragment.getView(), article, catOneLocalPath, getIntent().getBooleanExtra("fromWidget", false));
					currentDisplayedArticleOnTablet = article;
					new LoadAdAsync().execute();
				} else {
					Intent intent = new Intent(PWArticleCategoryOneActivity.this, PWArticleActivity.class);
					intent.putExtra("article", article);
					intent.putExtra("baseurl", catOneLocalPath);
					intent.putExtra("articleType", PWApplication.CAT_ONE);
					startActivity(intent);
				}
			}
        	
        });
        listView.setLongClickable(true);
        listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

				// Relies on the row layout keeping a text view with the article idx as its fourth
				// child. Both items use that idx as their item id and differ only in order (0
				// view, 1 save), which onContextItemSelected reads; a row showing "42" yields two
				// items with id 42.
				AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterContextMenuInfo)menuInfo;
				ViewGroup targetView = (ViewGroup) adapterMenuInfo.targetView;
				TextView tv_search = (TextView) targetView.getChildAt(3);
				int articleID = Integer.parseInt(tv_search.getText().toString());
				
				menu.add(0,articleID,0,"View Article");
				menu.add(1,articleID,1,"Save Article");
			}
        });
        // Pulling runs the same download task that onStart may start.
        listView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				new CloudDBArticleDownload().execute();
			}
        });
        	
		// Only phones are locked to portrait; tablets keep rotation for the list-plus-detail
		// layout.
		if (!PWUiUtils.isHoneycombTablet(this))
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);        	             
            
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
            }
            
        }                 
		
		final EditText text = (EditText) findViewById(R.id.EditText01);
        final ImageButton button = (ImageButton) findViewById(R.id.cancelButton);
        ImageView headerSearchIcon = (ImageView) findViewById(R.id.header_search_icon);
		
    	// Shows whatever pack was unzipped earlier, newest pubdate first, before any download
    	// runs; with no file yet the list stays empty until the download finishes.
    	if(new File(localDBPath).exists()) {
    		if(database == null || !database.isOpen())
    			database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    		
        	Cursor cursor = database.query("article", new String[] { "idx","contentid","articlepath","title","pubdate","body","section","contenturl","imageurl","imageurl2","imageurl3","imageurlremote","imageurl2remote","imageurl3remote","primarytag","secondarytag","synopsis","rowsortkey" }, null, null, null, null, "pubdate DESC", null);
        	
        	// READ_FROM_CURSOR builds the articles tagged with the category-one type string.
        	listAdapter.addAll(PWArticle.READ_FROM_CURSOR(cursor, getResources().getString(R.string.catonetype)));
        	
        	cursor.close();
        	database.close();
    	}
    	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// WebSettings is fetched only on tablets, where the article web view is on this screen;
		// the font size items below use it.
		WebSettings webSettings = null;
	
		if(PWUiUtils.isHoneycombTablet(this)) {
			webView = (WebView) findViewById(R.id.webview);
			webSettings = webView.getSettings();
		}
		
		switch (item.getItemId()) {
		// Each tab item starts its section's activity, then breaks to the final super call.
		case R.id.latestnews_tab: {
			Intent intent = new Intent(this, PWNewsActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.mostviewed_tab: {
			Intent intent = new Intent(this, PWMostViewedActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.saved_tab: {
			Intent intent = new Intent(this, PWSavedActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.video_tab: {
			Intent intent = new Intent(this, PWVideosActivity.class); 
			startActivity(intent);
			break;
		}
		case R.id.search_tab:
			
			// Search works only once the local database file exists; it reveals the search box and
			// cancel button and wires their listeners each time the item is chosen.
			final File dbFile = new File(localDBPath);
    		if(dbFile.exists()) {
	    		if(database == null || !database.isOpen())
	    			database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	    		
    		
	    		final EditText searchBox = (EditText) findViewById(R.id.EditText);
		        final ImageButton cancelSearchButton = (ImageButton) findViewById(R.id.cancelButton);
		        final TextView emptyView = (TextView) findViewById(R.id.emptyview);
		        		        
		        searchBox.setVisibility(View.VISIBLE);
		        cancelSearchButton.setVisibility(View.VISIBLE);
		        
		        // Cancel hides the search controls, restores the normal empty-list text and adds
		        // all articles again, newest first, then closes the database.
		        cancelSearchButton.setOnClickListener(new OnClickListener() {
		            public void onClick(View v) {

		                searchBox.clearComposingText();
		                searchBox.setText("");
		                searchBox.setVisibility(View.GONE);
		                cancelSearchButton.setVisibility(View.GONE);
		                emptyView.setText(R.string.empty_list_text);
		                
		                if(database == null || !database.isOpen())
		        			database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		                Cursor cursor = database.query("article", new String[] { "idx","contentid","articlepath","title","pubdate","body","section","contenturl","imageurl","imageurl2","imageurl3","imageurlremote","imageurl2remote","imageurl3remote","primarytag","secondarytag","synopsis","rowsortkey" }, null, null, null, null, "pubdate DESC", null);

		                listAdapter.addAll(PWArticle.READ_FROM_CURSOR(cursor, getResources().getString(R.string.catonetype)));
						
		                cursor.close();
		                database.close();        
		            }
		        });
		        
		        searchBox.setOnEditorActionListener(new OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						
						if(database == null || !database.isOpen())
		        			database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
						
						// The typed text is bound as an argument wrapped in wildcards, so "rain"
						// becomes "%rain%" and matches any title containing it. Zero rows swaps
						// the empty view text for the no-results message. Returning false leaves
						// the editor's default action handling in place.
						String rawQuery = "Select * from article WHERE title LIKE ?;";
		        		Cursor cursor = database.rawQuery(rawQuery, new String[] { "%" + v.getText() + "%" });
		        		if(cursor.getCount() == 0) {
		        			emptyView.setText(R.string.no_search_results_text);
		        		}
		        		listAdapter.addAll(PWArticle.READ_FROM_CURSOR(cursor, getResources().getString(R.string.catonetype)));
		        		
		        		cursor.close();
		        		database.close();   
		        		
						return false;
					}
				});
        		
    		}
			break;
		case R.id.share:
	        // Sends the displayed article's title as subject and its content URL as text through a
	        // chooser.
	        if(currentDisplayedArticleOnTablet != null) {
	        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentDisplayedArticleOnTablet.getTitle());
				shareIntent.putExtra(Intent.EXTRA_TEXT, currentDisplayedArticleOnTablet.getContentUrl());
				startActivity(Intent.createChooser(shareIntent, "Share this Article"));
	        }
			return true;
        case R.id.fonts:
        	// The sub menu is expanded, nothing needs to happen here
        	return true;
		// From ICS on, text zoom takes a percentage; older versions use the coarse TextSize steps.
		// The five items map to 50, 75, 100, 125 and 150 percent, or to SMALLEST through LARGEST.
		case R.id.smallest:
    		if(PWUiUtils.atLeastICS()) {
    			webSettings.setTextZoom(50);
    		}
    		else
    			webSettings.setTextSize(TextSize.SMALLEST);
    		return true;
		case R.id.smaller:
    		if(PWUiUtils.atLeastICS()) {
    			webSettings.setTextZoom(75);
    		}
    		else
    			webSettings.setTextSize(TextSize.SMALLER);
    		return true;
		case R.id.medium:
    		if(PWUiUtils.atLeastICS()) {
    			webSettings.setTextZoom(100);
    		}
    		else
    			webSettings.setTextSize(TextSize.NORMAL);
    		return true;
		case R.id.larger:
    		if(PWUiUtils.atLeastICS()) {
    			webSettings.setTextZoom(125);
    		}
    		else
    			webSettings.setTextSize(TextSize.LARGER);
    		return true;
		case R.id.largest:
    		if(PWUiUtils.atLeastICS()) {
    			webSettings.setTextZoom(150);
    		}
    		else
    			webSettings.setTextSize(TextSize.LARGEST);
    		return true;
		// Saves the article shown in the tablet fragment through the same task used by the
		// long-press menu.
		case R.id.save:
			if(currentDisplayedArticleOnTablet != null) {
				new SaveArticle().execute(currentDisplayedArticleOnTablet);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);	
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
			
		// Tablets get the article menu with share, save and font items; phones get the plain menu.
		if(PWUiUtils.isHoneycombTablet(this))
			getSupportMenuInflater().inflate(R.menu.pw_action_bar_articles_tablet_menu, menu);
		else
			getSupportMenuInflater().inflate(R.menu.pw_action_bar_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	

	@Override
	public boolean onSearchRequested() {		
       return super.onSearchRequested();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the article idx placed there by the long-press menu.
		Integer articleId = item.getItemId();
		PWArticle article = null;
		if(database == null || !database.isOpen())
    		database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    		
    	// The idx comes from an Integer, so only digits are concatenated into the query.
    	String articleQuery = "SELECT * FROM article WHERE  idx="+articleId+";";
    	Cursor contextItemCursor = database.rawQuery(articleQuery, null);
    	// If no row has this idx, article stays null and only the save branch checks for that.
    	if(contextItemCursor.moveToFirst()) {
			article = new PWArticle(contextItemCursor, getResources().getString(R.string.catonetype));
		}
    	contextItemCursor.close();
    	database.close();
    	
		// Order 0 is "View Article" and order 1 is "Save Article", as added in
		// onCreateContextMenu.
		if(item.getOrder() == 0) {
			// View Article Activity
			Intent intent = new Intent(this, PWArticleActivity.class);
			intent.putExtra("article", article);
			intent.putExtra("baseurl", catOneLocalPath);
			intent.putExtra("articleType", PWApplication.CAT_ONE);
			startActivity(intent);
		}
		else if(item.getOrder() == 1 && article != null){
			// Save Article
			new SaveArticle().execute(article);
		}
		return true;
	}

	@Override
	protected void onStart() {

		super.onStart();

		pwApp = ((PWApplication)getApplication());

		// The Omniture account comes from config and is tracked on every start.
		siteCat = pwApp.getSiteCat();
		siteCat.account = config.get("sitecat-account");
		siteCat.pageName = "LatestNews"; // this page's name as you want it to show up in reports
        siteCat.track(); // send data to omniture
		
	
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        
        String flurryAppKey = config.get("flurryAppKey");
        
        // The Flurry session opened here is ended in onStop; any exception from the page view or
        // event is logged and does not stop the screen.
        FlurryAgent.onStartSession(this, flurryAppKey);
        try {
			FlurryAgent.onPageView();
			FlurryAgent.logEvent("LatestNews");
			
		} catch (Exception e) {
			Log.e(TAG, "Flurry Exception: ", e);
		}
        
        // The ad is fetched again on every start.
        new LoadAdAsync().execute();
        
        PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.catone_listview);
        long currenttime = System.currentTimeMillis();
        // Downloads when the last update is over 1800000 ms (30 minutes) old, when the list is
        // empty, or always on tablets. On a phone updated 10 minutes ago with 20 rows, no download
        // starts.
        if(currenttime - prefs.getLong("lastCategoryOneUpdate", 0) > 1800000 || lv.getRefreshableView().getCount() == 0 || PWUiUtils.isHoneycombTablet(this)) {
			if(pwApp != null)
				new CloudDBArticleDownload().execute();
		}
	}
	
	@Override
	protected void onPause() {
		
		// Closes the lazily opened handle so it is not left open while the screen is in the
		// background.
		if(database != null && database.isOpen())
			database.close();
		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		
		if(database != null && database.isOpen())
			database.close();
		
		// Set in onCreate when offline, so that screen is finished once it is no longer visible.
		if(PWApplication.needsConfig)
			finish();
		
		super.onStop();
		// Ends the Flurry session started in onStart, after the framework's stop.
		FlurryAgent.onEndSession(this);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed and asks for confirmation; "yes" moves the task behind others and
		// finishes this screen, while "no" just dismisses the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.app_name)
					.setMessage(R.string.quitMessage)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{ 
							PWArticleCategoryOneActivity.this.moveTaskToBack(true);							
							PWArticleCategoryOneActivity.this.finish();
						}

					}).setNegativeButton(R.string.no, null).show();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	
	
	
	/**
	 * Runs the content update off the main thread and publishes it on the main thread. It returns
	 * true only when the local article table was read with at least one row. Every result ends the
	 * pull-to-refresh state.
	 */
	private class CloudDBArticleDownload extends AsyncTask<URL, Integer, Boolean> {

		private ProgressBar pb;
		private TextView tv;
		PWFileUtility fileUtility;

		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			
			// On true the app's cached list is non-empty, because doInBackground sets it only
			// after reading rows.
			if (result) {
				// On false this keeps whatever list the field held before.
				articleList = pwApp.getCatOneArticleList();
				
				if(articleList != null && !articleList.isEmpty()) {
					
					listAdapter.addAll(articleList);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lastCategoryOneUpdate", System.currentTimeMillis());
					editor.commit();
				}
				
				// The current time is only a fallback for when the key was never written.
				long longDate = prefs.getLong("lastCategoryOneUpdate", System.currentTimeMillis());
				TextView ptrUpdated = (TextView) findViewById(R.id.pull_to_refresh_updated_at);
				ptrUpdated.setText("Last Updated: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(longDate));
				
				// Pushes a freshly inflated widget layout so the home screen widget redraws.
				RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.pw_widget);
			    ComponentName thisWidget = new ComponentName(PWArticleCategoryOneActivity.this, PWAppWidgetProvider.class);
			    AppWidgetManager manager = AppWidgetManager.getInstance(PWArticleCategoryOneActivity.this);
			    manager.updateAppWidget(thisWidget, updateViews);
			}
						
			// Ends the refresh animation even when nothing was updated.
			PullToRefreshListView listView = (PullToRefreshListView) findViewById(R.id.catone_listview);
			listView.onRefreshComplete();
			
			// With a detail pane present, the first and newest article is shown and becomes the
			// target of share and save.
			if(PWUiUtils.atLeastHoneycomb()) {
				PWArticleDetailFragment articleDetailFragment = (PWArticleDetailFragment) getFragmentManager().findFragmentById(R.id.articleViewer); 
				if(articleDetailFragment != null && articleList.size() > 0) {
					PWArticle article = articleList.get(0);
					articleDetailFragment.updateContent(articleDetailFragment.getView(), article, catOneLocalPath, getIntent().getBooleanExtra("fromWidget", false));
					currentDisplayedArticleOnTablet = article;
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
		protected Boolean doInBackground(URL... params) {
			// The flow is a version check, then a patch of the last full pack or a full download,
			// then an unzip, then a reread of the article table.
			fileUtility = PWFileUtility.getPwFileUtility(PWArticleCategoryOneActivity.this);
			PWBinaryDiffUtil binaryDiffUtil = PWBinaryDiffUtil.getPwBinaryDiffUtil(PWArticleCategoryOneActivity.this);
			SharedPreferences.Editor editor = prefs.edit();
			File fullFile = null;
			// The patch output and the later unzip both read this path inside the files directory.
			File patchedFile = new File(getFilesDir(), "patched.zip");
			boolean patchExists = false;
			if(pwApp.isOnline()) {
				
				String versionUrl = config.get("binary-diff-version-url");
				String appkey = getString(R.string.appkey);
				String contentType = getString(R.string.content_type_category_one);
				String name = config.get("categoryone-file-name");
				// Empty until a version has been recorded.
				String latestVersion = prefs.getString("catOneLatestVersion", "");
				
				// The stored version is sent for comparison. After a true processResponse result,
				// the patch URL, full pack URL and pending version are read from preferences.
				String versionResponse = binaryDiffUtil.checkVersion(versionUrl, appkey, contentType, name, latestVersion);
				Log.d(TAG, "BINARY-DIFF - Version Check: " + versionResponse);
				
				
				try {
					
					if(binaryDiffUtil.processResponse(versionResponse, R.string.catonetype)) {

						// Get the patch file's URL from the shared preferences
						String patchFileURL = prefs.getString("catOnePatchFileUrl", "");
						
						// Grab the path of the existing full binary from the shared preferences
						String binaryPath = prefs.getString("fullCatOneBinaryPath", "");
												
						// Only try and do patching if there is an existing binary file for patching
						if(binaryPath.length() > 0 && patchFileURL.length() > 0) {
							// Download the patch file
							File patchFile = fileUtility.downloadFile(new URL(patchFileURL), "category-one-patch-file.patch");
							
							Log.d(TAG, "BINARY-DIFF - Patch File downloaded: " + patchFile.getPath());
							
							// Apply patch to file and return the patched file path
							OpenVCDiffWrapper vcDiff = new OpenVCDiffWrapper();

							if(patchFile != null && binaryPath.length() > 0) {
								// If both the patch file and the full file exist then call the JNI method
								if(patchFile.exists() && new File(binaryPath).exists()) {
									// The native patcher writes patched.zip from the previous full
									// pack plus the patch and reports success.
									patchExists = vcDiff.applyPatch(binaryPath, patchFile.getAbsolutePath(), patchedFile.getAbsolutePath());	
									Log.d(TAG, "BINARY-DIFF - JNI applyPatch called: " + patchFile.getPath());
								}
								// On success the patched zip becomes the pack to unzip, and the
								// pending version becomes the latest.
								if(patchExists) {
									// Set the full file to the patched file instead
									fullFile = patchedFile;
									
									// Set new version to latestVersion here if patch is successfully processed
									String tempCatOneVersion = prefs.getString("tempCatOneVersion", "");
									if(tempCatOneVersion.length() > 0)
										editor.putString("catOneLatestVersion", tempCatOneVersion);
								}
							}	
						}
					}
					else {
						// If the version returned was not newer, and there are articles then don't download
						if(pwApp.getCatOneArticleList() != null && pwApp.getCatOneArticleList().size() != 0) {
							Log.d(TAG, "Category One Articles are up to date, no need to download");
							return false;
						}
					}

					/*
					*_______________________________
					*    ELSE process full file download
					**/
					if(!patchExists) {						
						// Download full file from prefs url
						Log.d(TAG, "BINARY-DIFF - Patch unsuccessful, need to download full content pack");
						
						String fullFileUrl = prefs.getString("fullCatOneContentPackUrl", "");

						// The downloaded zip is named from the config file name, and its path is
						// stored as the base for the next patch.
						fullFile = fileUtility.downloadFile(new URL(fullFileUrl), config.get("categoryone-file-name") + ".zip");
						
						// put file full file path into shared preferences
				        Log.d(TAG, "Downloaded full file, does it exist? "+fullFile.exists());
						editor.putString("fullCatOneBinaryPath", fullFile.getPath());
						editor.commit();
					}
				} catch (IOException e) {
					Log.e(TAG, "Error: " + e.getMessage());
				}
				
			}

			// If there is the full file local then unzip
			if(fullFile != null && fullFile.exists()) {
				// The old folder is deleted first so that files from an earlier pack do not
				// survive the new unzip. The pending version is then recorded as latest.
				fileUtility.deleteRecursive(catOneLocalPath);
				new PWCompressionManager(fullFile.getPath(), catOneLocalPath).unzip();
				editor.putString("catOneLatestVersion", prefs.getString("tempCatOneVersion", ""));
				editor.commit();
			}
			
			
			// The article file only exists after a pack has been unzipped. Without it the task
			// returns false and the list is left unchanged. The task reads through its own
			// handle, since the screen's database field is opened and closed on the main thread.
			SQLiteDatabase database = null;
			if(new File(localDBPath).exists())
    			database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			
			// No local article database to read from
			if(database == null || !database.isOpen())
				return false;
			
			// Rows are read newest pubdate first, the same order as the adapter's other loads.
			ArrayList<PWArticle> articles = new ArrayList<PWArticle>();
        	Cursor cursor = database.query("article", new String[] { "idx","contentid","articlepath","title","pubdate","body","section","contenturl","imageurl","imageurl2","imageurl3","imageurlremote","imageurl2remote","imageurl3remote","primarytag","secondarytag","synopsis","rowsortkey" }, null, null, null, null, "pubdate DESC", null);
        	Boolean result = false;
        	
        	// An empty article table returns false and leaves the app's cached list untouched.
        	if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {

					PWArticle a = new PWArticle(cursor,getString(R.string.catonetype));
					articles.add(a);

					// Move to the next record
					cursor.move(1);
				}
				// The cached list is replaced only when at least one row was read.
				pwApp.setCatOneArticleList(articles);
				result = true;
			}
			cursor.close();
			database.close();
        	return result;
		}
	}

	/**
	 * Fetches the category-one ad markup, stores it in preferences wrapped in a page template,
	 * then shows it. A failed fetch leaves any previously stored ad unshown for this run.
	 */
	private class LoadAdAsync extends AsyncTask<URL, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result) {
				String html = "";
				// Honeycomb tablets use the ad view in the article pane; other devices use the one
				// under the list.
				if(PWUiUtils.atLeastHoneycomb() && PWUiUtils.isTablet(getApplicationContext())) {
					webView = (WebView) findViewById(R.id.articleadwebview);
				} else
					webView = (WebView) findViewById(R.id.catoneadwebview);
				
				// Clears the view before new markup is loaded.
				webView.clearCache(false);
				webView.clearView();
				html = prefs.getString("catOneAdString", "");
				// Markup containing "empty.gif" is never loaded, so the ad view keeps its current
				// visibility.
				if(!html.contains("empty.gif")) {
					webView.loadData(html, "text/html", "utf-8");
					webView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(URL... params) {

			// Offline it returns false without contacting the server or touching the stored ad.
			boolean returned = false;
			InputStream in = null;
			
			if(pwApp.isOnline()) {
				try {
					
					prefs = getSharedPreferences("PWNewsReaderPrefs",Context.MODE_PRIVATE);
										
					// Ad address from config; a malformed value is logged and yields false.
					URL adUrl = new URL(config.get("categoryone-advertisement"));

					in = adUrl.openStream();
					
					// Read the contents of the InputStream buffered
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					String line;
					// The fetched lines are joined without newlines and put where <content>
					// stands.
					String htmltemplate = "<html><head></head><body style=\"margin:0; text-align: center;\"><content></body></html>";
					StringBuilder content = new StringBuilder();
	
					while ((line = reader.readLine()) != null) {
						content.append(line);
					}
					
					SharedPreferences.Editor editor = prefs.edit();
					// Fetched lines are joined without newlines and placed where <content> stands,
					// so "<a>x</a>" becomes a centered, margin-free body with that link.
					editor.putString("catOneAdString", htmltemplate.replace("<content>", content.toString()));
					editor.commit();
	
					returned = true;
	
				} catch (MalformedURLException e) {
					Log.e(TAG, "Exception: ", e);
				} catch (IOException e) {
					Log.e(TAG, "Exception: ", e);
				} finally {
					// The stream is closed on every path once it was opened.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							Log.e(TAG, e.getMessage());
						}
					}
				}
			}
			
			return returned;
		}
	}
	
	/**
	 * Stores a category-one article as a saved article unless one with the same title already
	 * exists, copying its asset folder into the saved area.
	 */
	private class SaveArticle extends AsyncTask<PWArticle, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			
			if(result)
				Toast.makeText(PWArticleCategoryOneActivity.this, "Saved - "+article.getTitle(), Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Boolean doInBackground(PWArticle... params) {

			try {
				// The ORMLite helper obtained here is released in the finally block on every path.
				PWDatabaseHelper helper = OpenHelperManager.getHelper(PWArticleCategoryOneActivity.this, PWDatabaseHelper.class);

				Dao<PWArticle, Integer> dao = helper.getPWArticleDataDao();

				ArrayList<PWArticle> artList = new ArrayList<PWArticle>();

				article = params[0];
				SelectArg match = new SelectArg();
				// Duplicates are detected by exact title through a bound SelectArg.
				match.setValue(article.getTitle());
				
				artList = (ArrayList<PWArticle>) dao.queryForEq("title", match);

				// Only a title not yet present leads to copying and storing.
				if (artList.size() == 0) {

					PWFileUtility fileUtility = PWFileUtility.getPwFileUtility(PWArticleCategoryOneActivity.this);
					// The asset folder is the article path up to its last "/": a path
					// "2013/story/index.html" copies catOneLocalPath + "2013/story".
					String articleAssetsPath = catOneLocalPath+article.getArticlePath().substring(0,article.getArticlePath().lastIndexOf("/"));
					fileUtility.copyFiles(articleAssetsPath, savedLocalPath+"data");

					if (article == null) {
						return false;
					}

					// The stored copy is marked saved and retyped as "saved" before createOrUpdate
					// writes it.
					article.setSaved(true);
					article.setArticleType("saved");
					dao.createOrUpdate(article);
				}

			} catch (SQLException e) {
				Log.e(TAG, "Exception: ", e);
				return false;
			} finally {
				OpenHelperManager.releaseHelper();
			}
			// Also true when the title was already saved, so the toast still appears; only an
			// SQLException yields false.
			return true;
		}
	}
	
}
