/*
 * Shows one article as local HTML in a WebView. onCreateView loads a key/value config table into
 * the config map, expanding "~" to the app's files directory. When launched from a widget with an
 * article cloud id, it reads that article read-only from the latest-news SQLite file and calls
 * updateContent. updateContent records analytics, starts an asynchronous postback and loads the
 * article's HTML file from baseURL. It relies on config being filled and this.article being set,
 * so onCreateView must run first. SaveArticle copies an article's directory into the saved path
 * and stores it through the ORMLite DAO.
 */
package com.fendavan.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.omniture.AppMeasurement;
import com.fendavan.PWApplication;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.data.PWDatabaseHelper;
import com.fendavan.utils.PWFileUtility;
import com.fendavan.utils.PWUiUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PWArticleDetailFragment extends Fragment
{

	protected static final String	TAG					= "PWArticleDetailFragment";

	protected PWApplication			pwApp;

	private String flurryEventID = "ArticleActivity";

	protected Map<String, String>	config;

	private AppMeasurement			siteCat;

	private SharedPreferences prefs;

	private PWArticle article;

	private WebView webView;

	private String baseUrl;

	private String savedLocalPath;

	private String newsLocalPath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.pw_article_view_fragment, container, false);

		prefs = this.getActivity().getSharedPreferences("PWNewsReaderPrefs", Activity.MODE_PRIVATE);
		pwApp = (PWApplication) getActivity().getApplication();
		siteCat = pwApp.getSiteCat();

		config = new HashMap<String, String>();
		SQLiteDatabase database = pwApp.openConfigDatabase();
		String selectQuery = "SELECT * FROM keyvalue;";

		Cursor configCursor = database.rawQuery(selectQuery, null);
		String configName;
		String configValue;
		if (configCursor.moveToFirst())
		{
			while (!configCursor.isAfterLast())
			{
				configName = configCursor.getString(1);
				// Column 1 holds the key and column 2 the value. Every "~" in a value becomes the
				// files directory path, so "~/saved/" turns into "<files dir>/saved/".
				configValue = configCursor.getString(2).replaceAll("~", getActivity().getFilesDir().getPath());
				config.put(configName, configValue);
				configCursor.move(1);
			}
		}
		configCursor.close();
		database.close();

		// The analytics account is set before updateContent calls track().
		siteCat.account = config.get("sitecat-account");

		// If the intent has no "fromWidget" flag, nothing is loaded and the WebView stays empty.
		boolean fromWidget = getActivity().getIntent().getBooleanExtra("fromWidget", false);

		if (fromWidget)
		{

			String articleCloudId = getActivity().getIntent().getStringExtra("articleCloudId");
			// A null or empty cloud id skips the lookup. baseUrl and the local paths are still
			// read from the intent and config below.
			if ((articleCloudId != null && articleCloudId.length() != 0))
			{

                boolean databaseClosed = true;

				String databasePath = config.get("latestnews-local-db-path");
				databasePath = databasePath.replaceAll("~", this.getActivity().getFilesDir().getPath());
				String articleQuery = "";

				SQLiteDatabase db = null;
				File  dbfile = new File(databasePath);

				if(dbfile.exists()){
					// Because databaseClosed is true, the open call always runs here. The file is
					// opened read-only.
					if(databaseClosed || !db.isOpen())
						db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

					articleQuery = "Select * from article WHERE idx = ?";

					// The cloud id is bound as a parameter against the idx column. Only the first
					// matching row becomes the article.
					Cursor articleCursor = db.rawQuery(articleQuery, new String[] { articleCloudId });
					if(articleCursor.moveToFirst())
					{
						article = new PWArticle(articleCursor, "latestnews");
					}

					articleCursor.close();
					db.close();
				}
			}
			baseUrl = this.getActivity().getIntent().getStringExtra("baseurl");
			savedLocalPath = config.get("saved-local-path");
			newsLocalPath = config.get("latestnews-local-path");

			webView = (WebView) root.findViewById(R.id.webview);
			// this.article stays null if no row matched or the database file is missing, and then
			// the pane stays empty.
			if (this.article != null)
				updateContent(root, this.article, baseUrl, true);
		}

		return root;
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}


	/**
	 * On a Honeycomb tablet, the article parameter replaces this.article. Otherwise the parameter
	 * is not used, and everything below reads this.article, which must already be non-null.
	 */
	public void updateContent(View root, PWArticle article, String baseURL, boolean fromWidget)
	{

		if (PWUiUtils.isHoneycombTablet(getActivity()))
		{
			this.article = article;
		}

		siteCat.account = config.get("sitecat-account");
		siteCat.pageName = this.article.getTitle();

		siteCat.track();

		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		String flurryAppKey = config.get("flurryAppKey");
		// A Flurry session is started with the configured key on every call, before the page view
		// and the title event are logged.
		FlurryAgent.onStartSession(getActivity(), flurryAppKey);

		// Flurry failures are logged here and never stop the article from loading.
		try {
			FlurryAgent.onPageView();
			Map<String, String> articleParams = new HashMap<String, String>();
			articleParams.put("title", this.article.getTitle());
				FlurryAgent.logEvent(flurryEventID, articleParams);
		} catch (Exception e) {
			Log.e(TAG, "Flurry Exception: " , e);
		}
		// The postback runs on a background thread and reads the article field when it runs, not
		// when it is queued.
		new ArticlePostBack().execute();

		// When opened from the widget, the row is read again from the latest-news database and
		// replaces this.article before the HTML is loaded.
		if (fromWidget)
		{
			String articleCloudId = getActivity().getIntent().getStringExtra("articleCloudId");
			if ((articleCloudId != null && articleCloudId.length() != 0))
			{
                boolean databaseClosed = true;

				String databasePath = config.get("latestnews-local-db-path");
				databasePath = databasePath.replaceAll("~", this.getActivity().getFilesDir().getPath());
				String selectQuery = "";

				SQLiteDatabase db = null;
				File  dbfile = new File(databasePath);

				if(dbfile.exists()){
					if(databaseClosed || !db.isOpen())
						db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);

					selectQuery = "Select * from article WHERE idx = ?";

					Cursor articleCursor = db.rawQuery(selectQuery, new String[] { articleCloudId });
					if(articleCursor.moveToFirst())
					{
						this.article = new PWArticle(articleCursor, "latestnews");
					}

					articleCursor.close();
					db.close();
				}
			}
		}

		savedLocalPath = config.get("saved-local-path");
		webView = (WebView) root.findViewById(R.id.webview);

        PWFileUtility pwFileUtility = PWFileUtility.getPwFileUtility(getActivity().getApplicationContext());

        // The file path is baseURL joined directly with the article path. For example, base
        // "<dir>/news/" and path "a1/index.html" give "<dir>/news/a1/index.html".
        String articleHTML = pwFileUtility.readFileIntoString(baseURL + this.article.getArticlePath());
        articleHTML = pwFileUtility.stripPWTags(articleHTML);
        articleHTML = pwFileUtility.strip2xImages(articleHTML);
        webView.loadDataWithBaseURL("file://" + baseURL, articleHTML, "text/html", "UTF-8", null);
	}

	/**
	 * Takes one article in params[0] and replaces the fragment's article field with it. The result
	 * reports whether the DAO write happened.
	 */
	private class SaveArticle extends AsyncTask<PWArticle, Integer, Boolean>
	{

		@Override
		protected Boolean doInBackground(PWArticle... params)
		{
			try
			{
				PWDatabaseHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), PWDatabaseHelper.class);

				final Dao<PWArticle, Integer> dao = databaseHelper.getPWArticleDataDao();
				article = params[0];

                PWFileUtility pwFileUtility = PWFileUtility.getPwFileUtility(getActivity());
				// Copies the directory that holds the article file. For example, "a1/index.html"
				// gives baseUrl + "a1". A path with no "/" makes substring throw, and that
				// exception is not caught here.
				String source =  baseUrl + article.getArticlePath().substring(0, article.getArticlePath().lastIndexOf("/"));
                // "data" is appended with no separator, so any separator must come from the
                // configured saved path.
                pwFileUtility.copyFiles(source, savedLocalPath + "data");

                if (article != null)
                {
                    // The saved flag and type are set before createOrUpdate, which inserts the row
                    // or updates it by id.
                    article.setSaved(true);
                    article.setArticleType("saved");
                    dao.createOrUpdate(article);
                }
                else
                {
					return false;
				}

			}
			catch (SQLException e)
			{
				// A DAO failure returns false, so onPostExecute shows no toast.
				Log.e(TAG, "Exception: ", e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean didSave)
		{
			super.onPostExecute(didSave);
			if(didSave)
				Toast.makeText(getActivity(), "Saved - " + article.getTitle(), Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * Sends the article's cloud id to the configured postback URL by opening a stream and closing
	 * it unread. It returns true even when the request fails; failures are only logged.
	 */
	private class ArticlePostBack extends AsyncTask<Integer, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(Integer... params)
		{
			String postBackUrl = config.get("postback-url");
			String articleId = article.getCloudId();
			URL url;
			InputStream is = null;
			try
			{
				// The URL is the config value followed directly by the cloud id. For example, a
				// prefix ending in "id=" and cloud id "42" end with "id=42".
				url = new URL(postBackUrl + articleId);
				is = url.openStream();
			}
			catch (MalformedURLException e)
			{
				Log.e(TAG, "Exception: ", e);
			}
			catch (IOException e)
			{
				Log.e(TAG, "Exception: ", e);
			}
			finally
			{
				try
				{

					// The stream is closed whether or not opening it succeeded.
					if (is != null)
						is.close();
				}
				catch (IOException e)
				{
					Log.e(TAG, "Exception: ", e);
				}
			}
			return true;
		}

	}



}
