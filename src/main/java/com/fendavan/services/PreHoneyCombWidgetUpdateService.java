/*
 * Fills the home-screen widgets of PWAppWidgetProvider on devices below Honeycomb. Each start
 * reads the key/value config database named in shared preferences, finds the article database and
 * loads its articles newest first into the static ARTICLES list. It then pushes the first
 * article's views to every widget. PWAppWidgetProvider starts this service and steps through
 * ARTICLES with PWApplication.ARTICLE_INDEX on the previous and next broadcasts that the arrow
 * buttons built here send. When the article database file is absent, each widget shows its
 * progress layout instead.
 */
package com.fendavan.services;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.fendavan.PWApplication;
import com.fendavan.activities.PWArticleActivity;
import com.fendavan.activities.PWSplashScreenActivity;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.data.PWDatabaseHelper;
import com.fendavan.receivers.PWAppWidgetProvider;
import com.fendavan.utils.PWArticleUtility;
import com.fendavan.utils.PWFileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PreHoneyCombWidgetUpdateService extends Service {
	
	private final String TAG = "PreHoneyCombWidgetUpdateService";
	
	private Context mContext;
	private int mAppWidgetId;
	
	/**
	 * Shared with PWAppWidgetProvider. Each start replaces it, first with an empty list and then
	 * with the query result, so a provider action arriving mid-start sees no articles.
	 */
	public static ArrayList<PWArticle> ARTICLES;
	
	private SharedPreferences prefs;
	private PWDatabaseHelper pwDatabaseHelper;
	private PWFileUtility fileUtil;
	private PWApplication pwApp;
	private PWArticleUtility articleUtil;
	private Map<String, String> config;
	private String localDBPath;
	private String newsLocalPath;
	/**
	 * Kept across loop passes and closed after each query, so the isOpen check below reopens it
	 * for the next widget id.
	 */
	private SQLiteDatabase database;
	
	@Override
	public IBinder onBind(Intent intent) {
		// A null binder means a client that binds gets no interface; the provider uses
		// startService instead.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(TAG, "WIDGET - in onStartCommand");
		
		mContext = this.getApplicationContext();
		
		// Read but not used below; all widget ids are taken from AppWidgetManager. A sticky
		// restart passes no intent.
		mAppWidgetId = intent == null ? AppWidgetManager.INVALID_APPWIDGET_ID : intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		
		config = new HashMap<String, String>();
		ARTICLES = new ArrayList<PWArticle>();
		
		prefs = getSharedPreferences("PWNewsReaderPrefs", Context.MODE_PRIVATE);
		pwApp = (PWApplication) getApplication();
		
		// Each keyvalue row gives column 1 as key and column 2 as value, with every '~' replaced
		// by the app files directory, e.g. '~/news.db' becomes '<filesDir>/news.db'.
		SQLiteDatabase configDatabase = SQLiteDatabase.openDatabase(prefs.getString("configDatabasePath",""), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String configValuesQuery = "SELECT * FROM keyvalue;";
		Cursor configCursor = configDatabase.rawQuery(configValuesQuery, null);
		if (configCursor.moveToFirst()) {
			while (!configCursor.isAfterLast()) {
				config.put(configCursor.getString(1), configCursor.getString(2).replaceAll("~", mContext.getFilesDir().getPath()));
				// move(1) steps one row forward; the loop ends once the cursor passes the last
				// row.
				configCursor.move(1);
			}
		}
		// Closed after the loop whether or not any row was read.
		configCursor.close();
		configDatabase.close();
		
		// localDBPath is the SQLite file of latest news; newsLocalPath goes to the article
		// activity as its base URL.
		localDBPath = config.get("latestnews-local-db-path").replaceAll("~", mContext.getFilesDir().getPath());
		newsLocalPath = config.get("latestnews-local-path").replaceAll("~", mContext.getFilesDir().getPath());
		
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
		ComponentName thisWidget = new ComponentName(this.getApplicationContext(), PWAppWidgetProvider.class);
		// Every placed instance of this widget; with none, the loop does nothing and the service
		// just stops.
		int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		// The whole query runs once per widget id, and each pass replaces ARTICLES.
		for (int widgetId : widgetIds) {
			
			// Whether the database file exists decides between the article view and the progress
			// view for this widget.
			if (new File(localDBPath).exists()) {
			
				if (database == null || !database.isOpen()) {
					database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				}
		
				//Get a list of the most recent articles
				//SQL: "SELECT * FROM article ORDER BY pubdate DESC"
				Cursor cursor = database.query("article",
						new String[] { "idx", "contentid", "articlepath", "title", "pubdate", "body", "section", "contenturl", "imageurl", "imageurl2", "imageurl3", "imageurlremote", "imageurl2remote", "imageurl3remote", "primarytag", "secondarytag", "synopsis", "rowsortkey" },
						null, null, null, null, "pubdate DESC", null);
				
				// pubdate DESC puts the newest article at index 0; the second argument is the
				// latestnews string resource.
				ARTICLES = PWArticle.READ_FROM_CURSOR(cursor, mContext.getResources().getString(R.string.latestnews));
				cursor.close();
				database.close();
				
				// Resets the shared position so the provider's next and previous actions start
				// from the article shown.
				PWApplication.ARTICLE_INDEX = 0;
				
				// An empty article table leaves the widget as it is.
				if (!ARTICLES.isEmpty()) {
				RemoteViews remoteViews = updateViews(getApplicationContext(), ARTICLES.get(0));
				
				remoteViews.setViewVisibility(R.id.progressLayout, View.GONE);
				remoteViews.setViewVisibility(R.id.articleTitle, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.articleThumb, View.VISIBLE);
				
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
				}
			
			} else {
				Log.d(TAG, "WIDGET - no db file");
				// A fresh layout where title, thumbnail, article children and empty view are
				// hidden, leaving only the progress layout until a database exists.
				RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.pw_widget);
				
				remoteViews.setViewVisibility(R.id.articleTitle, View.GONE);
				remoteViews.setViewVisibility(R.id.articleThumb, View.GONE);
				remoteViews.removeAllViews(R.id.articleLayout);
				remoteViews.setViewVisibility(R.id.widgetEmptyView, View.GONE);
				remoteViews.setViewVisibility(R.id.progressLayout, View.VISIBLE);
				
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
				
			}

		}
		
		// The widgets are updated, so the service has no more work.
		stopSelf(startId);
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds a full layout for one article without applying it; the caller sets visibility and
	 * pushes it to a widget.
	 */
	private RemoteViews updateViews(Context context, PWArticle article) {
		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.pw_widget);
		
		Intent active = new Intent(context, PWAppWidgetProvider.class);
		
		// Without an image URL the thumbnail keeps the layout's own image. A URL containing 'http'
		// is not downloaded; it falls back to the bundled article_thumbnail drawable, as a failed
		// local decode does.
		if (article.getImageUrl() != null && article.getImageUrl().length() > 0) {
			
			Bitmap bmImg = null;
			String imagePath = article.getImageUrl();
			
			if (imagePath.contains("http")==false) {
				// Local images sit under filesDir/articles/<article type>/, e.g. type 'sport' and
				// 'a.jpg' give '<filesDir>/articles/sport/a.jpg'.
				bmImg = BitmapFactory.decodeFile(context.getFilesDir()+"/articles/"+article.getArticleType()+"/"+article.getImageUrl());
			}
			if(bmImg!=null){
				updateViews.setImageViewBitmap(R.id.articleThumb, bmImg);
			} else{
				updateViews.setImageViewResource(R.id.articleThumb, R.drawable.article_thumbnail);
			}
		}
		
		updateViews.setTextViewText(R.id.articleTitle, article.getTitle());
		
		//First we set up the left arrow which goes back to the previous article
		active.setAction(PWApplication.ACTION_PREVIOUS_ARTICLE);
		// The next arrow also uses request code 0; the two PendingIntents stay distinct because
		// their actions differ.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
		updateViews.setOnClickPendingIntent(R.id.ImageButtonLeft, actionPendingIntent);
		
		//Now we set up the right arrow which goes to the next article
		Intent nextIntent = new Intent(context, PWAppWidgetProvider.class);
		nextIntent.setAction(PWApplication.ACTION_NEXT_ARTICLE);
		actionPendingIntent = PendingIntent.getBroadcast(context, 0, nextIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.ImageButtonRight, actionPendingIntent);
		
		Intent articleIntent = new Intent(context, PWArticleActivity.class);
		articleIntent.setAction(PWApplication.ACTION_VIEW_ARTICLE);
		articleIntent.putExtra("articleCloudId", article.getCloudId());
		articleIntent.putExtra("fromWidget", true);
		articleIntent.putExtra("baseurl", newsLocalPath);		
		// The extras follow the article shown now.
		PendingIntent articlePendingIntent = PendingIntent.getActivity(context, 0, articleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.articleTitle, articlePendingIntent);
		
		Intent splashIntent = new Intent(context, PWSplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The title's PendingIntent also uses request code 0, but it targets a different activity,
		// so neither replaces the other.
		PendingIntent logoPendingIntent = PendingIntent.getActivity(context, 0, splashIntent, 0);
		//logoPendingIntent simply returns the user to the newsfeed when this header link is pressed
		updateViews.setOnClickPendingIntent(R.id.headerImage, logoPendingIntent);

		return updateViews;
	}
}
