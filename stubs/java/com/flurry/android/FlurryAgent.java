/*
 * Stand-in for the Flurry analytics SDK, whose old Android release (with these calls) is not
 * served by any registry. It sends nothing: each call is written to the Android log under the
 * tag "FlurryAgent" when logging is enabled, so a run shows what the app reported.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";
	private static boolean logEnabled;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void setLogEvents(boolean logEvents) {
	}

	public static void onStartSession(Context context, String apiKey) {
		log("startSession " + context.getClass().getSimpleName() + " " + apiKey);
	}

	public static void onEndSession(Context context) {
		log("endSession " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		log("pageView");
	}

	public static void logEvent(String eventId) {
		log("event " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		log("event " + eventId + " " + parameters);
	}

	private static void log(String message) {
		if (logEnabled) {
			Log.i(TAG, message);
		}
	}
}
