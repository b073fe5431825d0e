/*
 * Exercises entry points outside the news list: the financial web view screen, the event screen
 * with a web view fragment, the bottom navigation helper and the XML property list reader. Each
 * test starts from a fresh application built in setUp and released in tearDown, and background
 * work is awaited through waitFor. The navigation test creates its buttons in code instead of
 * inflating a layout, and the plist test parses an in-memory document, so neither depends on a
 * screen.
 */
package com.fendavan;

import static com.fendavan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.fendavan.activities.PWMostViewedActivity;
import com.fendavan.activities.PWWebViewActivity;
import com.fendavan.activities.events.PWEventMainActivity;
import com.fendavan.bow.R;
import com.fendavan.fragments.PWWebViewFragment;
import com.fendavan.utils.PWNavUtil;
import com.fendavan.utils.XmlPropertyListConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OtherEntryPointsTest {

	private PWApplication app;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.freshApp();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.finishTest();
	}

	@Test
	public void financialContentShowsTheWatchlistWithoutQuoteBoxAndLinks() throws Exception {
		// Points the watchlist request at a local test page, so the row and markup assertions
		// below depend on that page's contents.
		AppTestSupport.routeWatchlistToTestPage();
		PWWebViewActivity activity = Robolectric.buildActivity(PWWebViewActivity.class).setup().get();
		WebView page = (WebView) activity.findViewById(R.id.tab_webview);
		// The page is handed to the view after a fetch, so the test polls until the shadow has
		// recorded a loadDataWithBaseURL call.
		waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(page).getLastLoadDataWithBaseURL();
		assertTrue(shown.baseUrl.startsWith("https://studio-5.financialcontent.com/"));
		assertTrue(shown.data.startsWith("<!DOCTYPE html><html><head><script>/* Stand-in for the financial content watchlist"));
		assertTrue(shown.data.contains("<td>ACME</td>") && shown.data.contains("<td>BOLT</td>"));
		assertTrue(shown.data.endsWith("document.write('</table>');</script></head><body></body></html>"));
		// The ticker rows must survive while every getquote, symbol and anchor fragment is absent
		// from the HTML given to the view.
		assertFalse(shown.data.contains("getquote") || shown.data.contains("symbol") || shown.data.contains("<a "));
		assertTrue(page.getSettings().getJavaScriptEnabled());
		WebView ad = (WebView) activity.findViewById(R.id.webviewtabadwebview);
		// Polled rather than asserted at once because the ad's visibility changes after the
		// activity has been set up.
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
	}

	@Test
	public void eventScreenStartsAndWebViewFragmentInflatesItsLayout() {
		PWEventMainActivity activity = Robolectric.buildActivity(PWEventMainActivity.class).setup().get();
		Fragment fragment = new PWWebViewFragment();
		// commitNow runs the transaction synchronously, so the fragment's view exists when the
		// next line reads it.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		assertTrue(fragment.getView() instanceof WebView);
		assertFalse(activity.isFinishing());
	}

	/**
	 * Gives a bare button the id of a real nav button, which is all the navigation helper is
	 * handed here.
	 */
	private Button button(int id) {
		Button button = new Button(app);
		button.setId(id);
		return button;
	}

	private static int resourceOf(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static int topIconOf(Button button) {
		// getCompoundDrawables returns left, top, right, bottom, so index 1 is the top icon.
		return resourceOf(button.getCompoundDrawables()[1]);
	}

	@Test
	public void navBarHighlightsTheClickedButtonAndStartsItsScreen() {
		Button news = button(R.id.latestnews_button);
		Button viewed = button(R.id.mostviewed_button);
		Button saved = button(R.id.saved_button);
		Button videos = button(R.id.video_button);
		PWNavUtil nav = new PWNavUtil(app, news, viewed, saved, videos);
		// Starting with the first button highlighted, the click must move the highlight and give
		// the first button back its plain icon and a transparent background.
		nav.highLightButtonOne();
		viewed.performClick();
		assertEquals(R.drawable.nav_button, resourceOf(viewed.getBackground()));
		assertEquals(R.drawable.people_highlight, topIconOf(viewed));
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) news.getBackground()).getColor());
		assertEquals(R.drawable.newspaper, topIconOf(news));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(PWMostViewedActivity.class.getName(), started.getComponent().getClassName());
		// Compared for equality, so the intent must carry exactly these two flags and no others.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION, started.getFlags());

		// Highlighting by a direct call restyles the fourth button but starts no activity, which
		// the null next intent confirms.
		nav.highLightButtonFour();
		assertEquals(R.drawable.nav_button, resourceOf(videos.getBackground()));
		assertEquals(R.drawable.film_highlight, topIconOf(videos));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void plistReaderAnswersDottedKeys() {
		// Nested dicts, an array of dicts, an array holding an array, an integer and a date give
		// the dotted-key reader each kind of value to walk through.
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
				+ "<key>LatestNews</key><dict><key>pw-remote-file-path</key><string>~/latest.zip</string>"
				+ "<key>Retries</key><integer>3</integer></dict>"
				+ "<key>Feeds</key><array><dict><key>Url</key><string>http://a</string></dict>"
				+ "<dict><key>Url</key><string>http://b</string></dict></array>"
				+ "<key>Grid</key><dict><key>Rows</key><array><array><string>a1</string></array><string>r2</string></array>"
				+ "<key>Published</key><date>2011-05-12T10:00:00Z</date></dict>"
				+ "<key>Version</key><string>7</string></dict></plist>";
		XmlPropertyListConfiguration config = new XmlPropertyListConfiguration(
				new ByteArrayInputStream(plist.getBytes(StandardCharsets.UTF_8)));
		// The overload taking a context expands the leading ~ to the app's files directory, so
		// ~/latest.zip becomes that path plus /latest.zip.
		assertEquals(app.getFilesDir().getAbsolutePath() + "/latest.zip", config.getConfiguration("LatestNews.pw-remote-file-path", app));
		assertEquals(Integer.valueOf(3), config.getConfigurationInteger("LatestNews.Retries"));
		// A numeric key segment indexes an array: Feeds.1.Url is the Url of the second dict.
		assertEquals("http://b", config.getConfiguration("Feeds.1.Url"));
		assertEquals("7", config.getConfiguration("Version"));
		ArrayList<HashMap<String, Object>> rows = config.getConfigurationArray("Grid.Rows");
		// Despite the declared element type, arrays come back as plain lists, an inner array as a
		// nested list.
		assertEquals(Arrays.asList(Arrays.asList("a1"), "r2"), rows);
		assertEquals("http://a", config.getConfigurationHashMap("Feeds.0").get("Url"));
		assertEquals(new Date(1305194400000L), ((Map<?, ?>) config.getConfigurationHashMap("Grid")).get("Published"));
		// A missing key under an existing dict yields the supplied default.
		assertEquals("none", config.getConfigurationWithDefault("LatestNews.Missing", "none"));
	}
}
