/*
 * Covers the Saved screen after two downloaded news articles are saved through the article
 * screen's Save menu item. setUp saves the third article first and the first article second,
 * waiting on a toast for each, so the list order can be checked against save order. The tests then
 * drive the list, its long-press menu, the search box and the adapter's filter, and check the ad
 * and the analytics log. Rows come from the shared database helper, so a row inserted through
 * OpenHelperManager is visible to the screen's search.
 */
package com.fendavan;

import static com.fendavan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendavan.activities.PWArticleActivity;
import com.fendavan.activities.PWSavedActivity;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.data.PWDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedScreenTest {

	private PWApplication app;
	/**
	 * Articles in the order the download returned them; setUp saves indexes 2 and 0, leaving 1
	 * unsaved.
	 */
	private List<PWArticle> news;
	private PWSavedActivity activity;

	/** Saves the oldest and the newest news article through the article screen, then opens the Saved screen. */
	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
		news = AppTestSupport.downloadNews();
		// Order matters: news.get(2) is saved before news.get(0).
		for (PWArticle article : Arrays.asList(news.get(2), news.get(0))) {
			Intent intent = new Intent(app, PWArticleActivity.class).putExtra("article", article)
					.putExtra("baseurl", app.getFilesDir().getPath() + "/articles/latestnews/");
			PWArticleActivity reader = Robolectric.buildActivity(PWArticleActivity.class, intent).setup().get();
			// Read before the click; one more toast marks the save as done, so the loop waits for
			// it rather than moving on at once.
			int toasts = ShadowToast.shownToastCount();
			shadowOf(reader).clickMenuItem(R.id.save);
			waitFor(() -> ShadowToast.shownToastCount() == toasts + 1);
		}
		activity = Robolectric.buildActivity(PWSavedActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.finishTest();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.savedlistview);
	}

	private String title(int position) {
		return ((PWArticle) list().getItemAtPosition(position)).getTitle();
	}

	@Test
	public void listsSavedNewestFirstAndOpensFromTheSavedFolder() {
		// news.get(0), saved last, comes first in the list.
		assertEquals(Arrays.asList(news.get(0).getTitle(), news.get(2).getTitle()), Arrays.asList(title(0), title(1)));
		// Position 1 holds news.get(2); the row's own child view is passed as the clicked view.
		list().performItemClick(list().getChildAt(1), 1, 1);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(PWArticleActivity.class.getName(), opened.getComponent().getClassName());
		// Opening from this list passes articleType 2 and a base URL under the saved folder
		// instead of the latestnews one.
		assertEquals(2, opened.getIntExtra("articleType", -1));
		String baseUrl = opened.getStringExtra("baseurl");
		assertEquals(app.getFilesDir().getPath() + "/articles/saved/", baseUrl);
		PWArticle article = opened.getParcelableExtra("article");
		assertEquals(news.get(2).getTitle(), article.getTitle());
		// The saved copy lies on disk at the saved folder joined with the article's relative path.
		assertTrue(new File(baseUrl + article.getArticlePath()).exists());
	}

	private AlertDialog longPress(int position) {
		// Showing the context menu for the row stands in for the long press; the menu then appears
		// as the latest AlertDialog.
		list().showContextMenuForChild(list().getChildAt(position));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("View Article", menu.getListView().getAdapter().getItem(0).toString());
		assertEquals("Delete Article", menu.getListView().getAdapter().getItem(1).toString());
		return menu;
	}

	@Test
	public void longPressViewsOrDeletesArticle() throws Exception {
		shadowOf(longPress(0)).clickOnItem(0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(news.get(0).getTitle(), ((PWArticle) opened.getParcelableExtra("article")).getTitle());

		// A second long press on row 0 deletes news.get(0), leaving news.get(2) as the only row.
		shadowOf(longPress(0)).clickOnItem(1);
		// The delete toast is awaited before the list is checked.
		waitFor(() -> "Article Deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, list().getCount());
		assertEquals(news.get(2).getTitle(), title(0));
	}

	@Test
	public void searchListsMatchesOrNoResultsAndCancelRestores() throws Exception {
		// A stored row that is not saved stays out of the search and of the restored list.
		PWArticle unsaved = news.get(1);
		// With a saved article's title, a title-only search would match two rows, so the count of
		// one below shows the saved flag is also applied.
		unsaved.setTitle(news.get(2).getTitle());
		OpenHelperManager.getHelper(app, PWDatabaseHelper.class).insertArticles(new ArrayList<>(Arrays.asList(unsaved)));
		// Releases the reference taken by getHelper, keeping the helper's use count balanced.
		OpenHelperManager.releaseHelper();
		shadowOf(activity).clickMenuItem(R.id.search_tab);
		EditText box = (EditText) activity.findViewById(R.id.EditText);
		// Searches by the title's word at index 1, so that title must have at least two words.
		box.setText(news.get(2).getTitle().split(" ")[1]);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, list().getCount());
		assertEquals(news.get(2).getTitle(), title(0));
		box.setText("zzzz-no-such-title");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(0, list().getCount());
		assertEquals(app.getString(R.string.no_search_results_text),
				((TextView) activity.findViewById(R.id.emptyview)).getText().toString());
		// Cancel brings back both saved rows and hides the search box.
		activity.findViewById(R.id.cancelButton).performClick();
		assertEquals(2, list().getCount());
		assertEquals(View.GONE, box.getVisibility());
	}

	private void filter(String prefix, int expectedCount) throws Exception {
		activity.listAdapter.getFilter().filter(prefix);
		// Filter results are published later, so the row count is polled.
		waitFor(() -> list().getCount() == expectedCount);
	}

	/** The list's adapter: a filter starts from all rows, and every change reaches the list before it lays out again. */
	@Test
	public void adapterFiltersFromAllRowsAndReportsEachChange() throws Exception {
		PWArticle first = (PWArticle) list().getItemAtPosition(0);
		PWArticle second = (PWArticle) list().getItemAtPosition(1);
		// Three-letter title prefixes are expected to match only one of the two rows each.
		filter(second.getTitle().substring(0, 3), 1);
		filter("zzzz", 0);
		// After "zzzz" emptied the list, this prefix still finds a row, so each filter starts from
		// all rows rather than the previous result.
		filter(first.getTitle().substring(0, 3), 1);
		filter("", 2);

		// The layouts between changes make the list read the adapter while empty and again after
		// the adds, with a different height on the second pass.
		activity.listAdapter.clear();
		list().layout(0, 0, 480, 800);
		activity.listAdapter.add(first);
		activity.listAdapter.add(second);
		list().layout(0, 0, 480, 801);
		assertEquals(2, list().getCount());
	}

	@Test
	public void showsItsAdAndTracksThePage() throws Exception {
		WebView ad = (WebView) activity.findViewById(R.id.savedadwebview);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(ad).getLastLoadData().data.contains("Saved articles sponsor"));
		// The session start is checked through log lines under the FlurryAgent tag naming this
		// activity.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
				.anyMatch(log -> log.msg.equals("startSession PWSavedActivity NEWSREADER-FLURRY-KEY")));
	}
}
