/*
 * Stacks an inflated header above a list or grid built by the subclass and turns a downward drag
 * begun at the list's top into a refresh. A down event arms the gesture in startY, and
 * onInterceptTouchEvent takes the gesture from the list once the finger moves down past the touch
 * slop. onTouchEvent starts the refresh on release, and the refreshing flag then blocks pulls
 * until onRefreshComplete clears it.
 */
package com.fendavan.pwpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendavan.bow.R;
import com.fendavan.pwpulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Wraps a list or grid under a header. A downward pull while the list is at its top shows the
 * refreshing header and calls the listener; onRefreshComplete hides it again. The header also
 * holds the pull_to_refresh_updated_at label that the screens fill.
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int PULL_DISTANCE_DP = 60;

	private final T refreshableView;
	private final ProgressBar headerProgress;
	private final TextView headerText;
	private final int pullDistance;
	private final int touchSlop;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	/**
	 * -1 means the current gesture is not armed; every check tests startY >= 0.
	 */
	private float startY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		addView(header);
		// Called from inside this constructor, so a subclass's implementation runs before that
		// subclass's own constructor body.
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// 60 dp in pixels, truncated: at density 2.0 a release must land 120 px below the down
		// point.
		pullDistance = (int) (PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	protected abstract T createRefreshableView(Context context);

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * Works only when createRefreshableView returned an EmptyViewMethodAccessor, as both
	 * subclasses' inner views are; any other type throws ClassCastException here.
	 */
	public void setEmptyView(View emptyView) {
		((EmptyViewMethodAccessor) refreshableView).setEmptyViewInternal(emptyView);
	}

	/**
	 * Long-presses happen on the rows, so the listener goes to the wrapped list, which hands it
	 * the row's AdapterContextMenuInfo.
	 */
	@Override
	public void setOnCreateContextMenuListener(OnCreateContextMenuListener listener) {
		refreshableView.setOnCreateContextMenuListener(listener);
	}

	public void onRefreshComplete() {
		refreshing = false;
		headerProgress.setVisibility(View.GONE);
		headerText.setText(R.string.pull_to_refresh_pull_label);
	}

	private void setRefreshing() {
		refreshing = true;
		headerProgress.setVisibility(View.VISIBLE);
		headerText.setText(R.string.pull_to_refresh_refreshing_label);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private boolean isReadyForPull() {
		// An empty or hidden list counts as being at its top, so a screen showing its empty view
		// can still be pulled.
		if (refreshableView.getCount() == 0 || refreshableView.getVisibility() != View.VISIBLE) {
			return true;
		}
		View first = refreshableView.getChildAt(0);
		return refreshableView.getFirstVisiblePosition() == 0
				&& (first == null || first.getTop() >= refreshableView.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startY = isReadyForPull() ? event.getY() : -1;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Once this returns true, the list gets no more of this gesture, and the remaining
			// events, including the release, go to onTouchEvent.
			return !refreshing && startY >= 0 && event.getY() - startY > touchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = isReadyForPull() ? event.getY() : -1;
			return true;
		case MotionEvent.ACTION_UP:
			// Only the release position counts: down at y 5 and up at y 300 gives 295, which
			// starts a refresh when pullDistance is 120.
			if (!refreshing && startY >= 0 && event.getY() - startY >= pullDistance) {
				setRefreshing();
			}
			startY = -1;
			return true;
		default:
			return true;
		}
	}
}
