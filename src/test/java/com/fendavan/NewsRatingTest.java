/*
 * Drives the news screen's rating prompt through Robolectric. Each test seeds the launch counters
 * in shared preferences, starts the news activity and waits for its download to list three
 * articles. It then clicks through the dialogs that follow and checks what the clicks wrote back
 * to preferences. The launch count decides whether any prompt appears, and the buttons chosen
 * decide whether the prompt is postponed or hidden.
 */
package com.fendavan;

import static com.fendavan.AppTestSupport.prefs;
import static com.fendavan.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.fendavan.activities.PWNewsActivity;
import com.fendavan.bow.R;
import com.fendavan.pwpulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** The rating prompt that follows a successful news download (days-until-rate 5, launches-until-rate 5). */
@RunWith(RobolectricTestRunner.class)
public class NewsRatingTest {

	/**
	 * Preferences of the fresh app built in setUp; launched writes into them before the activity
	 * starts, and the assertions read the dialogs' answers back from them.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		prefs = prefs(AppTestSupport.freshApp());
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.finishTest();
	}

	/** A first launch on 1 January, with remindLater set so that exactly days-until-rate days count as passed today. */
	private void launched(int launches) {
		Calendar firstDay = Calendar.getInstance();
		// The zero-based day of the year equals the whole days since 1 January, e.g. 39 on the
		// fortieth day.
		int daysSinceFirst = firstDay.get(Calendar.DAY_OF_YEAR) - 1;
		firstDay.set(Calendar.DAY_OF_YEAR, 1);
		// On the fortieth day remindLater becomes 39 - 5 = 34; in the first days of January the
		// value goes negative, e.g. -3 on the third day.
		prefs.edit().putInt("numberOfLaunches", launches).putLong("firstLaunchDate", firstDay.getTimeInMillis())
				.putInt("remindLater", daysSinceFirst - 5).commit();
	}

	/** Starts the news screen and waits until its download has listed the articles. */
	private AlertDialog promptAfterDownload() throws Exception {
		PWNewsActivity activity = Robolectric.buildActivity(PWNewsActivity.class).setup().get();
		PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.news_listview);
		// Three listed rows mark the finished download, so any prompt it triggered has been built
		// by the time the latest dialog is read.
		waitFor(() -> list.getRefreshableView().getCount() == 3);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void yesThenRemindLaterPostponesThePromptByThreeDays() throws Exception {
		launched(6);
		// Read before the activity runs, so the neutral button's effect can be checked as an
		// increase of exactly three.
		int remindLater = prefs.getInt("remindLater", 0);
		AlertDialog prompt = promptAfterDownload();
		assertEquals("Do you enjoy using this app?", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The follow-up dialog is built after the click, so the wait lasts until the latest dialog
		// is no longer the first prompt.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Great, Rate this app and let us know!", shadowOf(rate).getMessage().toString());
		rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> prefs.getInt("remindLater", 0) == remindLater + 3);
		assertEquals(false, prefs.getBoolean("hideFeedBackDialog", false));
	}

	@Test
	public void noThenNoThanksHidesThePromptForGood() throws Exception {
		launched(6);
		AlertDialog prompt = promptAfterDownload();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
		AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("We're sorry to hear that, tell us how we can improve.", shadowOf(sorry).getMessage().toString());
		sorry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> prefs.getBoolean("hideFeedBackDialog", false));
	}

	@Test
	public void noPromptUntilLaunchesExceedTheLimit() throws Exception {
		// Five launches is at the limit, not above it, so no dialog is built and the latest dialog
		// is null.
		launched(5);
		assertNull(promptAfterDownload());
	}
}
