/*
 * Shows the most-viewed articles from a local SQLite file, keeps that file current from the
 * network, and lets the user open, search, share, resize and save articles. onCreate must run
 * first: it loads the keyvalue config table into config, resolves the local paths from it, fills
 * the adapter from the local article table when the file exists, and wires the list's click,
 * context-menu and pull-to-refresh handlers. onStart loads the ad and, when the data is stale, the
 * list is empty or the device is a tablet, starts CloudDBArticleDownload. That task patches or
 * downloads the content zip, unzips it, reads the articles into the application object, and hands
 * them to the adapter on the main thread. The shared database field is reopened on demand by each
 * reader and closed after each query and in onPause.
 */
package com.fendavan.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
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

/**
 * On tablets the same layout also holds the article detail fragment with id articleViewer and a
 * webview, so many branches check PWUiUtils.isHoneycombTablet and either update that fragment or
 * start PWArticleActivity.
 */
public class PWMostViewedActivity extends SherlockActivity {

    private AppMeasurement siteCat;
    /**
     * Read-only handle on the file at localDBPath. Each reader opens it if it is null or closed
     * and closes it after its query, so no method may expect it to stay open between calls.
     */
    protected SQLiteDatabase database;
    /**
     * Backing list handed to the adapter in onCreate; CloudDBArticleDownload.onPostExecute later
     * points this field at the application's list.
     */
    private ArrayList<PWArticle> articleList = new ArrayList<PWArticle>();
    private SharedPreferences prefs;
    private PWApplication pwApp;
    /**
     * Static and public, and replaced by a new adapter each time onCreate runs.
     */
    public static PWArticleAdapter listAdapter;
    private PullToRefreshListView listView;
    /**
     * These three paths come from config with each "~" already replaced by the app's files
     * directory.
     */
    protected String localDBPath;
	protected String mostViewedLocalPath;
	protected String savedLocalPath;
	/**
	 * Filled once in onCreate; onStart and both network tasks read keys from it, so they depend on
	 * onCreate having run.
	 */
	protected Map<String, String> config;
	private WebView webView;

    /**
     * The article most recently passed to SaveArticle; it is written on the background thread and
     * read in onPostExecute for the toast.
     */
    private PWArticle article;

    private PWDatabaseHelper pwDatabaseHelper;
	/**
	 * Set whenever the tablet detail fragment is given an article; the share and save menu items
	 * act on it and do nothing while it is null.
	 */
	protected PWArticle currentDisplayedArticleOnTablet;

