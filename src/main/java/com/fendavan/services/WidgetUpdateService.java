/*
 * Hands the collection widget a new StackRemoteViewsFactory for each adapter request, passing
 * along the request intent.
 */
package com.fendavan.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetUpdateService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(getApplicationContext(), intent);
	}
}
