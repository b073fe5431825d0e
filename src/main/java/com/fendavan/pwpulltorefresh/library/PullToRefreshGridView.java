/*
 * Supplies a two-column grid to the pull-to-refresh wrapper and routes the grid's own setEmptyView
 * through the wrapper, so both entry points end in GridView's method.
 */
package com.fendavan.pwpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.fendavan.pwpulltorefresh.library.internal.EmptyViewMethodAccessor;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context) {
		return new InternalGridView(context);
	}

	class InternalGridView extends GridView implements EmptyViewMethodAccessor {

		public InternalGridView(Context context) {
			super(context);
			setNumColumns(2);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshGridView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			// Calls the superclass directly; calling this.setEmptyView here would loop back
			// through the wrapper without end.
			super.setEmptyView(emptyView);
		}
	}
}
