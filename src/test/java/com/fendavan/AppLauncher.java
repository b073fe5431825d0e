/*
 * Drives the app from its splash screen to a filled latest-news list, then prints the action bar
 * title and one article title per row.
 */
package com.fendavan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.fendavan.activities.PWNewsActivity;
import com.fendavan.activities.PWSplashScreenActivity;
import com.fendavan.bow.R;
import com.fendavan.pwpulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import server.ContentServer;

/**
 * The README's start command: starts the content server, then the app from its launcher, the
 * splash screen, until the latest-news list shows, and prints what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// Passes the working directory as the server's root.
		ContentServer.startIfNeeded(Paths.get("").toAbsolutePath());
		Robolectric.buildActivity(PWSplashScreenActivity.class).setup();
		Intent[] next = new Intent[1];
		// A one-slot array is used because the lambda can only capture effectively final locals;
		// the splash screen's started intent is caught while the looper runs.
		AppTestSupport.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// Robolectric does not launch the next activity by itself, so the news screen is built
		// from the caught intent.
		PWNewsActivity news = Robolectric.buildActivity(PWNewsActivity.class, next[0]).setup().get();
		ListView list = ((PullToRefreshListView) news.findViewById(R.id.news_listview)).getRefreshableView();
		AppTestSupport.waitFor(() -> list.getCount() > 0);
		System.out.println("== " + news.getSupportActionBar().getTitle());
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(" - " + PWNewsActivity.listAdapter.getItem(i).getTitle());
		}
	}
}
