/*
 * Plays a video whose URL and title come from the launching intent, with the title in the action
 * bar. onCreate copies the config database's keyvalue rows into a map before onStart reads the
 * analytics account and Flurry key from it. onStart records a page view and a "Video" event, and
 * onStop ends the Flurry session. Any action bar item returns to the videos list.
 */
package com.fendavan.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.omniture.AppMeasurement;
import com.fendavan.PWApplication;
import com.fendavan.bow.R;

import java.util.HashMap;
import java.util.Map;

public class PWVideoPlayer extends SherlockActivity {

    private final static String TAG = "PWVideoPlayer";
    protected Map<String, String> config;
    private PWApplication pwApp;
    private AppMeasurement siteCat;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.pwApp = (PWApplication) getApplication();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.brand_logo);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getIntent().getStringExtra("VIDEO_TITLE"));

        //Configuration stuff
        this.config = new HashMap<String, String>();
        // The "~" in stored values is expanded to the files directory, the same way the splash
        // screen does.
        SQLiteDatabase configDatabase = this.pwApp.openConfigDatabase();
        String configValuesQuery = "SELECT * FROM keyvalue;";
        Cursor configCursor = configDatabase.rawQuery(configValuesQuery, null);

        if(configCursor.moveToFirst()) {
            while(!configCursor.isAfterLast()) {
                this.config.put(configCursor.getString(1), configCursor.getString(2)
                        .replaceAll("~", getFilesDir().getPath()));
                configCursor.move(1);
            }
        }
        configCursor.close();
        configDatabase.close();

        setContentView(R.layout.pw_video_player);
        String videoUrl = getIntent().getStringExtra("VIDEO_URL");
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setVideoURI(Uri.parse(videoUrl));
        // Attaching a MediaController gives the user pause, seek and play controls over the
        // VideoView.
        videoView.setMediaController(new MediaController(this));
        videoView.start();

    }



    /**
     * Every item, the home/up button included, finishes this player and opens the videos list; the
     * return value marks the item as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item){

        Intent intent = new Intent(this, PWVideosActivity.class);
        finish();
        startActivity(intent);
        return true;

    }

    @Override
    protected void onStart() {
        super.onStart();

        this.siteCat = this.pwApp.getSiteCat();
        // A missing "sitecat-account" key leaves the account null.
        this.siteCat.account = this.config.get("sitecat-account");
        this.siteCat.pageName = this.getString(R.string.app_name) + " Android Video - " +
                getIntent().getStringExtra("VIDEO_TITLE");
        this.siteCat.track();

        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        String flurryAppKey = this.config.get("flurryAppKey");
        // Flurry.
        FlurryAgent.onStartSession(this,
                flurryAppKey);

        // Only the page view and event logging are guarded; a failure there is logged and does not
        // stop playback.
        try {

            FlurryAgent.onPageView();
            Map<String, String> params = new HashMap<String, String>();
            params.put("video title", getIntent().getStringExtra("VIDEO_TITLE"));
            FlurryAgent.logEvent("Video", params);
        } catch(Exception e) {
            Log.e(TAG, "Flurry Exception: ", e);
        }

    }
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
