/*
 * Stand-in for Omniture SiteCatalyst's AppMeasurement tracker, which no registry serves. It sends
 * nothing: track() writes the account, page name and prop10 to the Android log under the tag
 * "AppMeasurement".
 */
package com.omniture;

import android.app.Application;
import android.util.Log;

public class AppMeasurement {

	public String trackingServer;
	public String account;
	public String pageName;
	public String prop10;

	public AppMeasurement(Application application) {
	}

	public void track() {
		Log.i("AppMeasurement", "track account=" + account + " pageName=" + pageName + " prop10=" + prop10);
	}
}
