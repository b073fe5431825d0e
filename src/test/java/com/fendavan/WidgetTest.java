/*
 * Tests the home-screen news widget in two forms: the collection widget, whose list items come
 * from WidgetUpdateService, and the legacy widget that shows one article at a time through
 * PreHoneyCombWidgetUpdateService. The HomeScreen shadow replaces Robolectric's AppWidgetManager
 * so that an update sent for a whole provider reaches each of its widgets, and the last layout
 * sent is kept for inspection. Legacy tests lower Build.VERSION.SDK_INT to 10 so the pre-Honeycomb
 * path runs, and tearDown sets it back to 35 before finishTest. The helpers read widget views
 * through the shadow and the intents their clicks start.
 */
package com.fendavan;

import static com.fendavan.AppTestSupport.downloadNews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fendavan.activities.PWArticleActivity;
import com.fendavan.activities.PWNewsActivity;
import com.fendavan.activities.PWSplashScreenActivity;
import com.fendavan.bow.R;
import com.fendavan.data.PWArticle;
import com.fendavan.pwpulltorefresh.library.PullToRefreshListView;
import com.fendavan.receivers.PWAppWidgetProvider;
import com.fendavan.services.PreHoneyCombWidgetUpdateService;
import com.fendavan.services.WidgetUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {

	/** The home screen's part: an update for a provider reaches each of its widgets, and the last layout sent is kept. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		/**
		 * Static and never cleared, so it holds whatever layout went out most recently in the
		 * process; the collection test reads it right after createWidget.
		 */
		static RemoteViews lastSent;

		@Implementation
		protected void updateAppWidget(int appWidgetId, RemoteViews views) {
			lastSent = views;
			// Calling super keeps the shadow's normal handling, which builds the view that
			// getViewFor returns.
			super.updateAppWidget(appWidgetId, views);
		}

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			AppWidgetManager home = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
			// Turning a provider-wide update into an update of each of that provider's widget ids
			// lets getViewFor see the new layout on every widget.
			home.updateAppWidget(home.getAppWidgetIds(provider), views);
		}
	}

	private PWApplication app;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
	}

	@After
	public void tearDown() throws Exception {
		// Undoes startLegacyService's lowering of the SDK level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		AppTestSupport.finishTest();
	}

	/** The first action of the given kind in a layout, as the home screen reads it. */
	private static Object action(RemoteViews views, String kind) {
		// mActions is the RemoteViews' private list of recorded actions; matching by simple class
		// name reaches action types that are not public, and get() throws NoSuchElementException
		// when none matches.
		List<?> actions = ReflectionHelpers.getField(views, "mActions");
		return actions.stream().filter(a -> a.getClass().getSimpleName().equals(kind)).findFirst().get();
	}

	private String title(int widgetId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.articleTitle)).getText().toString();
	}

	private Intent clicked(int widgetId, int viewId) {
		// performClick on a view applied from RemoteViews fires its pending intent, and the
		// started activity is read off the application's shadow.
		widgets.getViewFor(widgetId).findViewById(viewId).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void collectionWidgetListsNewsNewestFirstAndItsItemsOpenTheirArticle() throws Exception {
		List<PWArticle> news = downloadNews();
		int id = widgets.createWidget(PWAppWidgetProvider.class, R.layout.pw_widget);
		ListView collection = (ListView) widgets.getViewFor(id).findViewById(R.id.widgetCollectionView);
		// While the adapter has no items the list shows stackWidgetEmptyView.
		assertEquals(R.id.stackWidgetEmptyView, collection.getEmptyView().getId());
		// The template pending intent, read from the list's tag, names the activity an item tap
		// opens; on a phone that is the article screen.
		Intent template = shadowOf((PendingIntent) collection.getTag()).getSavedIntent();
		assertEquals(PWArticleActivity.class.getName(), template.getComponent().getClassName());
		// The adapter intent does not show on the applied view, so it is taken from the
		// SetRemoteViewsAdapterIntent action of the last layout sent.
		Intent adapter = ReflectionHelpers.getField(action(HomeScreen.lastSent, "SetRemoteViewsAdapterIntent"), "mIntent");
		assertEquals(WidgetUpdateService.class.getName(), adapter.getComponent().getClassName());
		// The widget id must travel in the adapter intent; -1 would mean it is absent.
		assertEquals(id, adapter.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// The test plays the home screen's part: it creates the service, asks it for the factory
		// for that intent and calls onCreate before reading counts.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetUpdateService.class).onGetViewFactory(adapter);
		factory.onCreate();
		assertEquals(3, factory.getCount());
		// Position 1 is the middle of three articles, newest first.
		RemoteViews item = factory.getViewAt(1);
		View shown = item.apply(app, collection);
		assertEquals(news.get(1).getTitle(), ((TextView) shown.findViewById(R.id.articleTitle)).getText().toString());
		// Each item carries only a fill-in intent inside its SetOnClickResponse action; merging it
		// into the template, as a tap would, gives the activity the article to open.
		Intent fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action(item, "SetOnClickResponse"), "mResponse"), "mFillIntent");
		template.fillIn(fillIn, 0);
		PWArticleActivity article = Robolectric.buildActivity(PWArticleActivity.class, template).setup().get();
		assertTrue(shadowOf((android.webkit.WebView) article.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
				.contains("<h1>" + news.get(1).getTitle() + "</h1>"));
	}

	@Test
	@Config(qualifiers = "large")
	public void collectionWidgetOpensTheNewsScreenOnATablet() {
		// The same widget on a large screen; its template must name the news screen instead of the
		// article screen.
		int id = widgets.createWidget(PWAppWidgetProvider.class, R.layout.pw_widget);
		ListView collection = (ListView) widgets.getViewFor(id).findViewById(R.id.widgetCollectionView);
		Intent template = shadowOf((PendingIntent) collection.getTag()).getSavedIntent();
		assertEquals(PWNewsActivity.class.getName(), template.getComponent().getClassName());
	}

	@Test
	public void newsDownloadPushesAFreshLayoutToEveryWidget() throws Exception {
		int[] ids = widgets.createWidgets(PWAppWidgetProvider.class, R.layout.pw_widget, 2);
		// With recreation on, each update builds new view objects, so a changed instance shows
		// that an update arrived.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		View first = widgets.getViewFor(ids[0]);
		View second = widgets.getViewFor(ids[1]);
		// The download alone, with no widget action, must push a layout to both widgets.
		downloadNews();
		assertNotSame(first, widgets.getViewFor(ids[0]));
		assertNotSame(second, widgets.getViewFor(ids[1]));
	}

	private void startLegacyService() {
		// Level 10 is below Honeycomb, so atLeastHoneycomb in PWUiUtils returns false while the
		// service is created and given one start command with startId 1.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		Robolectric.buildService(PreHoneyCombWidgetUpdateService.class).create().startCommand(0, 1);
	}

	@Test
	public void legacyWidgetStepsThroughArticlesWithWrapAround() throws Exception {
		List<PWArticle> news = downloadNews();
		int id = widgets.createWidget(PWAppWidgetProvider.class, R.layout.pw_widget);
		startLegacyService();
		// freshApp set ARTICLE_INDEX to 0, so the widget starts on the newest article.
		assertEquals(news.get(0).getTitle(), title(id));
		PWAppWidgetProvider provider = (PWAppWidgetProvider) widgets.getAppWidgetProviderFor(id);
		// Previous from index 0 wraps to the last article, index 2; the two nexts then go from 2
		// to 0 and from 0 to 1.
		provider.onReceive(app, new Intent(PWApplication.ACTION_PREVIOUS_ARTICLE));
		assertEquals(news.get(2).getTitle(), title(id));
		provider.onReceive(app, new Intent(PWApplication.ACTION_NEXT_ARTICLE));
		provider.onReceive(app, new Intent(PWApplication.ACTION_NEXT_ARTICLE));
		assertEquals(news.get(1).getTitle(), title(id));

		// The title's click intent carries the cloud id of the article shown at that moment.
		Intent opened = clicked(id, R.id.articleTitle);
		assertEquals(PWArticleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(news.get(1).getCloudId(), opened.getStringExtra("articleCloudId"));
		// The header image opens the splash screen.
		assertEquals(PWSplashScreenActivity.class.getName(), clicked(id, R.id.headerImage).getComponent().getClassName());
	}

	@Test
	public void legacyWidgetsShareOneListAndTheTitleOpensTheArticleShownNow() throws Exception {
		downloadNews();
		int[] ids = widgets.createWidgets(PWAppWidgetProvider.class, R.layout.pw_widget, 2);
		startLegacyService();
		// ARTICLES is static in the service, so both widgets read this one list of three articles.
		assertEquals(3, PreHoneyCombWidgetUpdateService.ARTICLES.size());

		AppTestSupport.admin("/admin/publish?name=latestnews&version=2");
		// Version 2 of latestnews adds a fourth article; the SDK level goes back to 35 so the news
		// screen downloads it on the current-platform path.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		PWNewsActivity news = Robolectric.buildActivity(PWNewsActivity.class).setup().get();
		ListView list = ((PullToRefreshListView) news.findViewById(R.id.news_listview)).getRefreshableView();
		AppTestSupport.pull(news.findViewById(R.id.news_listview));
		AppTestSupport.waitFor(() -> list.getCount() == 4);
		// Starting the service again reloads the shared list, so the first widget shows the new
		// newest article and its title opens that article by cloud id.
		startLegacyService();
		PWArticle newest = (PWArticle) list.getItemAtPosition(0);
		assertEquals(newest.getTitle(), title(ids[0]));
		assertEquals(newest.getCloudId(), clicked(ids[0], R.id.articleTitle).getStringExtra("articleCloudId"));
	}

	@Test
	public void legacyWidgetKeepsRunningOnAnEmptyNewsTableAndAStickyRestart() throws Exception {
		File db = new File(app.getFilesDir(), "articles/latestnews/latestnews.db");
		assertTrue(db.getParentFile().mkdirs());
		// An articles database with the table's columns but no rows makes the service load zero
		// articles.
		SQLiteDatabase.openOrCreateDatabase(db, null).execSQL("CREATE TABLE article (idx, contentid, articlepath, title, pubdate,"
				+ " body, section, contenturl, imageurl, imageurl2, imageurl3, imageurlremote, imageurl2remote, imageurl3remote,"
				+ " primarytag, secondarytag, synopsis, rowsortkey)");
		widgets.createWidget(PWAppWidgetProvider.class, R.layout.pw_widget);
		startLegacyService();
		// A start with a null intent is what the platform sends on a sticky restart; the service
		// must get through it with an empty list.
		Robolectric.buildService(PreHoneyCombWidgetUpdateService.class).create().get().onStartCommand(null, 0, 2);
		assertTrue(PreHoneyCombWidgetUpdateService.ARTICLES.isEmpty());
	}

	@Test
	public void legacyWidgetShowsProgressWithoutNewsDatabase() {
		int id = widgets.createWidget(PWAppWidgetProvider.class, R.layout.pw_widget);
		// No download has run, so there is no news database; the widget shows its progress layout
		// and leaves the article layout empty.
		startLegacyService();
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.progressLayout).getVisibility());
		assertEquals(0, ((ViewGroup) widgets.getViewFor(id).findViewById(R.id.articleLayout)).getChildCount());
	}
}
