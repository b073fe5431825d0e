package com.fendavan.receivers;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.fendavan.PWApplication;
import com.fendavan.activities.PWArticleActivity;
import com.fendavan.activities.PWNewsActivity;
import com.fendavan.activities.PWSplashScreenActivity;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.services.PreHoneyCombWidgetUpdateService;
import com.fendavan.services.WidgetUpdateService;
import com.fendavan.utils.PWUiUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Widget provider that serves two layouts: a collection view fed by WidgetUpdateService on
 * Honeycomb and later, and a single-article view with previous/next arrows on older releases,
 * driven by PreHoneyCombWidgetUpdateService.
 */
@SuppressLint("NewApi")
public class PWAppWidgetProvider extends AppWidgetProvider {
	
	private static final String TAG = "PWAppWidgetProvider";
	
	private SharedPreferences prefs;
	private Map<String, String> config;
	private String localDBPath;
	private String newsLocalPath;
	
	@Override
	public void onEnabled(Context context) {
		
		//Here we check the version of android the device is running and direct the use to the correct class based on that
		if (!PWUiUtils.atLeastHoneycomb()) {
			Log.d(TAG, "WIDGET - entered onEnabled below honeycomb");
			prefs = context.getSharedPreferences("PWNewsReaderPrefs", Context.MODE_PRIVATE);
			config = new HashMap<String, String>();
			SQLiteDatabase configDatabase = SQLiteDatabase.openDatabase(prefs.getString("configDatabasePath",""), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String configValuesQuery = "SELECT * FROM keyvalue;";
			Cursor configCursor = configDatabase.rawQuery(configValuesQuery, null);
			if (configCursor.moveToFirst()) {
				while (!configCursor.isAfterLast()) {
					// Column 1 is used as the key and column 2 as the value; every "~" in the
					// value is replaced by the app's files directory, so stored paths do not
					// depend on the install location.
					config.put(configCursor.getString(1), configCursor.getString(2).replaceAll("~", context.getFilesDir().getPath()));
					configCursor.move(1);
				}
				// The cursor and database are closed only when at least one row was read; an empty
				// keyvalue table leaves both open.
				configCursor.close();
				configDatabase.close();
			}
			// Throws NullPointerException if the keyvalue table has no "latestnews-local-db-path"
			// row, since config.get returns null for a missing key.
			localDBPath = config.get("latestnews-local-db-path").replaceAll("~", context.getFilesDir().getPath());
			newsLocalPath = config.get("latestnews-local-path").replaceAll("~", context.getFilesDir().getPath());
	
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.pw_widget);
			
			Intent intent = new Intent(context, PWSplashScreenActivity.class);
			
			// Request code 0 with an Intent that differs only in extras maps to the same
			// PendingIntent, so every header tap shares one PendingIntent.
			PendingIntent articlePendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			updateViews.setOnClickPendingIntent(R.id.headerImage, articlePendingIntent);
	
			ComponentName thisWidget = new ComponentName(context, PWAppWidgetProvider.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			manager.updateAppWidget(thisWidget, updateViews);
			
		}
	
	    super.onEnabled(context);
	}
	    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		for (int i = 0; i < appWidgetIds.length; i++) {

	      RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
	          R.layout.pw_widget);
	      
	      //Here we check the version of android the device is running and direct the use to the correct class based on that
		  if (PWUiUtils.atLeastHoneycomb()) {
			  Log.d(TAG, "WIDGET - launching updated widget!");
			  Intent intent = new Intent(context, WidgetUpdateService.class);
			  intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
				
			  if (PWUiUtils.atLeastICS()) {
				  // ICS and later take the adapter without a widget id; the Honeycomb overload
				  // needs the id passed separately.
				  remoteViews.setRemoteAdapter(R.id.widgetCollectionView, intent);
			  } else {
				  remoteViews.setRemoteAdapter(appWidgetIds[i], R.id.widgetCollectionView, intent);
			  }
	
			  remoteViews.setEmptyView(R.id.widgetCollectionView, R.id.stackWidgetEmptyView);
	
			  Intent viewIntent;
			  if (PWUiUtils.atLeastHoneycomb() && PWUiUtils.isTablet(context)) {
			  	viewIntent = new Intent(context, PWNewsActivity.class);
			  }
			  else {
			  	viewIntent = new Intent(context, PWArticleActivity.class);
			  }
			  viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			  viewIntent.setExtrasClassLoader(context.getClassLoader());
			  // Copies the intent's own URI into its data so that each widget id yields a distinct
			  // PendingIntent; without it, intents differing only in extras would collapse into
			  // one and every widget would share the first widget's template.
			  viewIntent.setData(Uri.parse(viewIntent.toUri(Intent.URI_INTENT_SCHEME)));
			  PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, viewIntent, 0 /* no flags */);
			  remoteViews.setPendingIntentTemplate(R.id.widgetCollectionView, viewPendingIntent);
	
			  appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		  } else {
			  Log.d(TAG, "WIDGET - Launching old widget");
			  Intent intent = new Intent(context, PreHoneyCombWidgetUpdateService.class);
			  context.startService(intent);
		  }
	    }
	    super.onUpdate(context, appWidgetManager, appWidgetIds);
	  }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts first; the arrow actions below
		// only matter to the pre-Honeycomb layout.
		super.onReceive(context, intent);
		
		if (!PWUiUtils.atLeastHoneycomb()) {
			
			Log.d(TAG, "WIDGET - IN ONRECEIVE : " + intent.getAction());
	
			// The service is started here and also from onUpdate for the same broadcast, so it may
			// run twice for one update.
			if (intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE")) {
				Log.d(TAG, "WIDGET - updating with service!");
				Intent intentUpdate = new Intent(context, PreHoneyCombWidgetUpdateService.class);
				context.startService(intentUpdate);
			}
	
			if (intent.getAction().equals(PWApplication.ACTION_PREVIOUS_ARTICLE)) {
				Log.d(TAG, "WIDGET ACTION PREVIOUS ARTICLE");
				previousArticle(context);
			}
			else if (intent.getAction().equals(PWApplication.ACTION_NEXT_ARTICLE)) {
				Log.d(TAG, "WIDGET ACTION next ARTICLE");
				nextArticle(context);
			}
			else if (PreHoneyCombWidgetUpdateService.ARTICLES != null && PreHoneyCombWidgetUpdateService.ARTICLES.size() > 0) {
				Log.d(TAG, "WIDGET LIST != NULL");
			
				PWApplication.ARTICLE_INDEX = 0;
				updateViews(context, PreHoneyCombWidgetUpdateService.ARTICLES.get(PWApplication.ARTICLE_INDEX));
			}
	
		}

	}
	
	
	/**
	 * Steps back one article and wraps to the last one from index 0, for example 3 articles at
	 * index 0 gives index 2. Nothing happens when the list is null or empty.
	 */
	public void previousArticle(Context context) {
		//retrieve the current article position
		int i = PWApplication.ARTICLE_INDEX;
		
		if (PreHoneyCombWidgetUpdateService.ARTICLES != null && PreHoneyCombWidgetUpdateService.ARTICLES.size() > 0) {
			//now we decrement the current article position, but first check to make sure that it is not at the beginning of the list and if it is then we set it to the end of the list.
			if (i == 0) {
				i = PreHoneyCombWidgetUpdateService.ARTICLES.size() - 1;
			} else {
				i = i - 1; 
			}
			//now we set the global article position to the new value
			PWApplication.ARTICLE_INDEX = i;
			//and finally we set the current article to this new position index
			PWArticle currentArticle = PreHoneyCombWidgetUpdateService.ARTICLES.get(i);
			//now we call the method to update the widget views
			updateViews(context, currentArticle);
		}
	}
	
	
	/**
	 * Steps forward one article and wraps from the last index to 0, for example 3 articles at
	 * index 2 gives index 0. Nothing happens when the list is null or empty.
	 */
	public void nextArticle(Context context) {
		//retrieve the current article position
		int i = PWApplication.ARTICLE_INDEX;
		
		if (PreHoneyCombWidgetUpdateService.ARTICLES != null && PreHoneyCombWidgetUpdateService.ARTICLES.size() > 0) {
			//now we increment the current article position, but first check to make sure that it is not the end of the list and if it is then we set it to the beginning of the list.
			if (i == (PreHoneyCombWidgetUpdateService.ARTICLES.size() - 1)) {
				i = 0;
			} else {
				i = i + 1; 
			}
			//now we set the global article position to the new value
			PWApplication.ARTICLE_INDEX = i;
			//and finally we set the current article to this new position index
			PWArticle currentArticle = PreHoneyCombWidgetUpdateService.ARTICLES.get(i);
			//now we call the method to update the widget views
			updateViews(context, currentArticle);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
	/**
	 * Rebuilds the whole single-article layout and applies it to every instance of this widget,
	 * not to one id. The config is reloaded on each call because the receiver keeps no state
	 * between broadcasts.
	 */
	public void updateViews(Context context, PWArticle article) {

		prefs = context.getSharedPreferences("PWNewsReaderPrefs", Context.MODE_PRIVATE);
		config = new HashMap<String, String>();
		SQLiteDatabase configDatabase = SQLiteDatabase.openDatabase(prefs.getString("configDatabasePath",""), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String configValuesQuery = "SELECT * FROM keyvalue;";
		Cursor configCursor = configDatabase.rawQuery(configValuesQuery, null);
		if (configCursor.moveToFirst()) {
			while (!configCursor.isAfterLast()) {
				config.put(configCursor.getString(1), configCursor.getString(2).replaceAll("~", context.getFilesDir().getPath()));
				configCursor.move(1);
			}
			configCursor.close();
			configDatabase.close();
		}
		localDBPath = config.get("latestnews-local-db-path").replaceAll("~", context.getFilesDir().getPath());
		newsLocalPath = config.get("latestnews-local-path").replaceAll("~", context.getFilesDir().getPath());

		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.pw_widget);
		
		Intent active = new Intent(context, PWArticleActivity.class);
		
		if (article.getImageUrl() != null && article.getImageUrl().length() > 0) {
			
			Bitmap bmImg = null;
			String imagePath = article.getImageUrl();
			
			// Only local relative paths are decoded, under files/articles/<type>/; remote URLs
			// keep whatever image the layout already shows.
			if (imagePath.contains("http")==false) {
				bmImg = BitmapFactory.decodeFile(context.getFilesDir()+"/articles/"+article.getArticleType()+"/"+article.getImageUrl());
			}
			if(bmImg!=null){
				updateViews.setImageViewBitmap(R.id.articleThumb, bmImg);
			}
		} else {
			updateViews.setImageViewResource(R.id.articleThumb, R.drawable.article_thumbnail);
		}
		
		updateViews.setTextViewText(R.id.articleTitle, article.getTitle());

		active.setAction(PWApplication.ACTION_VIEW_ARTICLE);
		active.putExtra("articleCloudId", article.getCloudId());
		active.putExtra("fromWidget", true);
		active.putExtra("baseurl", newsLocalPath);				
		// Request code 0 and the same action mean this PendingIntent is shared across articles;
		// updating it makes its extras follow the article shown.
		active.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent articlePendingIntent = PendingIntent.getActivity(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.articleTitle, articlePendingIntent);
		
		Intent intent = new Intent(context, PWSplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent logoPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		//logoPendingIntent simply returns the user to the newsfeed when this header link is pressed
		updateViews.setOnClickPendingIntent(R.id.headerImage, logoPendingIntent);

		ComponentName thisWidget = new ComponentName(context, PWAppWidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, updateViews);
	}
		
}
