package com.torritro.torritro.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Tablet list that lays its items out left to right and scrolls them horizontally. Only the items
 * on screen are children; those that scroll out are handed back to the adapter as convert views.
 * A tap on an item goes to the OnItemClickListener, a drag scrolls and a fling keeps scrolling.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Adapter position of the leftmost child.
	 */
	private int firstPosition = 0;
	private boolean dataChanged = false;
	private final LinkedList<View> recycled = new LinkedList<View>();

	private final Scroller scroller;
	private int lastFlingX = 0;
	private final GestureDetector gestures;
	/**
	 * True while a drag or fling moves the list, so the children stop getting the gesture.
	 */
	private boolean scrolling = false;
	private boolean childTookDown = false;

	private RunningOutOfDataListener outOfDataListener = null;
	private int outOfDataLimit = 0;
	/**
	 * Set once the listener was called, so it is called once until the data changes.
	 */
	private boolean outOfDataAsked = false;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			outOfDataAsked = false;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if(!scrolling) {
					// A mostly vertical drag is left to the parents.
					if(e1 != null && Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) return false;
					startScrolling(e2);
				}
				moveBy(Math.round(distanceX));
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if(!scrolling) return false;
				lastFlingX = 0;
				scroller.fling(0, 0, Math.round(-velocityX), 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				postOnAnimation(flinger);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if(childTookDown || adapter == null) return false;
				for(int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if(e.getX() >= child.getLeft() && e.getX() < child.getRight() && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
						performItemClick(child, firstPosition + i, adapter.getItemId(firstPosition + i));
						return true;
					}
				}
				return false;
			}
		});
	}

	private final Runnable flinger = new Runnable() {
		@Override
		public void run() {
			if(scroller.computeScrollOffset()) {
				moveBy(scroller.getCurrX() - lastFlingX);
				lastFlingX = scroller.getCurrX();
				postOnAnimation(this);
			}
		}
	};

	/**
	 * The children see the gesture until it turns into a horizontal drag; from then on it is the
	 * list's, and the parents (a ListView row, say) must not take it away.
	 */
	private void startScrolling(MotionEvent e) {
		scrolling = true;
		if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		MotionEvent cancel = MotionEvent.obtain(e);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			scrolling = false;
			childTookDown = super.dispatchTouchEvent(ev);
		} else if(!scrolling) {
			super.dispatchTouchEvent(ev);
		}
		gestures.onTouchEvent(ev);
		return true;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if(adapter != null) adapter.unregisterDataSetObserver(observer);
		adapter = newAdapter;
		if(adapter != null) adapter.registerDataSetObserver(observer);
		removeAllViewsInLayout();
		recycled.clear();
		firstPosition = 0;
		scroller.forceFinished(true);
		dataChanged = true;
		outOfDataAsked = false;
		requestLayout();
		invalidate();
	}

	/**
	 * Items have no selected state here.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Brings the given position to the left edge.
	 */
	@Override
	public void setSelection(int position) {
		firstPosition = Math.max(0, position);
		removeAllViewsInLayout();
		dataChanged = true;
		requestLayout();
	}

	/**
	 * n is how many items may be left beyond the last one shown when onRunningOutOfData is called;
	 * null stops the calls.
	 */
	public void setRunningOutOfDataListener(RunningOutOfDataListener listener, int n) {
		outOfDataListener = listener;
		outOfDataLimit = n;
		outOfDataAsked = false;
		checkRunningOutOfData();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(adapter == null) return;

		int x = getChildCount() > 0 ? getChildAt(0).getLeft() : 0;
		if(dataChanged) {
			// The views on screen become the convert views for the same slots.
			for(int i = 0; i < getChildCount(); i++) recycled.add(getChildAt(i));
			removeAllViewsInLayout();
			if(firstPosition >= adapter.getCount()) {
				firstPosition = 0;
				x = 0;
			}
			dataChanged = false;
		} else {
			// Same items, maybe new sizes: measure and place them again side by side.
			for(int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				measureItem(child);
				placeItem(child, x);
				x += child.getMeasuredWidth();
			}
		}
		fill(x);
		keepInside();
		checkRunningOutOfData();
	}

	/**
	 * Positive dx moves the content to the left, showing later items.
	 */
	private void moveBy(int dx) {
		if(adapter == null || getChildCount() == 0 || dx == 0) return;
		for(int i = 0; i < getChildCount(); i++) getChildAt(i).offsetLeftAndRight(-dx);
		fill(0);
		keepInside();
		checkRunningOutOfData();
		invalidate();
	}

	/**
	 * Drops the children that left the view and adds the items that came into it. x is where the
	 * first item goes when there are no children.
	 */
	private void fill(int x) {
		int width = getWidth();
		while(getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
			recycled.add(getChildAt(0));
			removeViewsInLayout(0, 1);
			firstPosition++;
		}
		while(getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= width) {
			recycled.add(getChildAt(getChildCount() - 1));
			removeViewsInLayout(getChildCount() - 1, 1);
		}
		while(getChildCount() > 0 && firstPosition > 0 && getChildAt(0).getLeft() > 0) {
			firstPosition--;
			View child = addItem(firstPosition, 0);
			placeItem(child, getChildAt(1).getLeft() - child.getMeasuredWidth());
		}
		int next = firstPosition + getChildCount();
		if(getChildCount() > 0) x = getChildAt(getChildCount() - 1).getRight();
		while(x < width && next < adapter.getCount()) {
			View child = addItem(next, -1);
			placeItem(child, x);
			x += child.getMeasuredWidth();
			next++;
		}
	}

	/**
	 * The first item never starts right of the left edge, and the last never ends left of the
	 * right edge unless all items fit.
	 */
	private void keepInside() {
		for(int pass = 0; pass < 3 && getChildCount() > 0; pass++) {
			int shift = 0;
			View last = getChildAt(getChildCount() - 1);
			if(firstPosition + getChildCount() == adapter.getCount() && last.getRight() < getWidth())
				shift = getWidth() - last.getRight();
			if(firstPosition == 0 && getChildAt(0).getLeft() + shift > 0)
				shift = -getChildAt(0).getLeft();
			if(shift == 0) return;
			scroller.forceFinished(true);
			for(int i = 0; i < getChildCount(); i++) getChildAt(i).offsetLeftAndRight(shift);
			fill(0);
		}
	}

	private View addItem(int position, int index) {
		View child = adapter.getView(position, recycled.poll(), this);
		LayoutParams lp = child.getLayoutParams();
		if(lp == null) lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addViewInLayout(child, index, lp, true);
		measureItem(child);
		return child;
	}

	private void measureItem(View child) {
		LayoutParams lp = child.getLayoutParams();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
				: lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(Math.max(0, height), lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		child.measure(widthSpec, heightSpec);
	}

	private void placeItem(View child, int x) {
		child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
	}

	private void checkRunningOutOfData() {
		if(outOfDataListener == null || outOfDataAsked || dataChanged || adapter == null || getChildCount() == 0) return;
		if(adapter.getCount() - (firstPosition + getChildCount()) <= outOfDataLimit) {
			outOfDataAsked = true;
			// Called after the layout pass, not inside it.
			post(new Runnable() {
				@Override
				public void run() {
					if(outOfDataListener != null) outOfDataListener.onRunningOutOfData();
				}
			});
		}
	}

	public interface RunningOutOfDataListener {
		void onRunningOutOfData();
	}
}
