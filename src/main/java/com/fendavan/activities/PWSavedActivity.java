/*
 * Lists the user's saved articles and lets them open, search, share or delete them, with a
 * downloaded ad shown beside the list. onCreate loads key/value settings from the config database
 * into config, derives savedLocalPath and wires the list's tap and long-press handlers; onStart
 * then queries the saved rows, fills the adapter, on tablets shows the first article in the detail
 * fragment, and starts LoadAdAsync. Opening an article either updates the tablet's detail fragment
 * in place or launches PWArticleActivity with the article, type 2 and savedLocalPath as base URL.
 * Deleting runs in DeleteSavedArticle, which removes the article's files and rows and then reloads
 * the list. Every later callback and both async tasks read config and savedLocalPath, so they rely
 * on onCreate having filled them first.
 */
package com.fendavan.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.omniture.AppMeasurement;
import com.fendavan.PWApplication;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.data.PWArticleAdapter;
import com.fendavan.data.PWDatabaseHelper;
import com.fendavan.fragments.PWArticleDetailFragment;
import com.fendavan.utils.PWFileUtility;
import com.fendavan.utils.PWUiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PWSavedActivity extends SherlockActivity {

    private static final String TAG = "PWSavedActivity";

    /**
     * Settings from the config database's keyvalue table, keyed by column 1, with every "~" in the
     * value in column 2 replaced by the app's files directory; onStart reads the analytics keys
     * from it and LoadAdAsync reads the ad URL.
     */
    protected Map<String, String> config;
    /**
     * Root folder of saved article files; it is both the base URL handed to the article viewers
     * and the prefix of each article's getArticlePath when its files are deleted.
     */
    protected String savedLocalPath;

    private ListView listView;
    /**
     * List handed to the adapter at creation; each later query reassigns this field to its own
     * result, and those rows reach the screen only through listAdapter.addAll.
     */
    private ArrayList<PWArticle> articleList = new ArrayList<PWArticle>();

    private PWApplication pwApp;
    private AppMeasurement siteCat;
    private SharedPreferences prefs;

    /**
     * Article currently shown in the tablet detail fragment; the share action does nothing while
     * it is null, and only the tablet paths ever set it.
     */
    protected PWArticle currentDisplayedArticleOnTablet;

    public PWArticleAdapter listAdapter;

    /**
     * Shared between the tablet article view used by the font-size items and the ad view loaded by
     * LoadAdAsync; it holds whichever was looked up last.
     */
    private WebView webView;

    protected static String adhtml;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pw_saved);

        pwApp = ((PWApplication)this.getApplication());
        // Filled below from the config database before anything reads it.
        this.config = new HashMap<String, String>();

        // The context menu's items are built by the listener set at the end of onCreate, and
        // onContextItemSelected handles their selection.
        registerForContextMenu(findViewById(R.id.savedlistview));

        this.listAdapter = new PWArticleAdapter(this, R.layout.list_row, articleList);

        // Tablets use a two-pane layout that may rotate; every other device stays in portrait.
        if (!PWUiUtils.isHoneycombTablet(this)) {
            // lock it to portrait
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.brand_logo);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.saved);
        actionBar.setHomeButtonEnabled(false);

        SQLiteDatabase cfgDb = pwApp.openConfigDatabase();
        String configValuesQuery = "SELECT * FROM keyvalue;";
        // Reads every settings row; each row gives one config entry.
        Cursor configCursor = cfgDb.rawQuery(configValuesQuery, null);
        if (configCursor.moveToFirst()) {
            while (!configCursor.isAfterLast()) {
                // Example: a value "~/saved/" with files directory "/files" is stored as
                // "/files/saved/".
                config.put(configCursor.getString(1), configCursor.getString(2).replaceAll("~", getFilesDir().getPath()));
                // Advances one row at a time until the cursor passes the last row, which ends the
                // loop.
                configCursor.move(1);
            }
            configCursor.close();
            cfgDb.close();
        }

        // The config must hold a saved-local-path entry; without it get returns null and this
        // replaceAll call throws, stopping onCreate.
        this.savedLocalPath = config.get("saved-local-path").replaceAll("~", this.getFilesDir().getPath());

        this.listView = (ListView)findViewById(R.id.savedlistview);
        this.listView.setAdapter(listAdapter);
        this.listView.setLongClickable(true);
        this.listView.setHapticFeedbackEnabled(true);
        // The empty view appears whenever the adapter has no rows; the search handlers switch its
        // text between no-saved and no-results messages.
        this.listView.setEmptyView(findViewById(R.id.emptyview));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's adapter item; only its title is used to look up the stored article.
                PWArticle pwArticle = (PWArticle) parent.getItemAtPosition(position);

                List<PWArticle> artList = null;

                try {
                    PWDatabaseHelper pwDatabaseHelper = OpenHelperManager.getHelper(PWSavedActivity.this, PWDatabaseHelper.class);
                    Dao<PWArticle, Integer> pwArticleDataDao = pwDatabaseHelper.getPWArticleDataDao();
                    SelectArg selectArg = new SelectArg();
                    // Binding the title through a SelectArg passes it as a query parameter, so
                    // quotes in a title do not break the query.
                    selectArg.setValue(pwArticle.getTitle());
                    // Fetches the full stored row; when several articles share the title, the
                    // phone path below uses only the first.
                    artList = pwArticleDataDao.queryForEq("title", selectArg);
                    // Each getHelper call is paired with releaseHelper so the manager's usage
                    // count returns to where it was.
                    OpenHelperManager.releaseHelper();
                } catch (SQLException e) {
                    Log.e(TAG, "Exception: ", e);
                }

                // On tablets the article opens in the detail fragment on the same screen and is
                // remembered for the share action.
                if (PWUiUtils.isHoneycombTablet(PWSavedActivity.this)) {
                    PWArticleDetailFragment articleDetailFragment = (PWArticleDetailFragment)
                            getFragmentManager().findFragmentById(R.id.articleViewer);
                    // Passes through the fromWidget flag this activity was started with.
                    articleDetailFragment.updateContent(articleDetailFragment.getView(),
                            pwArticle, savedLocalPath,
                            getIntent().getBooleanExtra("fromWidget", false));

                    currentDisplayedArticleOnTablet = pwArticle;
                } else {
                    // On phones the first database match is opened in its own screen; type 2 marks
                    // it as a saved article read from local files.
                    Intent intent = new Intent(PWSavedActivity.this, PWArticleActivity.class);
                    intent.putExtra("article", artList.get(0));
                    intent.putExtra("articleType", PWApplication.SAVED);
                    intent.putExtra("baseurl", savedLocalPath);

                    startActivity(intent);
                }

            }
        });


        // Builds the long-press menu for a list row.
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

                ViewGroup vg = (ViewGroup)adapterContextMenuInfo.targetView;
                // Takes the title from the row view's second child, so this depends on list_row
                // keeping the title TextView at index 1.
                TextView tv = (TextView)vg.getChildAt(1);

                try {
                    SelectArg selectArg = new SelectArg();
                    selectArg.setValue(tv.getText());
                    PWDatabaseHelper pwDatabaseHelper = OpenHelperManager.getHelper(PWSavedActivity.this, PWDatabaseHelper.class);
                    Dao<PWArticle, Integer> pwArticleDataDao = pwDatabaseHelper.getPWArticleDataDao();
                    List<PWArticle> arts = pwArticleDataDao.queryForEq("title", selectArg);
                    OpenHelperManager.releaseHelper();

                    PWArticle pwArticle = arts.get(0);

                    // The article's cloudId, parsed to an int, becomes the item id of both entries
                    // so onContextItemSelected can find the article again; the order value, 0 for
                    // View and 1 for Delete, tells the two actions apart.
                    menu.add(0, Integer.parseInt(pwArticle.getCloudId()), 0, "View Article");
                    menu.add(0, Integer.parseInt(pwArticle.getCloudId()), 1, "Delete Article");

                } catch (SQLException e) {
                    Log.e(TAG, "Exception: ", e);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        // Tablets get the menu with the share and font-size items; other devices get the general
        // action bar menu.
        if (PWUiUtils.isHoneycombTablet(this)) {
            com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.pw_action_bar_saved_tablet_menu, menu);
        } else {
            com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.pw_action_bar_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WebSettings webSettings = null;
        // The font-size cases below use webSettings, which is fetched only here on tablets and
        // stays null on other devices.
        if (PWUiUtils.isHoneycombTablet(this)) {
            webView = (WebView)findViewById(R.id.webview);
            webSettings = webView.getSettings();
        }

        switch (item.getItemId()) {
            // Each tab item starts its activity and then falls through to the superclass; choosing
            // the saved tab starts another instance of this activity.
            case R.id.latestnews_tab:
                // Start the news activity from here
                Intent newsIntent = new Intent(this, PWNewsActivity.class);
                startActivity(newsIntent);
                break;
            case R.id.mostviewed_tab:
                // Start the most-viewed activity from here
                Intent mostviewedIntent = new Intent(this, PWMostViewedActivity.class);
                startActivity(mostviewedIntent);
                break;
            case R.id.saved_tab:
                // Start the saved activity from here
                Intent savedIntent = new Intent(this, PWSavedActivity.class);
                startActivity(savedIntent);
                break;
            case R.id.video_tab:
                // Start the video activity from here
                Intent videoIntent = new Intent(this, PWVideosActivity.class);
                startActivity(videoIntent);
                break;
            // Shows the search box and cancel button and installs their handlers anew each time
            // the search item is chosen.
            case R.id.search_tab:
                final EditText searchBox = (EditText) findViewById(R.id.EditText);
                final ImageButton cancelSearchButton = (ImageButton) findViewById(R.id.cancelButton);
                final TextView emptyView = (TextView) findViewById(R.id.emptyview);

                searchBox.setVisibility( EditText.VISIBLE );
                cancelSearchButton.setVisibility(ImageButton.VISIBLE);

                // Cancel Search Handler
                cancelSearchButton.setOnClickListener(new View.OnClickListener() {
                    Dao<PWArticle, Integer> pwArticleDataDao = null;

                    @Override
                    public void onClick(View view) {
                        // Clears the query and restores the normal empty-list message before the
                        // list is reloaded.
                        searchBox.clearComposingText();
                        searchBox.setText("");
                        emptyView.setText(R.string.empty_list_no_saved);
                        try {
                            PWDatabaseHelper pwDatabaseHelper = OpenHelperManager.getHelper(PWSavedActivity.this, PWDatabaseHelper.class);
                            pwArticleDataDao = pwDatabaseHelper.getPWArticleDataDao();
                            QueryBuilder<PWArticle, Integer> pwArticleQueryBuilder = pwArticleDataDao.queryBuilder();
                            // We select all saved articles from db
                            pwArticleQueryBuilder.orderBy("publicationDate", false).where().eq("saved", true);
                            PreparedQuery<PWArticle> preparedQuery = pwArticleQueryBuilder.prepare();
                            articleList = (ArrayList<PWArticle>) pwArticleDataDao.query(preparedQuery);
                            OpenHelperManager.releaseHelper();
                            listAdapter.addAll(articleList);
                        } catch (SQLException e) {
                            Log.e(TAG, e.getMessage());
                        }
                        // Hides the search controls again once the reload has run, whether or not
                        // it succeeded.
                        searchBox.setVisibility(EditText.GONE);
                        cancelSearchButton.setVisibility(ImageButton.GONE);
                    }
                });

                // Search action handler
                searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    Dao<PWArticle, Integer> pwArticleDataDao = null;
                    @Override
                    public boolean onEditorAction(TextView searchBox, int actionId, KeyEvent event) {
                        try {
                            PWDatabaseHelper pwDatabaseHelper = OpenHelperManager.getHelper(PWSavedActivity.this, PWDatabaseHelper.class);
                            pwArticleDataDao = pwDatabaseHelper.getPWArticleDataDao();
                            QueryBuilder<PWArticle, Integer> pwArticleQueryBuilder = pwArticleDataDao.queryBuilder();
                            // Matches saved titles that contain the typed text anywhere, newest first;
                            // for example "oil" matches "Crude oil prices".
                            Where<PWArticle, Integer> where = pwArticleQueryBuilder.orderBy("publicationDate", false).where();
                            where.like("title", "%" + searchBox.getText() + "%").and().eq("saved", true);
                            PreparedQuery<PWArticle> preparedQuery = pwArticleQueryBuilder.prepare();
                            articleList = (ArrayList<PWArticle>) pwArticleDataDao.query(preparedQuery);
                            OpenHelperManager.releaseHelper();

                            // Change empty view string if no articles match search string
                            if (articleList.size() == 0)
                                emptyView.setText(R.string.no_search_results_text);

                            // Newly searched ArticleList
                            listAdapter.addAll(articleList);
                        } catch (SQLException e) {
                            Log.e(TAG, e.getMessage());
                        }
                        // Returning false leaves the editor's default handling of the action in
                        // place.
                        return false;
                    }
                });
                break;
            case R.id.share:
            {
                // Shares the tablet's current article as plain text, with the title as subject and
                // the content URL as body, through the system chooser; with nothing shown it
                // simply consumes the click.
                if (this.currentDisplayedArticleOnTablet != null) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentDisplayedArticleOnTablet.getTitle());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, currentDisplayedArticleOnTablet.getContentUrl());

                    startActivity(Intent.createChooser(shareIntent, "Share this Article"));
                }
                return true;
            }
            // Selecting the fonts item itself has no action; the size entries below handle the
            // choice.
            case R.id.fonts: {
                return true;
            }
            // On Ice Cream Sandwich and later the size is a percentage zoom from 50 to 150 in
            // steps of 25; older versions use the matching TextSize step, from SMALLEST to
            // LARGEST.
            case R.id.smallest: {
                if (PWUiUtils.atLeastICS()) {
                    webSettings.setTextZoom(50);
                } else {
                    webSettings.setTextSize(WebSettings.TextSize.SMALLEST);
                }
                return true;
            }
            case R.id.smaller: {
                if (PWUiUtils.atLeastICS()) {
                    webSettings.setTextZoom(75);
                } else {
                    webSettings.setTextSize(WebSettings.TextSize.SMALLER);
                }
                return true;
            }
            case R.id.medium: {
                if (PWUiUtils.atLeastICS()) {
                    webSettings.setTextZoom(100);
                } else {
                    webSettings.setTextSize(WebSettings.TextSize.NORMAL);
                }
                return true;
            }
            case R.id.larger: {
                if (PWUiUtils.atLeastICS()) {
                    webSettings.setTextZoom(125);
                } else {
                    webSettings.setTextSize(WebSettings.TextSize.LARGER);
                }
                return true;
            }
            case R.id.largest: {
                if (PWUiUtils.atLeastICS()) {
                    webSettings.setTextZoom(150);
                } else {
                    webSettings.setTextSize(WebSettings.TextSize.LARGEST);
                }
                return true;
            }
            default:
                break;
        }
        // Tab items and unknown ids reach the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        pwApp = (PWApplication)this.getApplication();
        // Re-reads the application and preferences on each start, since LoadAdAsync also uses
        // prefs.
        prefs = this.getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);
        // Analytics start only once a config file name has been stored; the default "" means none
        // has.
        if (!prefs.getString("configDatabasePath", "").equals("")) {
            siteCat = pwApp.getSiteCat();
            // Takes the tracking account from config, then records a page view under the app name.
            siteCat.account = config.get("sitecat-account");

            siteCat.pageName = getString(R.string.app_name) + "-Saved";
            siteCat.track();

            FlurryAgent.setLogEnabled(true);
            FlurryAgent.setLogEvents(true);

            String flurryAppKey = config.get("flurryAppKey");
            // Starts the analytics session with the key from config; onStop ends it.
            FlurryAgent.onStartSession(this, flurryAppKey);
            // Failures while logging the page view or event are logged and ignored, so the list
            // still loads.
            try {
                FlurryAgent.onPageView();
                FlurryAgent.logEvent("Saved");
            } catch (Exception fae) {
                Log.e(TAG, "Flurry Exception: ", fae);
            }
        }

        try {
            PWDatabaseHelper pwDatabaseHelper = OpenHelperManager.getHelper(PWSavedActivity.this, PWDatabaseHelper.class);
            Dao<PWArticle, Integer> pwArticleDataDao = pwDatabaseHelper.getPWArticleDataDao();
            QueryBuilder<PWArticle, Integer> pwArticleQueryBuilder = pwArticleDataDao.queryBuilder();
            // Only rows flagged saved, newest publicationDate first.
            Where<PWArticle, Integer> where = pwArticleQueryBuilder
                    .orderBy("publicationDate", false)
                    .where().eq("saved", true);
            PreparedQuery<PWArticle> preparedQuery = pwArticleQueryBuilder.prepare();
            articleList = (ArrayList<PWArticle>) pwArticleDataDao.query(preparedQuery);

            OpenHelperManager.releaseHelper();
            listAdapter.addAll(articleList);

            if (PWUiUtils.isHoneycombTablet(this)) {
                // open up the first item on the list
                PWArticleDetailFragment articleDetailFragment = (PWArticleDetailFragment) getFragmentManager().findFragmentById(R.id.articleViewer);
                // Opens the first saved article automatically when the detail fragment exists and
                // at least one article is saved.
                if (articleDetailFragment != null && articleList.size() > 0) {
                    PWArticle pwArticle = articleList.get(0);
                    articleDetailFragment.updateContent(articleDetailFragment.getView(),
                            pwArticle, savedLocalPath,
                            getIntent().getBooleanExtra("fromWidget", false));

                    currentDisplayedArticleOnTablet = pwArticle;
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Exception: ", e);
        }

        // Fetches the ad again on every start.
        new LoadAdAsync().execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        // When the application reports that it needs configuration, this screen finishes as it
        // stops rather than staying in the back stack.
        if (PWApplication.needsConfig) {
            finish();
        }
        super.onStop();
        // Ends the analytics session that onStart started.
        FlurryAgent.onEndSession(this);

    }

    /**
     * Back asks for confirmation instead of leaving at once: Yes sends the task to the background
     * and finishes, No just closes the dialog, and returning true keeps the default back handling
     * from running.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.quitMessage)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            moveTaskToBack(true);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The item id is the article's cloudId, set when the context menu was built.
        Integer id = item.getItemId();

        PWArticle article = null;

        try {
            PWDatabaseHelper pwDatabaseHelper = OpenHelperManager.getHelper(PWSavedActivity.this, PWDatabaseHelper.class);
            Dao<PWArticle, Integer> pwArticleDataDao = pwDatabaseHelper.getPWArticleDataDao();
            // Looks the article up by cloudId as a string and takes the first match, so a row with
            // that cloudId must still exist.
            article = pwArticleDataDao.queryForEq("cloudId", String.valueOf(id)).get(0);
            OpenHelperManager.releaseHelper();

            // Order 1 is the Delete entry; any other order is View, which opens the article like a
            // phone tap does.
            if (item.getOrder() == 1) {
                new DeleteSavedArticle().execute(id);
            } else {
                Intent intent = new Intent(PWSavedActivity.this, PWArticleActivity.class);
                intent.putExtra("article", article);
                intent.putExtra("articleType", PWApplication.SAVED);
                intent.putExtra("baseurl", savedLocalPath);
                startActivity(intent);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Exception: ", e);
        }

        return true;
    }

    /**
     * Downloads the ad HTML from the saved-advertisement URL in config, wraps it in a centered
     * page, stores it in preferences under savedAdString, and on success loads it into the
     * layout's ad view.
     */
    private class LoadAdAsync extends AsyncTask<URL, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(URL... params) {
            InputStream in = null;
            try {
                prefs = PWSavedActivity.this.getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);
                String savedAdUrlString = config.get("saved-advertisement");
                URL url = new URL(savedAdUrlString);
                in = url.openStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(in));
                String line;
                String htmltemplate = "<html><head></head><body style=\"margin:0; text-align: center;\"><content></body></html>";
                StringBuilder total = new StringBuilder();
                // readLine strips line endings, so the lines are joined with nothing between them.
                while ((line = r.readLine()) != null) {
                    total.append(line);
                }
                SharedPreferences.Editor editor = prefs.edit();
                // The downloaded text replaces the <content> marker inside the body; for example
                // "<img src=a>" becomes the page body between the <body> and </body> tags.
                editor.putString("savedAdString", htmltemplate.replace("<content>", total.toString()));
                // commit writes synchronously, which is acceptable on this background thread and
                // ensures onPostExecute reads the new value.
                editor.commit();
                in.close();
            } catch (MalformedURLException e) {
                Log.e(TAG, "Exception: ", e);
                // A false result makes onPostExecute skip the ad entirely, so the view keeps its
                // earlier state.
                return false;
            } catch (IOException e) {
                Log.e(TAG, "Exception: ", e);
                return false;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Exception: ", e);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The two layouts give the ad view different ids.
                if (PWUiUtils.isHoneycombTablet(PWSavedActivity.this)) {
                    webView = (WebView) PWSavedActivity.this.findViewById(R.id.articleadwebview);
                } else {
                    webView = (WebView) PWSavedActivity.this.findViewById(R.id.savedadwebview);
                }
                // Clears the cached and displayed content before the new ad is loaded.
                webView.clearCache(false);
                webView.clearView();
                String html = prefs.getString("savedAdString", "");
                // A page containing "empty.gif" means there is no ad to show, so the view is
                // neither loaded nor made visible.
                if (!html.contains("empty.gif")) {
                    webView.loadData(html, "text/html", "utf-8");
                    webView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Removes the article whose cloudId is passed as the single parameter, then refreshes the list
     * and the tablet detail pane.
     */
    private class DeleteSavedArticle extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            PWFileUtility pwFileUtility = PWFileUtility.getPwFileUtility(PWSavedActivity.this);
            List<PWArticle> articles = null;
            try {
                PWDatabaseHelper pwDatabaseHelper = OpenHelperManager.getHelper(PWSavedActivity.this, PWDatabaseHelper.class);
                Dao<PWArticle, Integer> pwArticleDataDao = pwDatabaseHelper.getPWArticleDataDao();

                // Every row with that cloudId is removed, not only the first.
                articles = pwArticleDataDao.queryForEq("cloudId", params[0]);
                if (articles != null) {
                    for (PWArticle art : articles) {
                        // The files are deleted before the row, while its article path can still
                        // be read from it.
                        pwFileUtility.deleteRecursive(savedLocalPath + art.getArticlePath());
                        pwArticleDataDao.delete(art);
                    }
                }
                OpenHelperManager.releaseHelper();
            } catch (SQLException e) {
                Log.e(TAG, "Exception: ", e);
                // A false result makes onPostExecute skip the reload and the confirmation toast.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            try {
                if (result) {
                    PWDatabaseHelper pwDatabaseHelper = OpenHelperManager.getHelper(PWSavedActivity.this, PWDatabaseHelper.class);
                    Dao<PWArticle, Integer> pwArticleDataDao = pwDatabaseHelper.getPWArticleDataDao();
                    // Reloads the saved rows; this query applies no ordering.
                    articleList = (ArrayList<PWArticle>) pwArticleDataDao.queryForEq("saved", true);
                    OpenHelperManager.releaseHelper();
                    listAdapter.addAll(articleList);

                    // The tablet article view is fetched here so it can be blanked when no saved
                    // articles remain.
                    WebView articleView = (WebView)findViewById(R.id.webview);
                    if (PWUiUtils.isHoneycombTablet(PWSavedActivity.this)) {
                        PWArticleDetailFragment articleDetailFragment = (PWArticleDetailFragment) getFragmentManager().findFragmentById(R.id.articleViewer);
                        // Shows the first remaining saved article, or an empty page once none are
                        // left.
                        if (articleList.size() >0) {
                            PWArticle pwArticle = articleList.get(0);
                            articleDetailFragment.updateContent(articleDetailFragment.getView(),
                                    pwArticle, savedLocalPath, false);
                        } else {
                            articleView.loadData("", "text/html", "UTF-8");
                        }
                    }

                    // Confirms the deletion only after the reload has run.
                    Toast.makeText(PWSavedActivity.this, "Article Deleted", Toast.LENGTH_SHORT).show();
                }
            } catch (SQLException e) {
                Log.e(TAG, "Exception: ", e);
            }
        }
    }
}
