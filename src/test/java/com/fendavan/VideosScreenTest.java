/*
 * Drives the videos screen, its search and its player against the local content server, which
 * freshApp resets to version 1 of each pack. Most tests call startWithVideos, which builds the
 * activity and idles the main looper until the grid lists the three version-1 videos; grid() and
 * video() read the activity field that call sets. Tests publish newer versions through the
 * server's admin paths, act through menu items, touches and editor actions, and then inspect
 * shadows for started intents, web view loads and log lines. finishTest waits for background tasks
 * after each test.
 */
package com.fendavan;

import static com.fendavan.AppTestSupport.admin;
import static com.fendavan.AppTestSupport.prefs;
import static com.fendavan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.fendavan.activities.PWNewsActivity;
import com.fendavan.activities.PWVideoPlayer;
import com.fendavan.activities.PWVideosActivity;
import com.fendavan.bow.R;
import com.fendavan.data.PWVideo;
import com.fendavan.pwpulltorefresh.library.PullToRefreshGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideosScreenTest {

	private PWApplication app;
	/**
	 * Set by startWithVideos or directly by a test; the grid helpers fail with a
	 * NullPointerException before that.
	 */
	private PWVideosActivity activity;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.finishTest();
	}

	private GridView grid() {
		// The id belongs to the pull-to-refresh wrapper; the GridView inside it carries the
		// adapter.
		return ((PullToRefreshGridView) activity.findViewById(R.id.pw_videos_gridview)).getRefreshableView();
	}

	private PWVideo video(int position) {
		return (PWVideo) grid().getItemAtPosition(position);
	}

	private void startWithVideos() throws Exception {
		activity = Robolectric.buildActivity(PWVideosActivity.class).setup().get();
		// Three is the video count at version 1, and the wait covers the download running off the
		// main thread.
		waitFor(() -> grid().getCount() == 3);
	}

	@Test
	public void firstStartShowsGridOfVideosNewestFirst() throws Exception {
		startWithVideos();
		// Newest first: the weather video is at position 0 and the morning headlines at position 2
		// of three.
		assertEquals("Weather for the week ahead", video(0).getTitle());
		assertEquals("Morning headlines", video(2).getTitle());
		// A null convertView makes the adapter build a fresh cell, so the check does not depend on
		// which cells the grid has laid out.
		View first = grid().getAdapter().getView(0, null, grid());
		assertEquals("Weather for the week ahead", ((TextView) first.findViewById(R.id.grid_item_text)).getText().toString());
		// The thumbnail must already be a decoded bitmap in the cell.
		assertNotNull(((BitmapDrawable) ((ImageView) first.findViewById(R.id.grid_item_image)).getDrawable()).getBitmap());
		// The pull-to-refresh header must show a last-updated time after the first download.
		assertTrue(((TextView) activity.findViewById(R.id.pull_to_refresh_updated_at)).getText().toString().startsWith("Last Updated: "));
	}

	@Test
	public void pullFetchesNewerVersionAsPatch() throws Exception {
		startWithVideos();
		// Publishing version 2 only changes the server; the screen sees it on its next check.
		admin("/admin/publish?name=videos&version=2");
		// pull sends down, move and up touches from y 5 to 300 at the top of the view, which
		// triggers a refresh.
		AppTestSupport.pull(activity.findViewById(R.id.pw_videos_gridview));
		// Version 2 adds one video, giving four items with the mayor interview first.
		waitFor(() -> grid().getCount() == 4);
		assertEquals("Interview with the new mayor", video(0).getTitle());
		// The test takes patched.zip in the files directory as the sign that version 2 came as a
		// patch applied to the old pack.
		assertTrue(new File(app.getFilesDir(), "patched.zip").exists());
	}

	@Test
	public void recentUpdateChecksTheVersionOnlyOnceOnStart() throws Exception {
		// A lastVideosUpdate of the current time makes the last update recent when the screen
		// starts.
		prefs(app).edit().putLong("lastVideosUpdate", System.currentTimeMillis()).commit();
		startWithVideos();
		// freshApp cleared ShadowLog, so only this test's version-check lines under the
		// PWVideosActivity tag are counted.
		long checks = ShadowLog.getLogsForTag("PWVideosActivity").stream()
				.filter(log -> log.msg.startsWith("BINARY-DIFF - Video Version Check")).count();
		// A recent update still gives one version check on start, and no second one.
		assertEquals(1, checks);
	}

	@Test
	public void offlineShowsNoConnection() {
		// With no active network info, the connectivity manager reports no connection.
		AppTestSupport.goOffline(app);
		// No wait here: with no connection nothing is downloaded, and the empty view is read
		// straight after setup.
		activity = Robolectric.buildActivity(PWVideosActivity.class).setup().get();
		TextView empty = (TextView) activity.findViewById(R.id.emptyview);
		assertEquals(app.getString(R.string.empty_videos_no_connection), empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void searchListsMatchesAndTapOpensTheMatchInThePlayer() throws Exception {
		startWithVideos();
		// The search tab shows the search box, whose id is EditText.
		shadowOf(activity).clickMenuItem(R.id.search_tab);
		EditText box = (EditText) activity.findViewById(R.id.EditText);
		box.setText("festival");
		// IME_ACTION_SEARCH runs the search as the keyboard's search key would, and the grid is
		// filtered at once with no wait.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, grid().getCount());
		// Position 0 and id 0 of the one-item filtered grid.
		grid().performItemClick(grid().getAdapter().getView(0, null, grid()), 0, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(PWVideoPlayer.class.getName(), opened.getComponent().getClassName());
		assertEquals("Harbour festival highlights", opened.getStringExtra("VIDEO_TITLE"));
		// The player is handed the media URL the local content server gives for the matched video.
		assertEquals("http://127.0.0.1:8765/media/2.mp4", opened.getStringExtra("VIDEO_URL"));

		box.setText("zzzz-no-such-video");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A query with no match leaves an empty grid and the no-results text in the empty view.
		assertEquals(0, grid().getCount());
		assertEquals(app.getString(R.string.no_video_search_results_text),
				((TextView) activity.findViewById(R.id.emptyview)).getText().toString());
		// Cancel brings back all three videos and hides the search box.
		activity.findViewById(R.id.cancelButton).performClick();
		assertEquals(3, grid().getCount());
		assertEquals(View.GONE, box.getVisibility());
	}

	@Test
	public void tabsBackAndAd() throws Exception {
		startWithVideos();
		WebView ad = (WebView) activity.findViewById(R.id.videoadwebview);
		// Waits until the ad view turns visible, then checks that its loaded HTML holds the word
		// sponsor.
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(ad).getLastLoadData().data.contains("sponsor"));
		// The latest news tab starts the news screen.
		shadowOf(activity).clickMenuItem(R.id.latestnews_tab);
		assertEquals(PWNewsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Back is consumed, returning true, and opens a quit dialog instead of leaving at once.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait idles the main looper until the positive button's action has finished the
		// activity.
		waitFor(activity::isFinishing);
	}

	@Test
	public void playerPlaysTheUrlUnderItsTitleAndMenuReturnsToVideos() {
		// The player reads its media URL and title from these two extras.
		Intent intent = new Intent(app, PWVideoPlayer.class).putExtra("VIDEO_URL", "http://127.0.0.1:8765/media/2.mp4")
				.putExtra("VIDEO_TITLE", "Harbour festival highlights");
		PWVideoPlayer player = Robolectric.buildActivity(PWVideoPlayer.class, intent).setup().get();
		assertEquals("Harbour festival highlights", player.getSupportActionBar().getTitle());
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
		assertEquals("http://127.0.0.1:8765/media/2.mp4", video.getVideoURIString());
		// START shows playback was begun on the video view during setup.
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// The home item starts the videos screen and finishes the player.
		shadowOf(player).clickMenuItem(android.R.id.home);
		assertEquals(PWVideosActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		assertTrue(player.isFinishing());
	}
}
