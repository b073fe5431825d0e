/*
 * Supplies the rows of the collection widget on Honeycomb and later. WidgetUpdateService creates
 * an instance per adapter request, and the system calls onCreate before asking getCount and
 * getViewAt. onCreate reads the config key/value database, then loads articles newest first into
 * the articles list that the other methods read. Each row shows a title and thumbnail. It carries
 * a fill-in intent whose extras complete the provider's PendingIntent template for the clicked
 * article.
 */
package com.fendavan.services;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StackRemoteViewsFactory
	implements RemoteViewsService.RemoteViewsFactory {
		
	private Context mContext;
	private int mAppWidgetId;
	private List<PWArticle> articles = new ArrayList<PWArticle>();
	
	private SharedPreferences prefs;
	private Map<String, String> config;
	String localDBPath;
	String newsLocalPath;
	private SQLiteDatabase database;
	
	
	
	public StackRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		mAppWidgetId = intent.getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

	}
	
	//Initialization code goes here
	public void onCreate() {
		
		prefs = mContext.getSharedPreferences("PWNewsReaderPrefs", Context.MODE_PRIVATE);
		config = new HashMap<String, String>();
		SQLiteDatabase configDatabase = SQLiteDatabase.openDatabase(prefs.getString("configDatabasePath",""), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String configValuesQuery = "SELECT * FROM keyvalue;";
		Cursor configCursor = configDatabase.rawQuery(configValuesQuery, null);
		if (configCursor.moveToFirst()) {
			while (!configCursor.isAfterLast()) {
				// Column 1 is the key and column 2 the value, with each '~' replaced by the app
				// files directory.
				config.put(configCursor.getString(1), configCursor.getString(2).replaceAll("~", mContext.getFilesDir().getPath()));
				configCursor.move(1);
			}
			configCursor.close();
			configDatabase.close();
		}
		localDBPath = config.get("latestnews-local-db-path").replaceAll("~", mContext.getFilesDir().getPath());
		newsLocalPath = config.get("latestnews-local-path").replaceAll("~", mContext.getFilesDir().getPath());
		
		//Check to ensure the DB file exists
		File dbFile = new File(localDBPath);
			
		// If the news database is missing, articles stays empty, getCount returns 0 and the widget
		// shows the empty view the provider set.
		if (dbFile.exists()) {
			
			if (database == null || !database.isOpen()) {
				database = SQLiteDatabase.openDatabase(localDBPath, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}
	
			//Get a list of the most recent articles
			//SQL: "SELECT * FROM article ORDER BY pubdate DESC"
			
			Cursor cursor = database.query("article",
					new String[] { "idx", "contentid", "articlepath", "title", "pubdate", "body", "section", "contenturl", "imageurl", "imageurl2", "imageurl3", "imageurlremote", "imageurl2remote", "imageurl3remote", "primarytag", "secondarytag", "synopsis", "rowsortkey" },
					null, null, null, null, "pubdate DESC", null);
			
			// addAll appends to the list created with the field, so rows from this single load
			// fill it.
			articles.addAll(PWArticle.READ_FROM_CURSOR(cursor, mContext.getResources().getString(R.string.latestnews)) );
	
			cursor.close();
			database.close();
		}
	}
	
	public void onDestroy() {
		articles.clear();
	}
	
	public int getCount() {
		return articles.size();
	}
	
	public RemoteViews getViewAt(int position) {
		RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.pw_widget_stack_item);
		// A position past the list gets the bare item layout with no title, image or click intent.
		if (position < getCount()) {

			PWArticle currentArticle = articles.get(position);
			rv.setTextViewText(R.id.articleTitle, currentArticle.getTitle());
			
			if (currentArticle.getImageUrl()!=null){
				// The image URL is treated as a file name under filesDir/articles/<article type>/.
				Bitmap articleImage = BitmapFactory.decodeFile(mContext.getFilesDir()+"/articles/"+currentArticle.getArticleType()+"/"+currentArticle.getImageUrl());
				rv.setImageViewBitmap(R.id.articleThumb, articleImage);
			}

			Bundle extras = new Bundle();
			extras.putString("articleCloudId", currentArticle.getCloudId());
			extras.putBoolean("fromWidget", true);
			extras.putString("baseurl", newsLocalPath);
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			// Only extras are filled in; the provider's template supplies the target activity,
			// which opens with this article's cloud id and base URL.
			rv.setOnClickFillInIntent(R.id.pwStackWidgetItem, fillInIntent);

		}
		return rv;
	}
	
	public RemoteViews getLoadingView() {
		// Null lets the widget host show its default loading view.
		return null;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public long getItemId(int position) {
		return articles.get(position).getId();
	}

	/**
	 * Ids come from each article's getId, which getItemId returns per position.
	 */
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Articles load only in onCreate; this callback leaves the list unchanged.
	 */
	public void onDataSetChanged() {
	}
}
