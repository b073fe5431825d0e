/*
 * Shows a single article's HTML in a WebView and runs the work tied to it. onCreate loads the
 * keyvalue table into the config map and takes the article either from a widget lookup in the
 * latest-news database or from the intent parcel. It then reads the article file under baseUrl and
 * displays it. onStart launches the postback and ad-loading tasks and opens a Flurry session, and
 * onResume records a page view. The options menu handles navigation, sharing, text size and
 * saving. Every later callback and background task reads config and article, so they depend on
 * onCreate having filled both.
 */
package com.fendavan.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.omniture.AppMeasurement;
import com.fendavan.PWApplication;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.data.PWDatabaseHelper;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PWArticleActivity extends SherlockActivity {

	private static final String TAG = "PWArticleActivity";
	protected PWArticle article;
	private WebView webView;
	protected PWApplication pwApp;
	public static final String VIEW_ACTION = "com.fendavan.activities.PWArticleActivity.VIEW_ACTION";
	
	/**
	 * True when started with the "fromWidget" extra; then the article is looked up by its cloud id
	 * and not unparcelled.
	 */
	private boolean fromWidget;
	protected static String adhtml;
	/**
	 * Destination prefix for saved copies; SaveArticle appends "data" to it.
	 */
	protected String savedLocalPath;
	protected String baseUrl;
	/**
	 * Keys and values from the config database's keyvalue table, with every "~" replaced by the
	 * app files directory.
	 */
	protected Map<String, String> config;
	private SharedPreferences prefs;
	private AppMeasurement siteCat;
	private String flurryEventID = "ArticleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_article_view);
        pwApp = (PWApplication) getApplication();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.brand_logo);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Only Honeycomb tablets may rotate; every other device is locked to portrait.
        if(!PWUiUtils.isHoneycombTablet(this)){
        	 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // A missing extra gives LATEST_NEWS; VIDEO (3) and unknown codes also get the
        // latest-news title.
        switch(getIntent().getIntExtra("articleType", PWApplication.LATEST_NEWS)){
        case PWApplication.LATEST_NEWS:
        	actionBar.setTitle(R.string.latest_news);			
			break;
        case PWApplication.MOST_VIEWED:
        	actionBar.setTitle(R.string.most_viewed);
			break;
        case PWApplication.SAVED:
        	actionBar.setTitle(R.string.saved);
			break;
        case PWApplication.CAT_ONE:
        	actionBar.setTitle(R.string.category_one);
        	break;
        default:
        	actionBar.setTitle(R.string.latest_news);
			break;
        }
        //read the key/value pairs of the config database

        config = new HashMap<String, String>();
        SQLiteDatabase db = pwApp.openConfigDatabase();
        String configValuesQuery = "SELECT * FROM keyvalue;";
    	
        // Column 1 is the key and column 2 the value; column 0 is ignored, and a repeated key
        // keeps the last row's value.
        Cursor c = db.rawQuery(configValuesQuery, null);
        
    	if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				// For example, the value "~/saved/" becomes the files directory path followed by
				// "/saved/".
				config.put(c.getString(1), c.getString(2).replaceAll("~", this.getFilesDir().getPath()));
				c.move(1);
			}
		}
		// Closing here is fine because the values have already been copied into config.
		c.close();
		db.close();
		
		fromWidget = getIntent().getBooleanExtra("fromWidget", false);
		
		if(fromWidget){
			String articleCloudId = getIntent().getStringExtra("articleCloudId");
			if(articleCloudId != null && articleCloudId.length() != 0){
				// The widget only sends a cloud id, so the article row is read from the local
				// latest-news database.
				String localDBPath = config.get("latestnews-local-db-path").replaceAll("~", this.getFilesDir().getPath());
				File configDB = new File(localDBPath);
				// If the file is missing, the database is not opened and article is not set here.
				if(configDB.exists()){
					SQLiteDatabase database = null;
					boolean alreadyOpen = false;
	    			// alreadyOpen is false, so the database is opened on every pass.
	    			if( alreadyOpen == false || !database.isOpen() ){
	    				database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	    			}
	    			
	    			// The cloud id is bound as a parameter and matched against idx; only the first
	    			// row is used, built with type "latestnews".
	    			String query = "Select * from article WHERE idx = ?";
	    			Cursor cursor = database.rawQuery(query, new String[]{articleCloudId});
	    			if(cursor.moveToFirst()){
	    				article = new PWArticle(cursor, "latestnews");
	    			}
	    			cursor.close();
	    			database.close();
				}
			}
			
		}else{
			//we get the article object from the start intent
			article = getIntent().getParcelableExtra("article");
		}
		// A widget article that is no longer in the local database leaves nothing to show.
		if(article == null){
			finish();
			return;
		}
		
		
		baseUrl = getIntent().getStringExtra("baseurl");
		
		savedLocalPath = config.get("saved-local-path");
		
		webView = (WebView)this.findViewById(R.id.webview);
		
		PWFileUtility fileUtility = PWFileUtility.getPwFileUtility(this);
		// The path is plain concatenation: baseUrl "/x/" plus article path "a/b.html" reads
		// "/x/a/b.html".
		String articleString = fileUtility.readFileIntoString(baseUrl+article.getArticlePath());
		articleString = fileUtility.stripPWTags(articleString);
		articleString = fileUtility.strip2xImages(articleString);
		//define the url we're loading the article from as a fake base URL so the local references to images shows up in the html
		webView.loadDataWithBaseURL("file://"+baseUrl, articleString,"text/html", "UTF-8",null);
    }
    
    @Override
    protected void onStart() {
		super.onStart();
		// This is the tracker shared through PWApplication, so the account and page name set here
		// change it for every screen.
		this.siteCat = pwApp.getSiteCat();
		
		// LoadAdAsync writes the ad to these preferences and reads it back in onPostExecute.
		prefs = getSharedPreferences(PWApplication.PREFERENCE_FILENAME, MODE_PRIVATE);
		//send an HTTP GET to the postback url of the given article
		new ArticlePostBack().execute();
		
		// The account is set again in onResume, right before track is called.
		siteCat.account = config.get("sitecat-account");
		
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		String flurryAppKey = config.get("flurryAppKey");
		// This session stays open until onEndSession in onStop.
		FlurryAgent.onStartSession(this, flurryAppKey);
		
		// Both tasks run in the background, and nothing here orders when they finish.
		new LoadAdAsync().execute();
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Closes the session that onStart opened.
		FlurryAgent.onEndSession(this);
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		
		siteCat.account = config.get("sitecat-account");
		// The page name is "Android - " followed by the title, for example "Android - Title".
		siteCat.pageName = "Android - " + article.getTitle();
		siteCat.track();
		
		// Analytics failures are logged and swallowed, so onResume always completes.
		try{
			FlurryAgent.onPageView();
			Map<String, String> params = new HashMap<String, String>();
			params.put("title", article.getTitle());
			
			FlurryAgent.logEvent(flurryEventID, params);
		}catch(Exception e){
			Log.e(TAG, "Flurry Exception: ", e);
		}
	}
	    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Stores PWNewsActivity's static adhtml, not this class's, under the key "adhtml".
    	if(PWNewsActivity.adhtml != null){
    		outState.putString("adhtml", PWNewsActivity.adhtml);   		
    	}
    }
    
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if(savedInstanceState.get("adhtml") != null){
    		// This leaves the webView field pointing at the ad view and not at the article view.
    		webView = (WebView)this.findViewById(R.id.articleadwebview);
    		webView.loadData((String) savedInstanceState.get("adhtml"),"text/html", "utf-8");
    		webView.setVisibility(View.VISIBLE);
    	}
    	super.onRestoreInstanceState(savedInstanceState);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflator = getSupportMenuInflater();
		menuInflator.inflate(R.menu.pw_article_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   // Looked up again because the field may point at the ad view after a restore or after
	   // LoadAdAsync.
	   webView = (WebView) PWArticleActivity.this.findViewById(R.id.webview);
	   WebSettings settings = webView.getSettings();
	   Intent intent = new Intent(this, PWNewsActivity.class);
       switch(item.getItemId()){
       case android.R.id.home:
    	   // Closes this screen and opens the list matching articleType; VIDEO and other codes do
    	   // nothing before falling through to super.
    	   switch(getIntent().getIntExtra("articleType", PWApplication.LATEST_NEWS)){
           case PWApplication.LATEST_NEWS:
        	   intent = new Intent(this, PWNewsActivity.class);
        	   this.finish();
   			   startActivity(intent);
   			break;
           case PWApplication.MOST_VIEWED:
        	   intent = new Intent(this, PWMostViewedActivity.class);
        	   this.finish();
   			   startActivity(intent);
   			break;
           case PWApplication.SAVED:
        	   intent = new Intent(this, PWSavedActivity.class);
        	   this.finish();
			   startActivity(intent);
			break;
           case PWApplication.CAT_ONE:
        	   intent = new Intent(this, PWArticleCategoryOneActivity.class);
        	   this.finish();
   			   startActivity(intent);
   			break;
           default:
   			break;
           }
   			break;
       // Tab items start the list without finishing, so this article stays on the back stack.
       case R.id.latestnews_tab:
    	   intent = new Intent(this, PWNewsActivity.class);
			startActivity(intent);
		   break;
	   case R.id.mostviewed_tab:
		   intent = new Intent(this, PWMostViewedActivity.class);
			startActivity(intent);
		   break;
	   case R.id.saved_tab:
		   intent = new Intent(this, PWSavedActivity.class);
			startActivity(intent);
		   break;
	   case R.id.video_tab:
		   intent = new Intent(this, PWVideosActivity.class);
			startActivity(intent);
		   break;
       // Shares the title as the subject and the content URL as the body through the system
       // chooser.
       case R.id.share:
    	   	Intent i=new Intent(android.content.Intent.ACTION_SEND);
           	i.setType("text/plain");
           	i.putExtra(android.content.Intent.EXTRA_SUBJECT, article.getTitle());
           	i.putExtra(android.content.Intent.EXTRA_TEXT, article.getContentUrl());
           	startActivity(Intent.createChooser(i,"Share this Article"));
		   return true;
       // Parent of the size items; nothing to do when it is picked.
       case R.id.fonts:
		   return true;
       // From ICS on, the size is a percentage zoom stepping 50, 75, 100, 125 and 150; older
       // versions use the matching TextSize enum step.
       case R.id.smallest:
    	   if(PWUiUtils.atLeastICS()){
    		   settings.setTextZoom(50);
    	   }else{
    		   settings.setTextSize(TextSize.SMALLEST);
    	   }
		   return true;
       case R.id.smaller:
    	   if(PWUiUtils.atLeastICS()){
    		   settings.setTextZoom(75);
    	   }else{
    		   settings.setTextSize(TextSize.SMALLER);
    	   }
		   return true;
       case R.id.medium:
    	   if(PWUiUtils.atLeastICS()){
    		   settings.setTextZoom(100);
    	   }else{
    		   settings.setTextSize(TextSize.NORMAL);
    	   }
		   return true;
       case R.id.larger:
    	   if(PWUiUtils.atLeastICS()){
    		   settings.setTextZoom(125);
    	   }else{
    		   settings.setTextSize(TextSize.LARGER);
    	   }
		   return true;
       case R.id.largest:
    	   if(PWUiUtils.atLeastICS()){
    		   settings.setTextZoom(150);
    	   }else{
    		   settings.setTextSize(TextSize.LARGEST);
    	   }
		   return true;
       case R.id.save:
    	   // The save runs in the background; its onPostExecute shows the toast.
    	   new SaveArticle().execute(article);
    	   return true;
       default:
           return super.onOptionsItemSelected(item);
       }
       // Reached after any case that breaks and does not return.
       return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Downloads the ad HTML, wraps it in a page template and stores the result under
	 * "newsAdString". It returns false when offline or when the URL or a read fails, and in that
	 * case nothing is shown.
	 */
	private class LoadAdAsync extends AsyncTask<URL, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(URL... urls) {
			
			if(pwApp.isOnline()){
			
				InputStream in = null;
				try {
					//retrieve the advertisement from the URL in the config database
					prefs = getSharedPreferences(PWApplication.PREFERENCE_FILENAME, MODE_PRIVATE);
					// The ad address comes from the config key "latestnews-advertisement".
					URL adUrl = new URL(config.get("latestnews-advertisement"));
					in = adUrl.openStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String line = null;
					// <content> is replaced with the downloaded lines joined without newlines,
					// because readLine drops them.
					String htmltemplate = "<html><head></head><body style=\"margin:0; text-align: center;\"><content></body></html>";
					StringBuilder adstring = new StringBuilder();					
						while ((line = br.readLine()) != null) {
							adstring.append(line);
						}
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("newsAdString", htmltemplate.replace("<content>", adstring.toString()));
						// commit writes synchronously, which this background thread can afford,
						// and finishes before onPostExecute reads the value.
						editor.commit();
				} catch (MalformedURLException e) {
					Log.e(TAG,"Exception: ",e);
					return false;
				} 
				catch (IOException e){
					Log.e(TAG, "Exception: ", e);
					return false;
				}
				finally {
					// Closes the stream on both success and failure; a close error is only logged.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							Log.e("PWArticleActivity", e.getMessage());
						}
					}// end finally-try
				}// end try
			}else{
				return false;
			}
			return true;
		}//end doInBackground

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The webView field is repointed at the ad view here.
				webView = (WebView) PWArticleActivity.this.findViewById(R.id.articleadwebview);
				webView.clearCache(false);
				webView.clearView();
				// Returns an empty string if nothing was stored.
				String html = prefs.getString("newsAdString", "");
				// Ad HTML containing "empty.gif" is not loaded, and the view keeps its layout
				// visibility.
				if (!html.contains("empty.gif")) {
					PWArticleActivity.this.webView.loadData(html, "text/html", "utf-8");
					webView.setVisibility(View.VISIBLE);
				}
			}
		}
	}//end AdAsync class

	
	/**
	 * Copies the article's asset folder into the saved location and records it in the database as
	 * saved, skipping both steps when a row with the same title exists. It returns true in that
	 * case too, so the toast still appears.
	 */
	private class SaveArticle extends AsyncTask<PWArticle , Integer, Boolean> {

		@Override
		protected Boolean doInBackground(PWArticle... art) {
			try {
				PWDatabaseHelper dbHelper = OpenHelperManager.getHelper(
						PWArticleActivity.this, PWDatabaseHelper.class);
				Dao<PWArticle, Integer> daoArticle = dbHelper.getPWArticleDataDao();
				ArrayList<PWArticle> artList = new ArrayList<PWArticle>();
				
				// Replaces the field with the passed article, which is the same object
				// onOptionsItemSelected passes.
				article = art[0];
				//dont bother saving it if its already been saved
				SelectArg s = new SelectArg();
				// The title is bound through a SelectArg, so it is passed as a parameter and not
				// spliced into the SQL.
				s.setValue(article.getTitle());
				artList = (ArrayList<PWArticle>) daoArticle.queryForEq(
						"title", s);
				if (artList.isEmpty()) {
					PWFileUtility fileUtility = PWFileUtility
							.getPwFileUtility(PWArticleActivity.this);
					
					//the location of this article in the asset directory
					String articleAssetsPath = baseUrl+ article.getArticlePath().substring(0, article.getArticlePath().lastIndexOf("/"));
					//copy files from the asset directory to the saved articles location
					fileUtility.copyFiles(articleAssetsPath, savedLocalPath + "data");

					if (article != null) {
						article.setSaved(true);
						// The type "saved" and the flag mark the row as saved.
						article.setArticleType("saved");
						// Inserts the row, or updates it when its id already exists.
						daoArticle.createOrUpdate(article);
					} else {
						return false;
					}
				}

			} catch (SQLException e) {
				// Only SQL errors return false, and then no toast is shown.
				Log.e(TAG, "Exception: ", e);
				return false;
			} finally {
				OpenHelperManager.releaseHelper();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Toast.makeText(PWArticleActivity.this, "Saved - " + article.getTitle(), Toast.LENGTH_SHORT).show();
			}
		}
	}// end SaveArticle class

	//background process to post back to the server for this article
	private class ArticlePostBack extends AsyncTask<Integer, Integer, Boolean>{

		/**
		 * Sends a GET to postback-url plus the cloud id, opening the stream and closing it without
		 * reading. Errors are only logged, and there is no onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			//build the url using the cloud id
			String postBackUrl = config.get("postback-url");
			String contentID = article.getCloudId();
			Log.d(TAG,"Cloud ID for PostBack: "+contentID);
			Log.d(TAG, "POSTBACK URL: "+ postBackUrl);
			
			InputStream is = null;
			try{
				// Built by plain concatenation: a prefix ending in "id=" plus cloud id 42 gives a
				// URL ending in "id=42".
				URL url = new URL(postBackUrl+contentID);
				is = url.openStream();
			}catch (MalformedURLException e) {
				Log.e(TAG,"Exception: ",e);
			} catch (IOException e) {
				Log.e(TAG,"Exception: ",e);
			}finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG,"Exception: ",e);
					}
				}// end finally-try
			}
			
			// Returns true whether or not the request succeeded.
			return true;
		}
		
	}
	
}
