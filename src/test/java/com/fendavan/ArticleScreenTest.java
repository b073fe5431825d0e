/*
 * Exercises the article screen against the three latest-news articles that each test downloads
 * first. The tests cover the rendered HTML and title, lookup by cloud id from the widget, sharing
 * and text zoom, saving, tab and home navigation, and the postback and ad across a rotation. Each
 * screen is opened with the article, its base folder and an article type, and finishTest waits for
 * background work before the next test.
 */
package com.fendavan;

import static com.fendavan.AppTestSupport.admin;
import static com.fendavan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.fendavan.activities.PWArticleActivity;
import com.fendavan.activities.PWArticleCategoryOneActivity;
import com.fendavan.activities.PWVideosActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleScreenTest {

	private PWApplication app;
	private List<PWArticle> articles;
	private String newsPath;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
		articles = AppTestSupport.downloadNews();
		// The folder that downloadNews filled, with its trailing slash, passed to the screen as
		// baseurl.
		newsPath = app.getFilesDir().getPath() + "/articles/latestnews/";
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.finishTest();
	}

	/**
	 * The article type chooses the action bar title and where home leads, as the tests below
	 * check.
	 */
	private ActivityController<PWArticleActivity> open(PWArticle article, int articleType) {
		Intent intent = new Intent(app, PWArticleActivity.class).putExtra("article", article)
				.putExtra("baseurl", newsPath).putExtra("articleType", articleType);
		return Robolectric.buildActivity(PWArticleActivity.class, intent).setup();
	}

	private static String shownHtml(PWArticleActivity activity) {
		// The HTML handed last to loadDataWithBaseURL, read from the Robolectric shadow.
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void showsArticleWithoutPlaceholdersUnderTheTitleOfItsType() {
		PWArticleActivity activity = open(articles.get(0), PWApplication.MOST_VIEWED).get();
		String html = shownHtml(activity);
		assertTrue(html.contains("<h1>" + articles.get(0).getTitle() + "</h1>"));
		// No template marker beginning with [[PW- may survive in the rendered page, nor any @2x
		// text.
		assertFalse(html.contains("[[PW-"));
		assertFalse(html.contains("@2x"));
		assertEquals(app.getString(R.string.most_viewed), activity.getSupportActionBar().getTitle());
	}

	@Test
	public void fromWidgetLooksTheArticleUpByIdx() {
		PWArticle second = articles.get(1);
		// Only the cloud id and the base folder are given; the screen must find the article itself
		// and, with no type passed, titles itself Latest news.
		Intent intent = new Intent(app, PWArticleActivity.class).putExtra("fromWidget", true)
				.putExtra("articleCloudId", second.getCloudId()).putExtra("baseurl", newsPath);
		PWArticleActivity activity = Robolectric.buildActivity(PWArticleActivity.class, intent).setup().get();
		assertTrue(shownHtml(activity).contains("<h1>" + second.getTitle() + "</h1>"));
		assertEquals(app.getString(R.string.latest_news), activity.getSupportActionBar().getTitle());
	}

	@Test
	public void fromWidgetWithAnArticleNoLongerStoredClosesTheScreen() {
		Intent intent = new Intent(app, PWArticleActivity.class).putExtra("fromWidget", true)
				.putExtra("articleCloudId", "999").putExtra("baseurl", newsPath);
		// Only create runs, since the screen finishes during create when no stored article has id
		// 999.
		assertTrue(Robolectric.buildActivity(PWArticleActivity.class, intent).create().get().isFinishing());
	}

	@Test
	public void shareOpensChooserAndTextSizeSetsZoom() {
		PWArticle article = articles.get(0);
		PWArticleActivity activity = open(article, PWApplication.LATEST_NEWS).get();
		shadowOf(activity).clickMenuItem(R.id.share);
		// Sharing opens a chooser wrapping a send intent whose subject is the title and whose text
		// is the content URL.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(article.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(article.getContentUrl(), send.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.larger);
		// One tap on larger leaves the web view at 125 percent text zoom.
		assertEquals(125, ((WebView) activity.findViewById(R.id.webview)).getSettings().getTextZoom());
	}

	@Test
	public void saveCopiesTheArticleAndStoresItOnce() throws Exception {
		PWArticle article = articles.get(0);
		PWArticleActivity activity = open(article, PWApplication.LATEST_NEWS).get();
		shadowOf(activity).clickMenuItem(R.id.save);
		// Saving ends in a toast, so the test waits for it before checking the copied index.html
		// under the cloud id folder.
		waitFor(() -> ("Saved - " + article.getTitle()).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(app.getFilesDir(), "articles/saved/data/" + article.getCloudId() + "/index.html").exists());
		shadowOf(activity).clickMenuItem(R.id.save);
		// The second save shows a second toast, yet the table must still hold a single row for the
		// title, now of type saved.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		List<PWArticle> rows = OpenHelperManager.getHelper(app, PWDatabaseHelper.class).getPWArticleDataDao()
				.queryForEq("title", article.getTitle());
		assertEquals(1, rows.size());
		assertEquals("saved", rows.get(0).getArticleType());
		assertTrue(rows.get(0).isSaved());
	}

	@Test
	public void homeOpensTheListOfItsTypeAndTabsOpenScreens() {
		PWArticleActivity activity = open(articles.get(0), PWApplication.CAT_ONE).get();
		shadowOf(activity).clickMenuItem(R.id.video_tab);
		assertEquals(PWVideosActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The tab starts the videos screen but keeps this one open; home starts the category list
		// and finishes this screen.
		assertFalse(activity.isFinishing());
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(PWArticleCategoryOneActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sendsPostbackAndKeepsTheAdAcrossRotation() throws Exception {
		PWArticle article = articles.get(2);
		ActivityController<PWArticleActivity> controller = open(article, PWApplication.LATEST_NEWS);
		waitFor(() -> {
			// The postback shows up as the cloud id in the server's admin listing; the checked
			// exception is rethrown unchecked because a BooleanSupplier cannot throw it.
			try {
				return admin("/admin/postbacks").contains(article.getCloudId());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		WebView ad = (WebView) controller.get().findViewById(R.id.articleadwebview);
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		// Recreating rebuilds the activity as a rotation would; the new ad view must show again
		// with the same sponsor text.
		controller.recreate();
		WebView adAfter = (WebView) controller.get().findViewById(R.id.articleadwebview);
		waitFor(() -> adAfter.getVisibility() == View.VISIBLE);
		assertTrue(shadowOf(adAfter).getLastLoadData().data.contains("Latest news sponsor"));
	}
}
