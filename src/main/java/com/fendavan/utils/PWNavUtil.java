/*
 * Runs a four-button navigation bar in which every button shares one click listener. On each tap
 * the listener resets all buttons to their plain icon on a transparent background, highlights the
 * tapped one and opens its screen. The highLightButton methods apply the same highlight without
 * opening anything, so a screen can mark its own button. The constructor attaches the listener at
 * once, so all four buttons must be non-null.
 */
package com.fendavan.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.fendavan.activities.PWMostViewedActivity;
import com.fendavan.activities.PWNewsActivity;
import com.fendavan.activities.PWSavedActivity;
import com.fendavan.activities.PWVideosActivity;
import com.fendavan.bow.R;

public class PWNavUtil {

	/**
	 * Kept as fields because clearNav and the highLightButton methods restyle all four buttons
	 * after construction.
	 */
	private Button latestNewsButton, mostViewedButton, savedButton, videoButton;

	private final Context context;

	private OnClickListener myListener;

	public PWNavUtil(Context context, Button latestnews_button,
			Button mostviewed_button, Button saved_button, Button video_button) {
		this.context = context;
		this.latestNewsButton = latestnews_button;
		this.mostViewedButton = mostviewed_button;
		this.savedButton = saved_button;
		this.videoButton = video_button;

		// One listener serves all four buttons and tells them apart by view id, so a new button
		// needs its own case in the switch.
		myListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clearing first ensures that only the tapped button ends up highlighted; without
				// it an earlier selection would stay lit.
				clearNav();
				v.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.nav_button));
				// The cast relies on this listener being attached only to the four Buttons.
				Button btn = (Button) v;
				Intent intent;
				switch (v.getId()) {
				case R.id.latestnews_button:
					intent = new Intent(context, PWNewsActivity.class);
					btn.setCompoundDrawablesWithIntrinsicBounds(
							null,
							context.getResources().getDrawable(
									R.drawable.newspaper_highlight), null, null);
					break;
				case R.id.mostviewed_button:
					intent = new Intent(context, PWMostViewedActivity.class);
					btn.setCompoundDrawablesWithIntrinsicBounds(
							null,
							context.getResources().getDrawable(
									R.drawable.people_highlight), null, null);
					break;
				case R.id.saved_button:
					intent = new Intent(context, PWSavedActivity.class);
					btn.setCompoundDrawablesWithIntrinsicBounds(null, context
							.getResources().getDrawable(R.drawable.saved_logo_highlight),
							null, null);
					break;
				case R.id.video_button:
					intent = new Intent(context, PWVideosActivity.class);
					btn.setCompoundDrawablesWithIntrinsicBounds(null, context
							.getResources()
							.getDrawable(R.drawable.film_highlight), null, null);
					break;
				// An unrecognised id still opens the news screen, but the tapped view keeps its
				// plain icon on the nav_button background.
				default:
					intent = new Intent(context, PWNewsActivity.class);
					break;
				}
				// NEW_TASK lets startActivity succeed when the context is not an Activity, and
				// NO_ANIMATION suppresses the transition so switching screens looks like switching
				// tabs.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivity(intent);
			}
		};

		latestNewsButton.setOnClickListener(myListener);
		mostViewedButton.setOnClickListener(myListener);
		savedButton.setOnClickListener(myListener);
		videoButton.setOnClickListener(myListener);
	}
	/**
	 * Unlike a click, this neither resets the other buttons nor starts an activity; the same holds
	 * for the other three highLightButton methods. invalidate asks for a redraw with the new
	 * drawables.
	 */
	public void highLightButtonOne(){
		latestNewsButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.nav_button));
		latestNewsButton.setCompoundDrawablesWithIntrinsicBounds(
				null,
				context.getResources().getDrawable(
						R.drawable.newspaper_highlight), null, null);
		latestNewsButton.invalidate();
	}
	public void highLightButtonTwo(){
		mostViewedButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.nav_button));
		mostViewedButton.setCompoundDrawablesWithIntrinsicBounds(
				null,
				context.getResources().getDrawable(
						R.drawable.people_highlight), null, null);
		mostViewedButton.invalidate();
	}	
	public void highLightButtonThree(){
		savedButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.nav_button));
		savedButton.setCompoundDrawablesWithIntrinsicBounds(
				null,
				context.getResources().getDrawable(
						R.drawable.saved_logo_highlight), null, null);
		savedButton.invalidate();
	}
	
	public void highLightButtonFour(){
		videoButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.nav_button));
		videoButton.setCompoundDrawablesWithIntrinsicBounds(
				null,
				context.getResources().getDrawable(
						R.drawable.film_highlight), null, null);
		videoButton.invalidate();
	}

	/**
	 * Restores each button's plain icon and transparent background, undoing any highlight from a
	 * click or a highLightButton call.
	 */
	public void clearNav() {
		latestNewsButton.setBackgroundColor(Color.TRANSPARENT);
		latestNewsButton.setCompoundDrawablesWithIntrinsicBounds(null, context
				.getResources().getDrawable(R.drawable.newspaper), null, null);

		mostViewedButton.setBackgroundColor(Color.TRANSPARENT);
		mostViewedButton.setCompoundDrawablesWithIntrinsicBounds(null, context
				.getResources().getDrawable(R.drawable.people), null, null);

		savedButton.setBackgroundColor(Color.TRANSPARENT);
		savedButton.setCompoundDrawablesWithIntrinsicBounds(null, context
				.getResources().getDrawable(R.drawable.saved_logo), null, null);

		videoButton.setBackgroundColor(Color.TRANSPARENT);
		videoButton.setCompoundDrawablesWithIntrinsicBounds(null, context
				.getResources().getDrawable(R.drawable.film), null, null);
	}
}
