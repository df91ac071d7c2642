/*
 * The page position lives in the scroll offset. At rest scrollX equals pageX(currentPage); during
 * a fake drag it is shifted by fakeDragOffset, and settle brings it back with a Scroller that
 * computeScroll advances each frame. populate limits the items map to the current page and its
 * neighbours through the adapter's update calls, and onLayout places each view at its pageX. Page
 * changes reach the listener through the posted cutUpdater.
 */
package kr.co.sysavan.sspbooklib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Horizontal pager showing one page view per adapter position, side by side, the current one
 * and its two neighbours alive. It does not take touches itself: the page views move it through
 * the fake drag calls when their image is panned past its edge. The controller is told when the
 * current page changes.
 */
public class SSViewPagerHorz extends ViewGroup {

	static final int MAX_SETTLE_DURATION = 600;

	public SSViewPagerHorz(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SSViewPagerHorz(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SSViewPagerHorz(Context context) {
		super(context);
		init();
	}

	HorizontalPagerAdapter adapter = null;
	CutChangeListener listener = null;
	/** Live page views by adapter position. */
	HashMap<Integer, CutView> items = new HashMap<Integer, CutView>();
	/**
	 * Kept within 0..count-1, or 0 when empty, by setCurrentPage, finishFakeDrag and the
	 * observer's clamp.
	 */
	int currentPage = 0;
	/** true: page n+1 lies right of page n; false (right-to-left reading): left of it. */
	boolean leftToRight = true;
	Scroller scroller;
	/**
	 * Set true only by startFakeDrag, which returns early without an adapter, and cleared by
	 * setAdapter, so the drag methods use adapter without a null check.
	 */
	boolean fakeDragging = false;
	/** Pixels the pages are dragged from their rest position; positive moves them right. */
	int fakeDragOffset = 0;
	int flingDistance;
	int minFlingVelocity;

	void init() {
		scroller = new Scroller(getContext());
		// 25 dp in pixels, 75 at density 3; a release must pass this distance to count as a fling.
		flingDistance = (int) (25 * getResources().getDisplayMetrics().density);
		minFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
	}

	private Runnable cutUpdater = new Runnable() {
		public void run() {
			if (listener != null && adapter != null) {
				// Reports currentPage as it is when the Runnable runs, not when it was posted,
				// with 0 as the second argument.
				listener.onCutChanged(currentPage, 0);
			}
		}
	};

	HorizontalPagerAdapter.OnChangedListener observer = new HorizontalPagerAdapter.OnChangedListener() {
		@Override
		public void onChanged() {
			// views whose position is gone are built again
			adapter.startUpdate(SSViewPagerHorz.this);
			for (Map.Entry<Integer, CutView> e : new ArrayList<Map.Entry<Integer, CutView>>(items.entrySet())) {
				if (adapter.getItemPosition(e.getValue()) == HorizontalPagerAdapter.POSITION_NONE) {
					items.remove(e.getKey());
					adapter.destroyItem(SSViewPagerHorz.this, e.getKey(), e.getValue());
				}
			}
			adapter.finishUpdate(SSViewPagerHorz.this);
			// Clamps after the adapter shrinks; with an empty adapter count-1 is -1 and the result
			// is 0.
			currentPage = Math.max(0, Math.min(currentPage, adapter.getCount() - 1));
			populate();
		}
	};

	/** x of a page's left edge */
	int pageX(int position) {
		// Example: width 1080 and page 2 give 2160 left to right, or -2160 right to left, where
		// later pages lie at negative x.
		return (leftToRight ? position : -position) * getWidth();
	}

	/** Keeps views for the current page and its neighbours only. */
	void populate() {
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		adapter.startUpdate(this);
		for (Map.Entry<Integer, CutView> e : new ArrayList<Map.Entry<Integer, CutView>>(items.entrySet())) {
			int pos = e.getKey();
			// Also drops positions at or past count after a shrink; at page 5 only 4, 5 and 6
			// survive.
			if (pos < currentPage - 1 || pos > currentPage + 1 || pos >= count) {
				items.remove(pos);
				adapter.destroyItem(this, pos, e.getValue());
			}
		}
		// At page 0 only pages 0 and 1 are built; with count 0 the loop never runs and
		// setPrimaryItem receives null.
		for (int pos = Math.max(0, currentPage - 1); pos <= Math.min(count - 1, currentPage + 1); pos++) {
			if (!items.containsKey(pos)) {
				items.put(pos, adapter.instantiateItem(this, pos));
			}
		}
		adapter.setPrimaryItem(this, currentPage, items.get(currentPage));
		adapter.finishUpdate(this);
		requestLayout();
	}

	public void setAdapter(HorizontalPagerAdapter newAdapter) {
		if (adapter != null) {
			adapter.setObserver(null);
			adapter.startUpdate(this);
			for (Map.Entry<Integer, CutView> e : items.entrySet()) {
				adapter.destroyItem(this, e.getKey(), e.getValue());
			}
			adapter.finishUpdate(this);
			items.clear();
		}
		adapter = newAdapter;
		currentPage = 0;
		fakeDragging = false;
		fakeDragOffset = 0;
		scroller.abortAnimation();
		// Any slide or drag is dropped and the scroll reset, so the new adapter starts at page 0.
		scrollTo(0, 0);
		if (adapter != null) {
			adapter.setObserver(observer);
			populate();
		}
	}

	public HorizontalPagerAdapter getAdapter() {
		return adapter;
	}

	public void setOnPageChangeListener(CutChangeListener listener) {
		this.listener = listener;
	}

	public void setReadDirection(boolean leftToRight) {
		this.leftToRight = leftToRight;
		requestLayout();
	}

	public int getCurrentPageNo() {
		return currentPage;
	}

	public CutView getCurrentView() {
		return items.get(currentPage);
	}

	/**
	 * Like SSViewPagerVert.setCurrentCut: animate slides to the page, postCutUpdate tells the
	 * listener afterwards.
	 */
	public void setCurrentPage(int page, boolean animate, boolean postCutUpdate) {
		if (adapter == null || page < 0 || page >= adapter.getCount()) {
			return;
		}
		fakeDragging = false;
		fakeDragOffset = 0;
		currentPage = page;
		populate();
		settle(animate ? BookViewerController.SLIDE_DURATION : 0);
		if (postCutUpdate) {
			post(cutUpdater);
		}
	}

	void settle(int duration) {
		// dx is the distance still to travel; with zero duration or nothing left, the pages jump
		// straight to rest.
		int dx = pageX(currentPage) - getScrollX();
		scroller.abortAnimation();
		if (duration > 0 && dx != 0) {
			scroller.startScroll(getScrollX(), 0, dx, 0, duration);
		} else {
			scrollTo(pageX(currentPage), 0);
		}
		invalidatePages();
	}

	public void startFakeDrag() {
		if (adapter == null) {
			return;
		}
		// a running slide stops where it is and the drag goes on from there
		scroller.abortAnimation();
		fakeDragging = true;
		// Chosen so that scrollX equals pageX(currentPage) minus fakeDragOffset, the relation the
		// other drag methods keep.
		fakeDragOffset = pageX(currentPage) - getScrollX();
	}

	public boolean isFakeDragActive() {
		return fakeDragging;
	}

	public int getFakeDragOffset() {
		return fakeDragOffset;
	}

	/** Moves the pages by px, no farther than a neighbour page or the first and last page. */
	public void fakeDragByPixels(int px) {
		if (!fakeDragging) {
			return;
		}
		int w = getWidth();
		// The offset is limited to one page width, then x to the span between first and last page;
		// min and max handle right-to-left, where the last page has the smaller x. Example: width
		// 1000, left to right, page 0, px +300: x would be -300, is clamped to 0, and the offset
		// stays 0.
		int offset = Math.max(-w, Math.min(w, fakeDragOffset + px));
		int x = pageX(currentPage) - offset;
		int first = pageX(0), last = pageX(adapter.getCount() - 1);
		x = Math.max(Math.min(first, last), Math.min(Math.max(first, last), x));
		// Recomputed from the clamped x, so the offset shows where the pages really are.
		fakeDragOffset = pageX(currentPage) - x;
		scrollTo(x, 0);
		invalidatePages();
	}

	/**
	 * Ends the drag as ViewPager does with a release velocity (px/s): past the fling distance and
	 * faster than a fling it turns to the page pulled towards, else to the nearest page. The
	 * velocity also sets the slide's duration, so a large one settles at once.
	 */
	public void finishFakeDrag(int velocity) {
		if (!fakeDragging) {
			return;
		}
		fakeDragging = false;
		int offset = fakeDragOffset;
		fakeDragOffset = 0;
		int page = currentPage;
		// Example, width 1000 and flingDistance 75: offset -100 released faster than a fling turns
		// the page; offset -600 turns it at any speed, since 1200 exceeds 1000. velocity is
		// compared with its sign, so a negative value never counts as a fling.
		if ((Math.abs(offset) > flingDistance && velocity > minFlingVelocity) || Math.abs(offset) * 2 > getWidth()) {
			// A negative offset means the pages moved left, which reveals the next page when
			// reading left to right and the previous page otherwise.
			boolean toNext = (offset < 0) == leftToRight;
			page = Math.max(0, Math.min(adapter.getCount() - 1, toNext ? page + 1 : page - 1));
		}
		boolean changed = page != currentPage;
		currentPage = page;
		if (changed) {
			populate();
		}
		int distance = Math.abs(pageX(currentPage) - getScrollX());
		// Example: 500 px to go at 10000 px/s gives 200 ms; at 2000 px/s it gives 1000, capped at
		// 600; a velocity below 1 counts as 1.
		settle(Math.min(MAX_SETTLE_DURATION, 4000 * distance / Math.max(1, velocity)));
		if (changed) {
			post(cutUpdater);
		}
	}

	/** True while the pages move: dragged off their rest position or sliding. */
	public boolean isInTransition() {
		return !scroller.isFinished() || fakeDragOffset != 0;
	}

	void invalidatePages() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (!scroller.isFinished()) {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
			}
			if (scroller.isFinished()) {
				// the last step redraws the pages out of transition
				invalidatePages();
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with 0 takes the spec's size for EXACTLY and AT_MOST, and 0 for
		// UNSPECIFIED.
		int w = getDefaultSize(0, widthMeasureSpec);
		int h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (Map.Entry<Integer, CutView> e : items.entrySet()) {
			int x = pageX(e.getKey());
			e.getValue().getView().layout(x, 0, x + r - l, b - t);
		}
		if (scroller.isFinished()) {
			// Skipped during a slide, when computeScroll drives the scroll; otherwise a size
			// change such as rotation moves the pages back to rest, drag offset included.
			scrollTo(pageX(currentPage) - fakeDragOffset, 0);
		}
	}
}
