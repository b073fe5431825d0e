/*
 * Shows a remote script-driven feed in a full-screen web view, with a banner in a second web view,
 * both fetched off the UI thread. onCreate reads the key/value config table into config, then
 * starts LoadFinancialContent, which downloads the feed, trims it, wraps it in a script-only page
 * and stores it in shared preferences; its onPostExecute reads that page back into mainWebView.
 * Each onStart sends a tracking call and starts LoadAdAsync, which fetches the banner markup from
 * a URL taken from config and stores it the same way. config must be filled in onCreate before
 * onStart reads it, and prefs is assigned inside the background tasks before their post-execute
 * steps read it.
 */
package com.fendavan.activities;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.omniture.AppMeasurement;
import com.fendavan.PWApplication;
import com.fendavan.bow.R;
import com.fendavan.utils.PWUiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PWWebViewActivity extends SherlockActivity {
    private static final String TAG = "PWWebViewActivity";
    /**
     * Config values keyed by column 1 of the keyvalue table, with every "~" in column 2 replaced
     * by the app's files directory path, so "~/ads" becomes "<filesDir>/ads".
     */
    protected Map<String, String> config;
    /**
     * Web view for the feed page; webView below is the banner view, looked up only once a banner
     * has loaded.
     */
    protected WebView mainWebView;
    private PWApplication pwApp;
    /**
     * Assigned by whichever background task reaches its try block first, and read by both
     * onPostExecute methods, so it stays null until then.
     */
    private SharedPreferences prefs;
    /**
     * Used both as the fetch address and as the base URL for the loaded page, so relative
     * references in the script resolve against it.
     */
    protected String stockUrl;
    protected WebView webView;

    private AppMeasurement siteCat;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pw_webview_tab);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.brand_logo);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.webview_tab_title);
        actionBar.setHomeButtonEnabled(false);
        pwApp = (PWApplication)getApplication();

        config = new HashMap<String, String>();
        mainWebView = (WebView)findViewById(R.id.tab_webview);

        // Every row is read and columns are addressed by position (1 = key, 2 = value), so the
        // table's column order must stay fixed.
        SQLiteDatabase configDatabase = pwApp.openConfigDatabase();
        String configValuesQuery = "SELECT * FROM keyvalue;";
        Cursor configCursor = configDatabase.rawQuery(configValuesQuery, null);
        if (configCursor.moveToFirst()) {

            while (!configCursor.isAfterLast()) {
                // A later row with the same key overwrites an earlier one in the map.
                config.put(configCursor.getString(1), configCursor.getString(2).replaceAll("~", this.getFilesDir().getPath()));
                configCursor.move(1);
            }
            configCursor.close();
            configDatabase.close();
        }

        configCursor.close();
        configDatabase.close();

        stockUrl = "https://studio-5.financialcontent.com/YOUR_CLIENT?Account=YOUR_ACCOUNT_ID&Module=watchlist3&Output=JS";
        // Phones are locked to portrait; honeycomb tablets keep free rotation.
        if (!PWUiUtils.isHoneycombTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The URL is passed as the task's only parameter and read back as params[0].
        new LoadFinancialContent().execute(stockUrl);



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Tablets and phones get different action bar menus.
        if (PWUiUtils.isHoneycombTablet(this))
            getSupportMenuInflater().inflate(R.menu.pw_action_bar_articles_tablet_menu, menu);
        else
            getSupportMenuInflater().inflate(R.menu.pw_action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onStart() {
        super.onStart();
        pwApp = (PWApplication)getApplication();

        // onStart runs each time the activity becomes visible, so the page view is counted and the
        // banner reloaded on every return, not only on creation.
        siteCat = pwApp.getSiteCat();
        // Null if the config table has no "sitecat-account" row.
        siteCat.account = config.get("sitecat-account");
        siteCat.pageName = "WebViewTab";
        siteCat.track();
        new LoadAdAsync().execute();

    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * Runs with no parameters; the banner URL comes from config instead.
     */
    private class LoadAdAsync extends AsyncTask<URL, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(URL... params) {
            Boolean success;
            // When offline the task returns false and onPostExecute leaves the banner view
            // untouched.
            if (pwApp.isOnline()) {

                InputStream in = null;
                try {
                    prefs = getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);
                    URL url = new URL(config.get("latestnews-advertisement"));
                    in = url.openStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    // The "<content>" token is replaced by the fetched markup, taken literally.
                    String htmltemplate = "<html><head></head><body style=\"margin:0; text-align: center;\"><content></body></html>";
                    StringBuilder pageContent = new StringBuilder();
                    String line = null;
                    // readLine drops line terminators and lines are joined with nothing between
                    // them, so "a\nb" becomes "ab".
                    while((line = br.readLine()) != null){
                        pageContent.append(line);
                    }

                    SharedPreferences.Editor editor = prefs.edit();
                    // The wrapped markup is stored rather than returned; onPostExecute reads it
                    // back from prefs under the same key.
                    editor.putString("newsAdString", htmltemplate.replace("<content>", pageContent.toString()));
                    editor.commit();

                    in.close();
                    success = true;
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Exception: ", e);
                    success = false;
                } catch (IOException e) {
                    Log.e(TAG, "Exception: ", e);
                    success = false;
                } finally {
                    try {
                        if (in != null)
                            in.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            } else {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // doInBackground sets success on every path, so result is never null here.
            if (result) {
                webView = (WebView)findViewById(R.id.webviewtabadwebview);
                // Old content is cleared before the new banner is loaded into the reused view.
                webView.clearCache(false);
                webView.clearView();
                String html = prefs.getString("newsAdString", "");
                // A response containing "empty.gif" counts as no banner: nothing is loaded and the
                // view keeps its current visibility.
                if (!html.contains("empty.gif")) {
                    webView.loadData(html, "text/html", "utf-8");
                    webView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fetches the feed script for mainWebView; must be executed with the feed URL as its single
     * parameter.
     */
    private class LoadFinancialContent extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // prefs can still be null if the task stopped before assigning it, so an empty page is
            // used then.
            String financialHtml = prefs != null ? prefs.getString("webViewHtmlString", "") : "";
            if (result) {
                // JavaScript is switched on because the page is a single script block that writes
                // the visible content.
                mainWebView.getSettings().setJavaScriptEnabled(true);
                // Loading with stockUrl as base lets the script's relative requests go to the
                // feed's host.
                mainWebView.loadDataWithBaseURL(stockUrl, financialHtml, "text/html", "utf-8", "");
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean success;
            if (pwApp.isOnline()) {

                InputStream in = null;
                try {
                    prefs = getSharedPreferences("PWNewsReaderPrefs", MODE_PRIVATE);
                    // Only the first parameter is used; further ones are ignored.
                    URL url = new URL(params[0]);
                    in = url.openStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    String htmltemplate = "<!DOCTYPE html><html><head><script><content></script></head><body></body></html>";
                    StringBuilder pageContent = new StringBuilder();
                    String line = null;
                    while((line = br.readLine()) != null){
                        pageContent.append(line);
                    }

                    // Strip out the quote box block, which starts at the getquote document.write and spans 935 characters
                    int startReplaceIndex = pageContent.toString().indexOf("document.write('<div class=\"getquote\">\\n');");
                    int endReplaceIndex = startReplaceIndex + 935;
                    // When the marker is absent indexOf gives -1 and nothing is cut; if it is
                    // found at 100, characters 100 to 1034 are removed, and StringBuilder.replace
                    // clamps the end to the length when fewer remain.
                    if (startReplaceIndex >= 0) {
                        pageContent.replace(startReplaceIndex, endReplaceIndex, "");
                    }


                    // Anchor tags are removed but their inner text is kept, so links in the feed
                    // are not clickable. Only "<a>" and "<a " tags match, each ending at its first ">".
                    String htmlString = pageContent.toString().replaceAll("<a(\\s[^>]*)?>", "").replaceAll("</a>", "");
                    // After the tag removal, "<a href=\"x\">Quote</a>" has become plain "Quote".
                    SharedPreferences.Editor editor = prefs.edit();
                    // replace is literal, so "$" in the script is kept as written.
                    String finalHtml = htmltemplate.replace("<content>", htmlString);
                    // This key is what onPostExecute reads to fill mainWebView.
                    editor.putString("webViewHtmlString", finalHtml);
                    editor.commit();

                    success = true;
                } catch (MalformedURLException e) {
                    Log.e(TAG, "Exception: ", e);
                    success = false;
                } catch (IOException e) {
                    Log.e(TAG, "Exception: ", e);
                    success = false;
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Exception: ", e);
                    }
                }
            } else {
                success = false;
            }
            return success;
        }
    }

}
