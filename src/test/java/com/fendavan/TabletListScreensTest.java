/*
 * Runs the same three checks against each of the three list screens in the large-screen layout,
 * where a list and an article WebView pane sit in one activity. Each parameter row gives a pack
 * name, the activity class and the id of its pull-to-refresh list. setUp starts from freshApp's
 * reset state, builds that activity and idles the main looper until the first download lists three
 * articles, and tearDown waits out background tasks. The helpers read list items and the pane's
 * last loaded HTML, telling which article the pane holds by its title inside an h1 element.
 */
package com.fendavan;

import static com.fendavan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.fendavan.activities.PWArticleCategoryOneActivity;
import com.fendavan.activities.PWMostViewedActivity;
import com.fendavan.activities.PWNewsActivity;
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
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The list screens' two-pane layouts on a large screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "large")
public class TabletListScreensTest {

	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row becomes one constructor call, and the name pattern "{0}" labels each run with
		// its pack string, such as mostviewed.
		return Arrays.asList(new Object[][] {
				{ "latestnews", PWNewsActivity.class, R.id.news_listview },
				{ "mostviewed", PWMostViewedActivity.class, R.id.viewed_listview },
				{ "catone", PWArticleCategoryOneActivity.class, R.id.catone_listview } });
	}

	/**
	 * Read only in the ad check, where "catone" skips the wait for the ad.
	 */
	private final String pack;
	private final Class<? extends Activity> screen;
	private final int listId;
	private PWApplication app;
	private Activity activity;

	public TabletListScreensTest(String pack, Class<? extends Activity> screen, int listId) {
		this.pack = pack;
		this.screen = screen;
		this.listId = listId;
	}

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
		activity = Robolectric.buildActivity(screen).setup().get();
		// Three is the article count the server gives at version 1 after freshApp's reset, so
		// every test starts with a filled list.
		waitFor(() -> list().getCount() == 3);
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.finishTest();
	}

	private ListView list() {
		// Each call looks the view up anew; the ListView inside the pull-to-refresh wrapper is the
		// one that holds the adapter's items.
		return ((PullToRefreshListView) activity.findViewById(listId)).getRefreshableView();
	}

	private PWArticle article(int position) {
		return (PWArticle) list().getItemAtPosition(position);
	}

	private WebView pane() {
		return (WebView) activity.findViewById(R.id.webview);
	}

	private boolean paneShows(PWArticle article) {
		return shadowOf(pane()).getLastLoadDataWithBaseURL().data.contains("<h1>" + article.getTitle() + "</h1>");
	}

	@Test
	public void downloadShowsTheNewestArticleInThePane() {
		// No tap has happened, yet position 0, the newest article, must already be in the pane.
		assertTrue(paneShows(article(0)));
	}

	@Test
	public void tapShowsTheArticleInThePaneAndLoadsItsAd() throws Exception {
		WebView ad = (WebView) activity.findViewById(R.id.articleadwebview);
		// Hiding the ad first means the later wait for VISIBLE can only pass if the tap shows the
		// ad again.
		ad.setVisibility(View.GONE);
		// Position 2 and id 2 go through the list's item-click listener as a tap on the third,
		// oldest row.
		list().performItemClick(list().getChildAt(2), 2, 2);
		assertTrue(paneShows(article(2)));
		// Nothing is started: on a large screen the tap fills the pane instead of opening a
		// separate article screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
		if (!pack.equals("catone")) {
			waitFor(() -> ad.getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void menuSharesResizesAndSavesThePaneArticle() throws Exception {
		// Tapping row 1 moves the pane to the middle article, so the menu must act on it and not
		// on the newest.
		list().performItemClick(list().getChildAt(1), 1, 1);
		PWArticle shown = article(1);
		shadowOf(activity).clickMenuItem(R.id.share);
		// The started intent is a chooser; the send intent it wraps under EXTRA_INTENT holds the
		// subject.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(shown.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		shadowOf(activity).clickMenuItem(R.id.smallest);
		assertEquals(50, pane().getSettings().getTextZoom());
		shadowOf(activity).clickMenuItem(R.id.save);
		PWDatabaseHelper helper = OpenHelperManager.getHelper(app, PWDatabaseHelper.class);
		// Saving finishes off the main thread, so the query is retried through waitFor; the lambda
		// cannot throw checked exceptions, hence the RuntimeException, and exactly one row with
		// the title must exist.
		waitFor(() -> {
			try {
				return helper.getPWArticleDataDao().queryForEq("title", shown.getTitle()).size() == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
