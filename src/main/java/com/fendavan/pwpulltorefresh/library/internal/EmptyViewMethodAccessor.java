package com.fendavan.pwpulltorefresh.library.internal;

import android.view.View;

/**
 * Simple interface which allows a wrapped AbsListView implementation to access
 * the internal setEmptyView method
 * 
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Calls AbsListView's setEmptyView method
	 * 
	 * @param emptyView - View to set
	 */
	public void setEmptyViewInternal(View emptyView);
	
	/**
	 * Call via a wrapped PullToRefreshBase. Allows the wrapped AbsListView to display an
	 * empty view appropriate to the current state.
	 * 
	 * @param emptyView - View to set
	 */
	public void setEmptyView(View emptyView);
	
}