	private static final String TAG = "PWMostViewedActivity";


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_most_viewed);

        pwApp = (PWApplication) getApplication();

        listView = (PullToRefreshListView) findViewById(R.id.viewed_listview);
        listView.setEmptyView(findViewById(R.id.emptyview));

        // Only phones are locked to portrait; tablets keep rotation for the two-pane layout.
        if (!PWUiUtils.isHoneycombTablet(this)){ setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.brand_logo);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.most_viewed);


        // When offline, the empty view explains the missing connection rather than showing the
        // usual empty text.
        if (!pwApp.isOnline()){
            TextView emptyView = (TextView) findViewById(R.id.emptyview);
            emptyView.setText(getText(R.string.empty_list_no_connection));
        }

        // Takes a reference on the shared ORMLite helper; onDestroy gives it back with
        // releaseHelper.
        pwDatabaseHelper = OpenHelperManager.getHelper(this, PWDatabaseHelper.class);

        prefs = getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);

        config = new HashMap<String, String>();
		SQLiteDatabase configDatabase = pwApp.openConfigDatabase();
		// Read from our configDatabase and store the data locally
		String configValuesQuery = "SELECT * FROM " + "keyvalue" + ";";
		// Column 1 of each row is used as the key and column 2 as the value. Every "~" in a value
		// becomes the files directory, so "~/mv/db.sqlite" is stored as "<filesDir>/mv/db.sqlite".
		Cursor configCursor = configDatabase.rawQuery(configValuesQuery, null);
		if (configCursor.moveToFirst()) {
			while (!configCursor.isAfterLast()) {
				config.put(configCursor.getString(1),
						configCursor.getString(2).replaceAll("~", getFilesDir().getPath()));
				configCursor.move(1);
			}

			// The cursor and config database are closed only when at least one row was read.
			configCursor.close();
			configDatabase.close();
		}

		// Each of these keys has to be present: a missing key makes get return null and the
		// replaceAll call then throws. The values were already expanded above, so this second
		// replacement finds no "~" unless the files path itself holds one.
		localDBPath = config.get("mostviewed-local-db-path").replaceAll("~",
				getFilesDir().getPath());
		mostViewedLocalPath = config.get("mostviewed-local-path").replaceAll("~",
				getFilesDir().getPath());
		savedLocalPath = config.get("saved-local-path").replaceAll("~",
				getFilesDir().getPath());
        // With no stored update the default 0 is formatted, so the label shows the epoch date in
        // the device's time zone.
        long longDate = prefs.getLong("mostViewedLastUpdate",0);
        TextView tv = (TextView) findViewById(R.id.pull_to_refresh_updated_at);
        tv.setText("Last Updated: "+ DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(longDate));


		listAdapter = new PWArticleAdapter(this, R.layout.list_row, articleList);

        // Any change or invalidation of the adapter redraws the pull-to-refresh list.
        listAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                listView.invalidate();
            }

            @Override
            public void onInvalidated() {
                listView.invalidate();
            }
        });

		// Turns on notification for the adapter's own mutating calls, so they reach the observer
		// above without a separate notifyDataSetChanged.
		listAdapter.setNotifyOnChange(true);

        listView.getRefreshableView().setAdapter(listAdapter);

        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Asks the list for the item, so the row is resolved by the list view itself.
                final PWArticle article = (PWArticle)parent.getItemAtPosition(position);

                if (PWUiUtils.isHoneycombTablet(PWMostViewedActivity.this)) {
                    PWArticleDetailFragment articleDetailFragment
                            = (PWArticleDetailFragment) getFragmentManager().findFragmentById(R.id.articleViewer);

                    // The fragment gets mostViewedLocalPath as its base for the article's local
                    // files, plus whether this screen was started with the fromWidget extra.
                    articleDetailFragment.updateContent(articleDetailFragment.getView(),article,mostViewedLocalPath, getIntent().getBooleanExtra("fromWidget",false));

                    currentDisplayedArticleOnTablet = article;

                    // The ad is reloaded into the tablet ad view after each article change.
                    new LoadAdAsync().execute();
                }else{

                    //not a tablet

                    Intent intent = new Intent(PWMostViewedActivity.this, PWArticleActivity.class);
                    // PWArticleActivity gets the article, the base path of the unpacked content
                    // and the MOST_VIEWED type, so it resolves files against the most-viewed
                    // folder.
                    intent.putExtra("article", article);
                    intent.putExtra("baseurl", mostViewedLocalPath);
                    intent.putExtra("articleType", PWApplication.MOST_VIEWED);
                    startActivity(intent);

                }

            }
        });

		// The first fill happens only when a previous download left the database file; otherwise
		// the empty view shows until CloudDBArticleDownload completes.
		if (new File(localDBPath).exists()) {
			if (database == null || !database.isOpen()) {
                database = SQLiteDatabase.openDatabase(localDBPath, null,
						SQLiteDatabase.OPEN_READONLY
								| SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			}

			// Eighteen columns, newest first by pubdate; the search-cancel handler and the
			// download task query the same list.
			Cursor cursor = database.query(
					"article",
					new String[] { "idx", "contentid", "articlepath", "title",
							"pubdate", "body", "section", "contenturl",
							"imageurl", "imageurl2", "imageurl3",
							"imageurlremote", "imageurl2remote",
							"imageurl3remote", "primarytag", "secondarytag",
							"synopsis", "rowsortkey" }, null, null, null, null,
					"pubdate DESC", null);

            listAdapter.addAll(PWArticle.READ_FROM_CURSOR(cursor,
                    getResources().getString(R.string.mostviewed)));

            cursor.close();
			database.close();
		}

		listView.setLongClickable(true);

		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			// Creates the Context Menu for the ListView
            @Override
            public void onCreateContextMenu(final ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {

				// Retrieve the item that was clicked on
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The row layout's fourth child is expected to be a TextView holding the article's
				// idx as text; parseInt throws if it isn't a number.
				ViewGroup vg = (ViewGroup) info.targetView;
                TextView tv = (TextView) vg.getChildAt(3);
				int articleID = Integer.parseInt(tv.getText().toString());

				// The idx becomes the menu item id and the order (0 or 1) picks the action, which
				// onContextItemSelected decodes.
				menu.add(0, articleID, 0, "View Article");
				menu.add(1, articleID, 1, "Save Article");

			}

		});
        // Pulling the list always starts a download, without the staleness check onStart applies.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new CloudDBArticleDownload().execute();

            }
        });


        final EditText text = (EditText) findViewById(R.id.EditText01);
        final ImageButton button = (ImageButton) findViewById(R.id.cancelButton);




    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The webview settings are fetched only on tablets, where the font-size items change the
        // text in the webview with id webview.
        WebSettings settings = null;

        if(PWUiUtils.isHoneycombTablet(this)){
            webView = (WebView) findViewById(R.id.webview);
            settings = webView.getSettings();
        }

        // The tab items start their activity and break, so they reach the super call at the end;
        // picking mostviewed_tab starts a new instance of this screen.
        switch (item.getItemId()) {
            case R.id.latestnews_tab:
                Intent intent = new Intent(this, PWNewsActivity.class);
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
            case R.id.search_tab:

                // Search opens only when the local database file exists; otherwise the item does
                // nothing but break.
                File dbFile = new File(localDBPath);
                if (dbFile.exists()) {

                    if (database == null || !database.isOpen()) {
                        database = SQLiteDatabase.openDatabase(localDBPath, null,
                                SQLiteDatabase.OPEN_READONLY
                                        | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    }

                    final EditText searchBox = (EditText) findViewById(R.id.EditText);
                    final ImageButton cancelSearchButton = (ImageButton) findViewById(R.id.cancelButton);
                    final TextView emptyView = (TextView) findViewById(R.id.emptyview);
                    searchBox.setVisibility(View.VISIBLE);
                    cancelSearchButton.setVisibility(View.VISIBLE);
                    // Cancel hides the search controls, restores the normal empty text and queries
                    // the full article table again, newest first.
                    cancelSearchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchBox.clearComposingText();
                            searchBox.setText(""); //clears the search box
                            searchBox.setVisibility(View.GONE);
                            cancelSearchButton.setVisibility(View.GONE);
                            emptyView.setText(R.string.empty_list_text);

                            if (database == null || !database.isOpen()) {
                                database = SQLiteDatabase.openDatabase(localDBPath, null,
                                        SQLiteDatabase.OPEN_READONLY
                                                | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                            }

                            Cursor cursor = database.query(
                                    "article",
                                    new String[]{"idx", "contentid", "articlepath", "title",
                                            "pubdate", "body", "section", "contenturl",
                                            "imageurl", "imageurl2", "imageurl3",
                                            "imageurlremote", "imageurl2remote",
                                            "imageurl3remote", "primarytag", "secondarytag",
                                            "synopsis", "rowsortkey"}, null, null, null, null,
                                    "pubdate DESC", null);

                            listAdapter.addAll(PWArticle.READ_FROM_CURSOR(cursor,
                                    getResources().getString(R.string.mostviewed)));

                            cursor.close();
                            database.close();
                        }
                    });

                    // Running the editor action searches titles with LIKE; the typed text is
                    // wrapped in "%", so "rain" matches any title containing "rain", and it is
                    // passed as a bound argument, not spliced into the SQL.
                    searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                            if (database == null || !database.isOpen()) {
                                database = SQLiteDatabase.openDatabase(localDBPath, null,
                                        SQLiteDatabase.OPEN_READONLY
                                                | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                            }

                            String rawQuery = "Select * from article WHERE title LIKE ?;";
                            Cursor cursor = database.rawQuery(rawQuery, new String[]{"%" + v.getText() + "%"});

                            // An empty result only changes the empty-view text; the adapter call
                            // still runs with the empty cursor.
                            if (cursor.getCount() == 0) {
                                emptyView.setText(R.string.no_search_results_text);
                            }

                            // The results replace the current adapter contents.
                            listAdapter.addAll(PWArticle.READ_FROM_CURSOR(cursor,
                                    getResources().getString(R.string.mostviewed)));

                            cursor.close();
                            database.close();

                            // Returning false lets the editor's default action handling still take
                            // place.
                            return false;
                        }
                    });

                }
                break;
            // Sends the shown article's title as subject and its content URL as body through a
            // chooser.
            case R.id.share:
                if(currentDisplayedArticleOnTablet != null){
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, currentDisplayedArticleOnTablet.getTitle());
                    sendIntent.putExtra(Intent.EXTRA_TEXT, currentDisplayedArticleOnTablet.getContentUrl());
                    startActivity(Intent.createChooser(sendIntent, "Share this Article"));
                }

                return true;
            // The fonts item only parents the size choices, so it consumes the click and does
            // nothing.
            case R.id.fonts:
                return true;
            // From ICS on, sizes are set as percentage zoom (50, 75, 100, 125, 150 from smallest
            // to largest); older platforms get the matching TextSize step instead.
            case R.id.smallest:
                if(PWUiUtils.atLeastICS()){
                    settings.setTextZoom(50);
                }else{
                    settings.setTextSize(WebSettings.TextSize.SMALLEST);
                }

                return true;
            case R.id.smaller:
                if(PWUiUtils.atLeastICS()){
                    settings.setTextZoom(75);
                }else{
                    settings.setTextSize(WebSettings.TextSize.SMALLER);
                }
                return true;
            case R.id.medium:
                if(PWUiUtils.atLeastICS()){
                    settings.setTextZoom(100);
                }else{
                    settings.setTextSize(WebSettings.TextSize.NORMAL);
                }
                return true;
            case R.id.larger:
                if(PWUiUtils.atLeastICS()){
                    settings.setTextZoom(125);
                }else{
                    settings.setTextSize(WebSettings.TextSize.LARGER);
                }
                return true;
            case R.id.largest:
                if(PWUiUtils.atLeastICS()){
                    settings.setTextZoom(150);
                }else{
                    settings.setTextSize(WebSettings.TextSize.LARGEST);
                }
                return true;
            // Saves the article shown in the tablet detail pane, if any.
            case R.id.save:
                if(currentDisplayedArticleOnTablet != null){
                    new SaveArticle().execute(currentDisplayedArticleOnTablet);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reached only by the tab items and search, which break out of the switch instead of
        // returning.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

       // Tablets inflate a menu with the article items (share, save, font sizes); phones inflate
       // the plain tab menu.
       if(PWUiUtils.isHoneycombTablet(this)){
           getSupportMenuInflater().inflate(R.menu.pw_action_bar_articles_tablet_menu, menu);
       }else{
           getSupportMenuInflater().inflate(R.menu.pw_action_bar_menu, menu);
       }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        pwApp = (PWApplication) getApplication();

        // The ad is fetched on every start, not just on create.
        new LoadAdAsync().execute();


        siteCat = pwApp.getSiteCat();
        // The analytics account comes from config, so config must already be loaded by onCreate.
        siteCat.account = config.get("sitecat-account");
        siteCat.pageName = "Android - MostViewed";
        siteCat.track(); // to submit data to Adobe Site Catalyst

        // Initialize the Flurry Agent and track page views
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        String flurryAppKey = config.get("flurryAppKey");
        // This session is ended in onStop; the two calls are paired per start and stop.
        FlurryAgent.onStartSession(this, flurryAppKey);
        try {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("MostViewed");
        } catch (Exception e) {
            Log.e(TAG, "Flurry Exception: ", e);
        }


        final PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.viewed_listview);

        long currenttime = System.currentTimeMillis();

        // 1800000 ms is 30 minutes. A last update 40 minutes ago gives 2400000 > 1800000 and
        // triggers a download; so does an empty list or any tablet, but only when the device is
        // online.
        if ( ( currenttime - (prefs.getLong("mostViewedLastUpdate", 0)) > 1800000 || lv.getRefreshableView().getCount() == 0 || PWUiUtils.isHoneycombTablet(this))){
            if (pwApp != null && pwApp.isOnline()){
                new CloudDBArticleDownload().execute();
            }
        }


    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        PWArticle article = null;

        // The item id is the article idx set when the context menu was built.
        Integer articleId = item.getItemId();

        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openDatabase(localDBPath, null,
                    SQLiteDatabase.OPEN_READONLY
                            | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }

        // articleId is an Integer, so the concatenated clause holds only a number.
        String articleQuery = "SELECT * FROM " + "article" + " WHERE "
                + " idx=" + articleId + ";";
        Cursor cursor = database.rawQuery(articleQuery, null);

        if (cursor.moveToFirst()) {

            // The article stays null when no row has that idx.
            article = new PWArticle(cursor, getResources().getString(R.string.mostviewed));

        }

        cursor.close();
        database.close();

        // Order 0 is "View Article" and opens it; order 1 is "Save Article" and saves only when
        // the row was found.
        if (item.getOrder() == 0) {

            Intent intent = new Intent(this, PWArticleActivity.class);
            intent.putExtra("article", article);
            intent.putExtra("baseurl", mostViewedLocalPath);
            intent.putExtra("articleType", PWApplication.MOST_VIEWED);
            startActivity(intent);
        } else if (item.getOrder() == 1 && article != null) {

            new SaveArticle().execute(article);

        }
        // Returning true marks every context item as handled.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Gives back the helper reference taken in onCreate.
        OpenHelperManager.releaseHelper();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stop Flurry tracking
        FlurryAgent.onEndSession(this);

        // When the application reports needsConfig, the screen finishes on stop so it is not
        // resumed with stale config.
        if (PWApplication.needsConfig) {
            finish();
        }

    }

    //PAUSE AND RESUME METHODS///
    protected void onPause() {
        // Leaving the foreground closes the shared handle; each reader reopens it when needed.
        if (database != null && database.isOpen())
            database.close();
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }


    //handle back button
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is intercepted: a dialog asks to quit, and Yes moves the task to the background and
        // finishes. Returning true consumes the key so the default back handling doesn't run;
        // every other key goes to the superclass.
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

            ret = true;

        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Downloads the ad fragment from the "mostviewed-advertisement" config URL, stores it as a
     * full HTML page in preferences, and shows it in the ad webview on the main thread.
     */
    private class LoadAdAsync extends AsyncTask<URL,Integer,Boolean> {

        @Override
        protected Boolean doInBackground(URL... params) {

            Boolean result = false;

            // When offline nothing is fetched and false is returned, so the webview is left
            // unchanged.
            if(pwApp.isOnline()){
                InputStream in = null;

                try {
                    prefs = getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);
                    URL adUrl = new URL(config.get("mostviewed-advertisement"));
                    in = adUrl.openStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));

                    String line;

                    // The template centres the content with no margin; the downloaded text
                    // replaces the <content> marker.
                    String htmltemplate = "<html><head></head><body style=\"margin:0; text-align: center;\"><content></body></html>";
                    StringBuilder sb = new StringBuilder();

                    // readLine drops line breaks, so the lines are joined with no separator.
                    while((line = br.readLine()) != null){
                        sb.append(line);
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("mostViewedAdString", htmltemplate.replace("<content>", sb.toString()));
                    editor.commit();

                    // True only after the wrapped HTML is committed; any exception falls through
                    // to the false result.
                    return true;

                } catch (MalformedURLException e) {
                    android.util.Log.e(TAG,"Exception: ",e);
                } catch (IOException e) {
                    android.util.Log.e(TAG,"Exception: ", e);
                } finally {
                    if(in != null){
                        try {
                            in.close();
                        } catch (IOException e) {
                           android.util.Log.e(TAG,e.getMessage());
                        }
                    }

                }
            }

            return result;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(result){
                // Tablets and phones use different ad webviews in their layouts.
                if(PWUiUtils.isHoneycombTablet(PWMostViewedActivity.this)){
                    webView = (WebView) findViewById(R.id.articleadwebview);
                }else{
                    webView = (WebView) findViewById(R.id.viewedadwebview);
                }
                // The old cache and page are cleared before new content loads.
                webView.clearCache(false);
                webView.clearView();
                String html = prefs.getString("mostViewedAdString","");
                // HTML containing "empty.gif" is not loaded, and the view's visibility is then
                // left as it was.
                if(!html.contains("empty.gif")){
                    webView.loadData(html, "text/html", "utf-8");
                    webView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

	/**
	 * Brings the local most-viewed database up to date and publishes its articles. It tries a
	 * binary patch against the last full zip, falls back to downloading the full zip, unpacks the
	 * result, then reads the article table into the application object for onPostExecute to show.
	 */
	private class CloudDBArticleDownload extends
			AsyncTask<URL, Integer, Boolean> {

		private ProgressBar pb;
		private TextView tv;

        PWFileUtility fileUtility;

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A false result skips the list and timestamp updates, but the refresh indicator below
            // is still stopped.
            if (result) {

                // articleList is replaced by the application's list, so the adapter, which was
                // built on the earlier list, gets these articles only through addAll, which
                // replaces the rows it holds.
                articleList = pwApp.getViewedArticleList();

                // The last-update time is stored only when articles actually arrived.
                if (articleList != null && !articleList.isEmpty()) {

                    listAdapter.addAll(articleList);

                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putLong("mostViewedLastUpdate", System.currentTimeMillis());
                    ed.commit();

                }

                // Falls back to the current time when no update time has been stored.
                long longDate = prefs.getLong("mostViewedLastUpdate", System.currentTimeMillis());
                TextView ptrUpdated = (TextView) findViewById(R.id.pull_to_refresh_updated_at);
                ptrUpdated.setText("Last Updated: "+ DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(longDate));


            }

            PullToRefreshListView listV = (PullToRefreshListView) findViewById(R.id.viewed_listview);
            // Needed on every result, or the pull-to-refresh header stays in its refreshing state.
            listV.onRefreshComplete();

            if(PWUiUtils.isHoneycombTablet(PWMostViewedActivity.this)){

                PWArticleDetailFragment articleDetailFragment
                        = (PWArticleDetailFragment) getFragmentManager().findFragmentById(R.id.articleViewer);
                // On tablets the first article, the newest by pubdate, is shown in the detail pane
                // and becomes the target of share and save.
                if(articleDetailFragment != null && articleList.size() > 0){
                    PWArticle article = articleList.get(0);
                    articleDetailFragment.updateContent(articleDetailFragment.getView(),article, mostViewedLocalPath, getIntent().getBooleanExtra("fromWidget",false));
                    currentDisplayedArticleOnTablet = article;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

        @Override
        protected Boolean doInBackground(URL... params) {
            // Editor changes in this method are committed only at the later commit calls; a path
            // that returns before them leaves them unsaved.
            fileUtility = PWFileUtility.getPwFileUtility(PWMostViewedActivity.this);
            PWBinaryDiffUtil binaryDiffUtil = PWBinaryDiffUtil.getPwBinaryDiffUtil(PWMostViewedActivity.this);

            SharedPreferences.Editor editor = prefs.edit();

            File dbBinary = null;



            File patchedFile = new File(getFilesDir(), "patched.zip");
            boolean patchSuccessful = false;

            if(pwApp.isOnline()){

                String versionUrl = config.get("binary-diff-version-url");
                String appkey = getString(R.string.appkey);
                String contentType = getString(R.string.content_type_viewed);
                String name = config.get("mostviewednews-file-name");
                // Empty when no version was stored yet; checkVersion receives it together with the
                // app key, content type and file name.
                String mostViewedVersion = prefs.getString("viewedLatestVersion","");

                String versionResponse = binaryDiffUtil.checkVersion(versionUrl,appkey, contentType, name,mostViewedVersion);

                try {
                    // When processResponse returns true, a patch is tried using the patch URL and
                    // the path of the last full zip, both read from preferences.
                    if(binaryDiffUtil.processResponse(versionResponse,R.string.mostviewed)){

                        String patchFileURL = prefs.getString("viewedPatchFileUrl","");
                        String binaryPath = prefs.getString("fullViewedBinaryPath", "");

                        // Both strings have to be non-empty, so a first run with no stored full
                        // zip skips straight to the full download.
                        if(binaryPath.length()>0 && patchFileURL.length()>0){

                            File patchFile = fileUtility.downloadFile(new URL(patchFileURL), "most-viewed-patch-file.patch");

                            OpenVCDiffWrapper vcDiff = new OpenVCDiffWrapper();

                            if(patchFile != null && binaryPath.length() > 0){
                                if(patchFile.exists() && new File(binaryPath).exists()){
                                    // applyPatch takes the old zip, the patch file and the output
                                    // path, and writes the patched zip to patched.zip in the files
                                    // directory.
                                    patchSuccessful = vcDiff.applyPatch(binaryPath, patchFile.getAbsolutePath(), patchedFile.getAbsolutePath());
                                }

                                if(patchSuccessful){
                                    String tempNewsVersion = prefs.getString("tempNewsVersion", "");

                                    if(tempNewsVersion.length()>0){
                                        editor.putString("viewedLatestVersion", tempNewsVersion);
                                    }

                                    dbBinary = patchedFile;
                                }

                            }

                        }

                    }else if(pwApp.getViewedArticleList() != null && pwApp.getViewedArticleList().size() != 0){

                        //no update needed and articles are already loaded
                        return false;
                    }

                    // Reached when the patch was skipped or failed, and also when no update was
                    // reported but the application holds no articles; in both cases the full
                    // content pack is downloaded.
                    if(!patchSuccessful){
                        String fullFileUrl = prefs.getString("fullViewedContentPackUrl", "");

                        File fullFile = fileUtility.downloadFile(new URL(fullFileUrl), config.get("mostviewednews-file-name") + ".zip");

                        // This path is stored as the base that the next patch is applied to.
                        editor.putString("fullViewedBinaryPath", fullFile.getPath());
                        editor.commit();

                        dbBinary = fullFile;
                    }

                } catch (IOException e) {
                    android.util.Log.e(TAG, "Error: " + e.getMessage());
                }

            }

            // The target folder is deleted before unzipping so no file from the previous pack
            // survives next to the new ones.
            if(dbBinary != null && dbBinary.exists()){

                fileUtility.deleteRecursive(mostViewedLocalPath);

                PWCompressionManager compressionManager
                        = new PWCompressionManager(dbBinary.getPath(), mostViewedLocalPath);

                compressionManager.unzip();

                // The version key is committed together with the unpacked content.
                editor.putString("viewedLatestVersion",prefs.getString("tempViewedVersion",""));
                editor.commit();
            }

            // The task reads through its own handle, since the screen's database field is opened
            // and closed on the main thread.
            SQLiteDatabase database = null;
            // The database is read from localDBPath, whether or not a download happened, so an
            // older local copy still refreshes the list.
            if (new File(localDBPath).exists()) {
                database = SQLiteDatabase.openDatabase(localDBPath, null,
                        SQLiteDatabase.OPEN_READONLY
                                | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }

             ArrayList<PWArticle> articles = new ArrayList<PWArticle>();

            if(database != null && database.isOpen()){

                Cursor cursor = database.query(
                        "article",
                        new String[] { "idx", "contentid", "articlepath", "title",
                                "pubdate", "body", "section", "contenturl",
                                "imageurl", "imageurl2", "imageurl3",
                                "imageurlremote", "imageurl2remote",
                                "imageurl3remote", "primarytag", "secondarytag",
                                "synopsis", "rowsortkey" }, null, null, null, null,
                        "pubdate DESC", null);



                // An empty article table is treated like a missing database: false is returned.
                if (cursor.moveToFirst()) {

                    while (!cursor.isAfterLast()) {
                        PWArticle article = new PWArticle(cursor, getString(R.string.mostviewed));

                        articles.add(article);

                        cursor.move(1);
                    }

                    // Published to the application, where onPostExecute reads it back and the next
                    // run's no-update check finds it.
                    pwApp.setViewedArticleList(articles);

                    cursor.close();
                    database.close();

                    return true;

                }else{

                    android.util.Log.e(TAG, "Database not initialized, possible config error?");
                    cursor.close();
                    database.close();
                    return false;

                }
            }else{


                android.util.Log.e(TAG, "Database not initialized, possible config error?");
                return false;

            }
        }
    }

	/**
	 * Saves an article for offline reading: when no stored article has the same title, its asset
	 * folder is copied to the saved area and it is stored with type "saved" through the ORMLite
	 * DAO.
	 */
	private class SaveArticle extends AsyncTask<PWArticle, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(PWArticle... params) {

			try {
                // Takes its own helper reference, released in the finally block so the count stays
                // balanced even on failure.
                PWDatabaseHelper helper = OpenHelperManager.getHelper(PWMostViewedActivity.this, PWDatabaseHelper.class);
                Dao<PWArticle,Integer> dao = helper.getPWArticleDataDao();

                article = params[0];

                SelectArg selectArg = new SelectArg();


                // Going through SelectArg binds the title as a parameter, so quotes in titles are
                // handled.
                selectArg.setValue(article.getTitle());

                ArrayList<PWArticle> artList = (ArrayList<PWArticle>) dao.queryForEq("title", selectArg);

				// A title that is already stored changes nothing, yet the task still returns true
				// and the toast still appears.
				if(artList.size()==0){
                    PWFileUtility fileUtility = PWFileUtility.getPwFileUtility(PWMostViewedActivity.this);

                    // The asset folder is the article path up to its last "/": for
                    // "/a12/index.html" it is mostViewedLocalPath + "/a12".
                    String articleAssetsPath = mostViewedLocalPath+article.getArticlePath().substring(0,article.getArticlePath().lastIndexOf("/"));

                    //copy files to saved folder
                    fileUtility.copyFiles(articleAssetsPath,savedLocalPath+"data");

                    if(article == null){
                        return false;
                    }

                    article.setSaved(true);
                    article.setArticleType("saved");

                    // createOrUpdate inserts the article or updates the row with the same id.
                    dao.createOrUpdate(article);

                }
			} catch (SQLException e) {
                android.util.Log.e(TAG,"Exception: ", e);
				return false;
			} finally {
                OpenHelperManager.releaseHelper();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The toast reads the field article, which the background step set.
			if (result) {
				Toast.makeText(PWMostViewedActivity.this,
						"Saved - " + article.getTitle(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
}
