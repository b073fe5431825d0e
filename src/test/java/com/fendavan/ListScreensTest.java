/*
 * Runs one set of tests against each of the three list screens, each on its own content pack. The
 * tests cover the first download and its order, a pull that fetches a newer version as a patch, a
 * pull with nothing new, the offline message, row taps and long-presses, search, tab navigation
 * with the quit prompt, and the ad. Every test starts from freshApp, with each pack holding three
 * articles, and ends in finishTest.
 */
package com.fendavan;

import static com.fendavan.AppTestSupport.admin;
import static com.fendavan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavan.activities.PWArticleActivity;
import com.fendavan.activities.PWArticleCategoryOneActivity;
import com.fendavan.activities.PWMostViewedActivity;
import com.fendavan.activities.PWNewsActivity;
import com.fendavan.activities.PWVideosActivity;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.data.PWDatabaseHelper;
import com.fendavan.pwpulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;

/**
 * Latest news, Most viewed and Category one do the same jobs on their own content pack.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ListScreensTest {

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// The columns are pack name, screen class, list view id, ad web view id and article type;
		// the name pattern labels each run with its pack.
		return Arrays.asList(new Object[][] {
				{ "latestnews", PWNewsActivity.class, R.id.news_listview, R.id.newsadwebview, 0 },
				{ "mostviewed", PWMostViewedActivity.class, R.id.viewed_listview, R.id.viewedadwebview, 1 },
				{ "catone", PWArticleCategoryOneActivity.class, R.id.catone_listview, R.id.catoneadwebview, 4 } });
	}

	private final String pack;
	private final Class<? extends Activity> screen;
	private final int listId;
	private final int adId;
	private final int articleType;
	private PWApplication app;
	private Activity activity;

	public ListScreensTest(String pack, Class<? extends Activity> screen, int listId, int adId, int articleType) {
		this.pack = pack;
		this.screen = screen;
		this.listId = listId;
		this.adId = adId;
		this.articleType = articleType;
	}

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.finishTest();
	}

	private ListView list() {
		return ((PullToRefreshListView) activity.findViewById(listId)).getRefreshableView();
	}

	/**
	 * Waits for the three articles of the first pack version before a test touches the rows.
	 */
	private ListView startWithArticles() throws Exception {
		activity = Robolectric.buildActivity(screen).setup().get();
		waitFor(() -> list().getCount() == 3);
		return list();
	}

	private String title(int position) {
		return ((PWArticle) list().getItemAtPosition(position)).getTitle();
	}

	/**
	 * The wrapper shows the header's progress bar when a refresh starts and hides it in
	 * onRefreshComplete, so its visibility stands for the refreshing state.
	 */
	private boolean refreshing() {
		return activity.findViewById(R.id.pull_to_refresh_progress).getVisibility() == View.VISIBLE;
	}

	private void pull() {
		// Dispatched to the wrapper, not the inner list: down at y 5, a move to 150 and up at 300
		// make a 295 px pull, which clears the 60 dp threshold at any density up to about 4.9.
		AppTestSupport.pull(activity.findViewById(listId));
	}

	@Test
	public void firstStartDownloadsFullPackAndListsNewestFirst() throws Exception {
		// The label as it would read for time 0; the shown label must differ from it, proving the
		// header was updated.
		String neverUpdated = "Last Updated: " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(0L);
		startWithArticles();
		assertTrue(new File(app.getFilesDir(), pack + ".zip").exists());
		// Row 0 was published after row 2, so the list is newest first.
		assertTrue(((PWArticle) list().getItemAtPosition(0)).getPublicationDate()
				.after(((PWArticle) list().getItemAtPosition(2)).getPublicationDate()));
		TextView updated = activity.findViewById(R.id.pull_to_refresh_updated_at);
		assertTrue(updated.getText().toString().startsWith("Last Updated: "));
		assertNotEquals(neverUpdated, updated.getText().toString());
	}

	@Test
	public void pullFetchesNewerVersionAsPatchAndEndsRefreshing() throws Exception {
		startWithArticles();
		// From here the server offers version 2 of this pack, which has one more article.
		admin("/admin/publish?name=" + pack + "&version=2");
		pull();
		// Already true on return, since the release event starts the refresh synchronously.
		assertTrue(refreshing());
		waitFor(() -> list().getCount() == 4 && !refreshing());
		assertTrue(title(0).length() > 0);
		// patched.zip on disk shows the new version arrived as a patch rather than as a full pack.
		assertTrue("patched pack", new File(app.getFilesDir(), "patched.zip").exists());
		assertEquals(4, list().getCount());
	}

	@Test
	public void currentVersionDownloadsNothing() throws Exception {
		startWithArticles();
		File full = new File(app.getFilesDir(), pack + ".zip");
		// Deleting the full pack lets the test see whether the pull downloads it again; it must
		// not, and the list keeps three rows.
		assertTrue(full.delete());
		pull();
		waitFor(() -> !refreshing());
		assertFalse(full.exists());
		assertEquals(3, list().getCount());
	}

	@Test
	public void offlineShowsNoConnection() {
		// With no active network before the screen starts, its first load must fall back to the
		// no-connection empty view.
		AppTestSupport.goOffline(app);
		activity = Robolectric.buildActivity(screen).setup().get();
		TextView empty = activity.findViewById(R.id.emptyview);
		assertEquals(app.getString(R.string.empty_list_no_connection), empty.getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	@Test
	public void tapOpensArticleWithLocalPath() throws Exception {
		ListView list = startWithArticles();
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(PWArticleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(title(1), ((PWArticle) opened.getParcelableExtra("article")).getTitle());
		// The article is passed with the pack's local folder as baseurl.
		assertEquals(app.getFilesDir().getPath() + "/articles/" + pack + "/", opened.getStringExtra("baseurl"));
	}

	private AlertDialog longPress(int position) {
		ListView list = list();
		// Robolectric shows the row's context menu as an alert dialog, whose first two items must
		// be View Article and Save Article, in that order.
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("View Article", "Save Article"), Arrays.asList(
				menu.getListView().getAdapter().getItem(0).toString(), menu.getListView().getAdapter().getItem(1).toString()));
		return menu;
	}

	@Test
	public void longPressViewsOrSavesArticle() throws Exception {
		startWithArticles();
		String title = title(0);
		shadowOf(longPress(0)).clickOnItem(0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(PWArticleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(title, ((PWArticle) opened.getParcelableExtra("article")).getTitle());

		// Item 1 saves in the background, so the test polls the table until one row carries the
		// title.
		shadowOf(longPress(0)).clickOnItem(1);
		PWDatabaseHelper helper = OpenHelperManager.getHelper(app, PWDatabaseHelper.class);
		waitFor(() -> {
			try {
				return helper.getPWArticleDataDao().queryForEq("title", title).size() == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The saved copy sits in a folder named by the article's cloud id.
		String folder = ((PWArticle) list().getItemAtPosition(0)).getCloudId();
		assertTrue(new File(app.getFilesDir(), "articles/saved/data/" + folder + "/index.html").exists());
	}

	@Test
	public void searchListsMatchesOrNoResultsAndCancelRestores() throws Exception {
		startWithArticles();
		// The second word of the second title, so the pack's titles must have at least two words.
		String word = title(1).split(" ")[1];
		shadowOf(activity).clickMenuItem(R.id.search_tab);
		EditText box = activity.findViewById(R.id.EditText);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setText(word);
		// The search key on the box runs the search, and every listed title must contain the word.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> list().getCount() >= 1);
		for (int i = 0; i < list().getCount(); i++) {
			assertTrue(title(i).contains(word));
		}
		box.setText("zzzz-no-such-title");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TextView empty = activity.findViewById(R.id.emptyview);
		waitFor(() -> list().getCount() == 0);
		assertEquals(app.getString(R.string.no_search_results_text), empty.getText().toString());
		// Cancel hides the box and brings back the pack's three rows, whose article type is the
		// pack name.
		activity.findViewById(R.id.cancelButton).performClick();
		waitFor(() -> list().getCount() == 3);
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(pack, ((PWArticle) list().getItemAtPosition(0)).getArticleType());
	}

	@Test
	public void tabsOpenOtherScreensAndBackAsksToQuit() throws Exception {
		activity = Robolectric.buildActivity(screen).setup().get();
		shadowOf(activity).clickMenuItem(R.id.video_tab);
		assertEquals(PWVideosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.mostviewed_tab);
		assertEquals(PWMostViewedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Back is consumed and asks before quitting; the positive button then finishes the screen.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.quitMessage), shadowOf(quit).getMessage().toString());
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
	}

	@Test
	public void adShowsUnlessItHoldsEmptyGif() throws Exception {
		startWithArticles();
		WebView ad = activity.findViewById(adId);
		// The catone pack's ad holds the empty gif, so its web view stays hidden, while the other
		// screens show their sponsor text.
		if (pack.equals("catone")) {
			assertEquals(View.GONE, ad.getVisibility());
		} else {
			waitFor(() -> ad.getVisibility() == View.VISIBLE);
			assertTrue(shadowOf(ad).getLastLoadData().data.contains("sponsor, from $5 a month"));
		}
	}
}
