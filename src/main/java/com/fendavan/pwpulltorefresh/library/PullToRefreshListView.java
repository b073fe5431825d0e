/*
 * Supplies a plain ListView to the pull-to-refresh wrapper; setEmptyView on the list goes through
 * the wrapper, which calls setEmptyViewInternal to reach ListView's own method.
 */
package com.fendavan.pwpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.fendavan.pwpulltorefresh.library.internal.EmptyViewMethodAccessor;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new InternalListView(context);
	}

	class InternalListView extends ListView implements EmptyViewMethodAccessor {

		public InternalListView(Context context) {
			super(context);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			// The super call ends the round trip; this.setEmptyView here would recurse without
			// end.
			super.setEmptyView(emptyView);
		}
	}
}
