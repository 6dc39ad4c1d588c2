// Stand-in for the android-viewflow widget (no registry serves it): a small replacement written from this app's callers.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * Shows one adapter page at a time; a horizontal swipe moves to the next or previous page.
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Told each time another page is shown.
	 */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter adapter;
	private View currentView;
	private int currentPosition;
	private boolean cyclic;
	private FlowIndicator indicator;
	private ViewSwitchListener switchListener;
	private final int touchSlop;
	private float downX, downY;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			refresh();
		}

		@Override
		public void onInvalidated() {
			refresh();
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Sets the adapter and shows its first page.
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	/**
	 * Sets the adapter and shows the page at initialPosition.
	 */
	public void setAdapter(Adapter adapter, int initialPosition) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		currentView = null;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		setSelection(initialPosition);
	}

	@Override
	public View getSelectedView() {
		return currentView;
	}

	/**
	 * Shows the page at position (wrapped when cyclic, else clamped) and tells the indicator and listener.
	 */
	@Override
	public void setSelection(int position) {
		int count = adapter != null ? adapter.getCount() : 0;
		if (count == 0) {
			show(-1);
			return;
		}
		position = cyclic ? ((position % count) + count) % count : Math.max(0, Math.min(position, count - 1));
		show(position);
		if (indicator != null) {
			indicator.onSwitched(currentView, currentPosition);
		}
		if (switchListener != null) {
			switchListener.onSwitched(currentView, currentPosition);
		}
	}

	/**
	 * When set, swiping past the last page shows the first one and the other way round.
	 */
	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	/**
	 * Sets the indicator and shows it the current page.
	 */
	public void setFlowIndicator(FlowIndicator flowIndicator) {
		indicator = flowIndicator;
		indicator.setViewFlow(this);
		if (currentView != null) {
			indicator.onSwitched(currentView, currentPosition);
		}
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		switchListener = listener;
	}

	/**
	 * Puts the adapter's view for position in place of the current page (none for -1).
	 */
	private void show(int position) {
		View old = currentView;
		removeAllViewsInLayout();
		currentPosition = Math.max(position, 0);
		// One page is built at a time; the library's ViewFlow keeps neighbouring pages loaded.
		currentView = position < 0 ? null : adapter.getView(position, old, this);
		if (currentView != null) {
			currentView.setTranslationX(0);
			addViewInLayout(currentView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
		}
		requestLayout();
		invalidate();
	}

	/**
	 * Rebuilds the current page after the adapter's data changed.
	 */
	private void refresh() {
		int count = adapter != null ? adapter.getCount() : 0;
		show(count == 0 ? -1 : Math.min(currentPosition, count - 1));
		if (indicator != null && currentView != null) {
			indicator.onSwitched(currentView, currentPosition);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (currentView != null) {
			currentView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (currentView != null) {
			currentView.layout(0, 0, right - left, bottom - top);
		}
	}

	/**
	 * Takes the touch from the page once it turns into a horizontal drag.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
			float dx = Math.abs(ev.getX() - downX);
			dragging = dx > touchSlop && dx > Math.abs(ev.getY() - downY);
			if (dragging && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return dragging;
	}

	/**
	 * Moves the page with the finger; on release past a fifth of the width it shows the next or previous page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - downX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(dx) > touchSlop) {
				dragging = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			if (dragging && currentView != null) {
				currentView.setTranslationX(dx);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (currentView != null) {
				currentView.setTranslationX(0);
			}
			int count = adapter != null ? adapter.getCount() : 0;
			// Only drag distance decides here; the library's ViewFlow also turns the page on a
			// fast fling.
			if (dragging && count > 0 && ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 5f) {
				int next = currentPosition + (dx < 0 ? 1 : -1);
				if (cyclic || (next >= 0 && next < count)) {
					// The page changes at once, where the library's ViewFlow scrolls to it.
					setSelection(next);
				}
			}
			dragging = false;
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
