package com.fendavan;

import static org.junit.Assert.assertNotNull;

import com.fendavan.activities.PWSplashScreenActivity;
import com.fendavan.bow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Test
	public void splashShowsItsLayout() {
		PWSplashScreenActivity activity = Robolectric.buildActivity(PWSplashScreenActivity.class).create().get();
		assertNotNull(activity.findViewById(R.id.header_logo_view));
		assertNotNull(activity.findViewById(R.id.splashad));
	}
}
