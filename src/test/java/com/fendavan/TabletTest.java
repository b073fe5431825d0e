/*
 * Checks the saved screen and a widget-started news screen in the large-screen layout, where each
 * activity shows an article in an embedded WebView pane. Each test starts from freshApp's reset
 * state and ends with finishTest waiting for background tasks. paneHtml reads the HTML last given
 * to the pane through loadDataWithBaseURL, and the tests find an article title inside an h1
 * element to tell which article it holds.
 */
package com.fendavan;

import static com.fendavan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.fendavan.activities.PWNewsActivity;
import com.fendavan.activities.PWSavedActivity;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.pwpulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved and widget starts on a large screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TabletTest {

	private PWApplication app;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.finishTest();
	}

	private static String paneHtml(android.app.Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void savedShowsTheNewestInThePaneAndDeletingTheLastBlanksIt() throws Exception {
		PWNewsActivity news = Robolectric.buildActivity(PWNewsActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) news.findViewById(R.id.news_listview)).getRefreshableView();
		// The first download must finish before the menu has an article to save; three is the
		// server's initial content.
		waitFor(() -> list.getCount() == 3);
		PWArticle newest = (PWArticle) list.getItemAtPosition(0);
		// With no tap the pane holds the newest article, so save stores that one; the wait for one
		// toast marks the save as done.
		shadowOf(news).clickMenuItem(R.id.save);
		waitFor(() -> ShadowToast.shownToastCount() == 1);

		PWSavedActivity saved = Robolectric.buildActivity(PWSavedActivity.class).setup().get();
		// The saved screen opens with its newest saved article, here the only one, already in the
		// pane.
		assertTrue(paneHtml(saved).contains("<h1>" + newest.getTitle() + "</h1>"));
		ListView savedList = (ListView) saved.findViewById(R.id.savedlistview);
		savedList.showContextMenuForChild(savedList.getChildAt(0));
		// The context menu comes up as an alert dialog list; item 1 deletes, which the "Article
		// Deleted" toast then confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> "Article Deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, savedList.getCount());
		// After the last article goes the pane is blanked through loadData, so it is read with
		// getLastLoadData rather than the base-URL variant, and must be the empty string.
		assertEquals("", shadowOf((WebView) saved.findViewById(R.id.webview)).getLastLoadData().data);
	}

	@Test
	public void newsStartedFromTheWidgetShowsTheWidgetArticle() throws Exception {
		// downloadNews fills the news database first; index 2 is the oldest of the three, so the
		// test can tell it apart from the default newest.
		PWArticle older = AppTestSupport.downloadNews().get(2);
		// fromWidget marks the launch, articleCloudId names the article to show, and baseurl
		// points at the latestnews article folder in the app's files directory.
		Intent intent = new Intent(app, PWNewsActivity.class).putExtra("fromWidget", true)
				.putExtra("articleCloudId", older.getCloudId())
				.putExtra("baseurl", app.getFilesDir().getPath() + "/articles/latestnews/");
		PWNewsActivity news = Robolectric.buildActivity(PWNewsActivity.class, intent).setup().get();
		// The widget's article is in the pane straight after setup, before the screen's own
		// download finishes.
		assertTrue(paneHtml(news).contains("<h1>" + older.getTitle() + "</h1>"));
		ListView list = ((PullToRefreshListView) news.findViewById(R.id.news_listview)).getRefreshableView();
		waitFor(() -> list.getCount() == 3);
		// Once the download relists three articles the pane must still hold the widget's article,
		// not switch to the newest.
		assertTrue(paneHtml(news).contains("<h1>" + older.getTitle() + "</h1>"));
	}

	@Test
	public void newsStartedFromTheWidgetBeforeAnyDownloadShowsTheNewestOnceDownloaded() throws Exception {
		// No download has run and cloud id "999" matches nothing, so there is no article to show
		// at first.
		Intent intent = new Intent(app, PWNewsActivity.class).putExtra("fromWidget", true)
				.putExtra("articleCloudId", "999");
		PWNewsActivity news = Robolectric.buildActivity(PWNewsActivity.class, intent).setup().get();
		ListView list = ((PullToRefreshListView) news.findViewById(R.id.news_listview)).getRefreshableView();
		waitFor(() -> list.getCount() == 3);
		PWArticle newest = (PWArticle) list.getItemAtPosition(0);
		// When the download completes, the screen shows the newest article, position 0, in place
		// of the missing one.
		assertTrue(paneHtml(news).contains("<h1>" + newest.getTitle() + "</h1>"));
	}
}
