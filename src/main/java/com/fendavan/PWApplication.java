/*
 * Keeps process-wide state that the activities share. It holds in-memory article and video lists
 * that one screen stores and another reads, the preferences file, and one AppMeasurement tracker
 * built in onCreate. It also offers connectivity checks and opens the read-only config database.
 * openConfigDatabase reads its path from the preference key configDatabasePath, which this class
 * never writes, so that key must be stored before the first call.
 */
package com.fendavan;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.omniture.AppMeasurement;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.data.PWVideo;

import java.util.ArrayList;

public class PWApplication extends Application{
	/**
	 * Static and mutable, so every screen sees and changes the same index.
	 */
	public static int ARTICLE_INDEX = 0;//the position of the current article in an ArrayList
	/**
	 * List type codes; PWArticleActivity switches on them, read from the "articleType" intent
	 * extra.
	 */
	public static final int LATEST_NEWS = 0;
	public static final int MOST_VIEWED = 1;
	public static final int SAVED = 2;
	public static final int VIDEO = 3;
	private static final String TAG = "PWApplication";
	public static final String PREFERENCE_FILENAME = "PWNewsReaderPrefs";

	public static String ACTION_PREVIOUS_ARTICLE = "ActionPreviousArticle";
	public static String ACTION_NEXT_ARTICLE = "ActionNextArticle";
	public static String ACTION_VIEW_ARTICLE = "ActionViewArticle";
	private ArrayList<PWArticle> newsArticleList;
	private ArrayList<PWArticle> viewedArticleList;
	private ArrayList<PWVideo> videosList;
	public static long LATESTNEWSTIMESTAMP = 0;
	public static boolean needsConfig = false;
	protected SharedPreferences prefs;
	/**
	 * Comes after VIDEO (3), so the codes stay distinct.
	 */
	public static final int CAT_ONE = 4;

	private ArrayList<PWArticle> catOneArticleList;
	private AppMeasurement siteCat;


	@Override
	public void onCreate() {
		super.onCreate();
		// Private to this app; PWArticleActivity opens the same file by
		// PREFERENCE_FILENAME.
		prefs = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
		// Built once per process; activities fetch it through getSiteCat, then set account and
		// pageName before calling track.
		siteCat = new AppMeasurement(this);
		siteCat.trackingServer = "sitecat-tracking.example";
		siteCat.prop10 = getString(R.string.site_cat_prop10);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public ArrayList<PWArticle> getCatOneArticleList() {
		return catOneArticleList;
	}

	public void setCatOneArticleList(ArrayList<PWArticle> catOneArticleList) {
		this.catOneArticleList = catOneArticleList;
	}

	
	public ArrayList<PWArticle> getNewsArticleList() {
		return newsArticleList;
	}

	public void setNewsArticleList(ArrayList<PWArticle> newsArticleList) {
		this.newsArticleList = newsArticleList;
	}

	public ArrayList<PWArticle> getViewedArticleList() {
		return viewedArticleList;
	}

	public void setViewedArticleList(ArrayList<PWArticle> viewedArticleList) {
		this.viewedArticleList = viewedArticleList;
	}

	public ArrayList<PWVideo> getVideosList() {
		return videosList;
	}

	public void setVideosList(ArrayList<PWVideo> videosList) {
		this.videosList = videosList;
	}

	public AppMeasurement getSiteCat() {
		return siteCat;
	}

	
	/**
	 * Returns true only when an active network exists and reports connected; with no active
	 * network the info is null and the result is false.
	 */
	public boolean isOnline () {
		  ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo netInfo = cm.getActiveNetworkInfo();
		  if (netInfo != null && netInfo.isConnected()) {
		    return true;
		  }
		  return false;
		}
	
	/**
	 * Checks the Wi-Fi network itself, whether or not it is the active one.
	 */
	public boolean isWifiOn () {
		final ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without Wi-Fi has no info for that network type.
		return mWifi != null && mWifi.isConnected();
	}

	public SQLiteDatabase openConfigDatabase()
	{
	    	Log.d(TAG, "CONFIG-DB-PATH: " + prefs.getString("configDatabasePath", ""));
	    	// The caller owns the returned handle and must close it, as PWArticleActivity does
	    	// after reading the keyvalue table.
	    	return SQLiteDatabase.openDatabase(prefs.getString("configDatabasePath", ""), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}
}
