/*
 * Vertical ListView that shows a book's cuts or pages and moves between them. setSSComicViewerView
 * must run before any navigation, because it sets book and registers this view as its own scroll
 * listener. The current cut and page come from the adapter's center page: ScaledPageAdapter
 * positions are cuts, and VerticalPageAdapter positions are pages. When the centered cut changes,
 * cutUpdater reports the page and the cut within it to the book and refreshes the adapter. Fourcut
 * mode centers cuts; page mode aligns page edges. fixPending stops touch interception after a
 * spread page is positioned.
 */
package kr.co.sysavan.sspbooklib;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import kr.co.sysavan.sspatcher.LogUtil2;

public class SSViewPagerVert extends ListView implements AbsListView.OnScrollListener {

	private static final String TAG = "SSViewPagerVert";
	/**
	 * Milliseconds for a one-screen scroll; the previous and next moves in page mode scale it by
	 * distance.
	 */
	static final int ANIM_DURATION = 400;

	// Constructor
	public SSViewPagerVert(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SSViewPagerVert(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SSViewPagerVert(Context context) {
		super(context);
		init();
	}

	// Fields
	SSComicViewerView viewer = null;
	BookViewerController book = null;
	int lastCutNo = -1;
	GestureDetector gestureDetector = null;
	Handler handler = null;
	boolean fixPending = false;
	BasePageAdapter adapter = null;

	// Init
	void init() {
		setDividerHeight(0);
		// Taps go to book.gestureListener when present; the return value comes from the default
		// listener.
		gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (book != null && book.gestureListener != null)
					book.gestureListener.onDoubleTap(e);
				return super.onDoubleTap(e);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (book != null && book.gestureListener != null)
					book.gestureListener.onSingleTapConfirmed(e);
				return super.onSingleTapConfirmed(e);
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (book != null && book.gestureListener != null)
					book.gestureListener.onSingleTapUp(e);
				return super.onSingleTapUp(e);
			}
		});
		handler = new Handler();
		// Returning false leaves every touch to onTouchEvent.
		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

	// Code
	public void setCurrentCut(int index, boolean animate, boolean postCutUpdate) {
		// Out-of-range cut indices are ignored.
		if (index < 0 || index >= book.getItemCount())
			return;

		fixPending = false;

		RelativeLayout pv = adapter.findPageView(index);
		if (pv != null) {
			LogUtil2.logInfo("kk", "setCurrentCut1 : " + pv.getTop() + " " + pv.getBottom());
			int dy;
			if (book.isFourcutMode()) {
				// Centers the cut: with top 100, bottom 700 and height 1000, dy = -100 moves the
				// page center from 400 to 500.
				dy = (pv.getTop() + pv.getBottom() - getHeight()) / 2;
			} else {
				dy = pv.getTop() - getTop();
			}
			if (dy != 0)
				smoothScrollBy(dy, animate ? ANIM_DURATION : 0);

			if (postCutUpdate)
				postCutUpdate();
		} else {
			LogUtil2.logInfo("kk", "setCurrentCut2 : ");
			boolean isSpread = book.getItem(index).page.isSpread();

			if (book.isFourcutMode()) {
				int curCutNo = getCurrentCutNo();
				pv = adapter.findPageView(curCutNo);
				int pageHeight = adapter.getPageHeight(index);
				// For a neighbouring cut, the scroll is the distance between the two centers,
				// which is half of each height; a centered 600 px cut moving to an 800 px cut
				// scrolls 700.
				if (Math.abs(curCutNo - index) == 1 && pv != null) {
					int dy = (pv.getTop() + pv.getBottom() - getHeight()) / 2;
					if (index > curCutNo) {
						dy += (pv.getHeight() + pageHeight) / 2;
					} else {
						dy -= (pv.getHeight() + pageHeight) / 2;
					}
					if (dy != 0)
						smoothScrollBy(dy, ANIM_DURATION);
				} else {
					// Farther targets jump without animation, with a top offset that centers the
					// item.
					setSelectionFromTop(index, (getHeight() - pageHeight) / 2);
					if (isSpread) {
						// Spread pages set fixPending, so the list stops intercepting touches
						// until the next navigation.
						fixPending = true;
					}
				}
			} else {
				int curPageNo = getCurrentPageNo();
				int curCutNo = getCurrentCutNo();
				// In page mode, list positions are page numbers, so the page number picks the row
				// and its height.
				int pageNo = book.getItem(index).page.pageNumber;
				pv = adapter.findPageView(curCutNo);
				int pageHeight = adapter.getPageHeight(pageNo);
				if (Math.abs(curPageNo - pageNo) == 1 && pv != null) {
					int dy;
					if (pageNo > curPageNo) {
						// Scrolling by the current page's bottom brings the next page's top to the
						// list's top; top - pageHeight does the same for the previous page.
						dy = pv.getBottom();
					} else {
						dy = pv.getTop() - pageHeight;
					}
					if (dy != 0)
						smoothScrollBy(dy, ANIM_DURATION);
				} else {
					setSelectionFromTop(pageNo, (getHeight() - pageHeight) / 2);
					if (isSpread) {
						fixPending = true;
					}
				}
			}
		}
	}

	public void scrollToPrevCut() {
		int curCutNo = getCurrentCutNo();
		fixPending = false;

		if (book.isFourcutMode()) {
			curCutNo--;
			setCurrentCut(curCutNo, true, true);
		} else {
			getCurrentPageNo();
			RelativeLayout pv = adapter.findPageView(curCutNo);
			int dy;
			// If the page top is visible, this scrolls back by the screen minus that gap;
			// otherwise it reveals the page top, or scrolls one full screen. Duration is
			// proportional: 500 px on a 1000 px screen takes 200 ms.
			if (pv.getTop() >= 0) {
				dy = -(getHeight() - pv.getTop());
			} else {
				if (-pv.getTop() <= getHeight()) {
					dy = pv.getTop();
				} else {
					dy = -getHeight();
				}
			}
			int duration = ANIM_DURATION * Math.abs(dy) / getHeight();
			smoothScrollBy(dy, duration);
		}
	}
	
	public void scrollToNextCut() {
		int curCutNo = getCurrentCutNo();
		fixPending = false;

		if (book.isFourcutMode()) {
			curCutNo++;
			setCurrentCut(curCutNo, true, true);
		} else {
			getCurrentPageNo();
			RelativeLayout pv = adapter.findPageView(curCutNo);
			int dy;
			// Mirror of scrollToPrevCut: this aligns to the page bottom when it is at most a
			// screen below the top, otherwise it scrolls one screen.
			if (pv.getBottom() <= getHeight()) {
				dy = pv.getBottom();
			} else {
				if (pv.getBottom() - getHeight() <= getHeight()) {
					dy = pv.getBottom() - getHeight();
				} else {
					dy = getHeight();
				}
			}
			int duration = ANIM_DURATION * Math.abs(dy) / getHeight();
			smoothScrollBy(dy, duration);
		}
	}

	private Runnable cutUpdater = new Runnable() {
		public void run() {
			if (book == null)
				return;

			int pageNo = getCurrentPageNo();
			int cutNo = getCurrentCutNo();

			BookViewerController.Page page = book.getPage(pageNo);
			if (page != null) {
				// Converts the global cut index to an index within the page; for example, cut 7 on
				// a page whose firstItem is 5 reports 2.
				book.onCutChanged(pageNo, cutNo - page.firstItem);
				adapter.refresh();
			}
		}
	};
	
	public void postCutUpdate() {
		// Runs the update later on the handler's thread, not inside the current call.
		handler.post(cutUpdater);
	}

	@Override
	public BasePageAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentCutNo() {
		BasePageAdapter adapter = getAdapter();
		if (adapter != null) {
			// A ScaledPageAdapter center is already a cut; a VerticalPageAdapter center is a page,
			// mapped to its first cut. Without an adapter the result is 0.
			if (adapter instanceof ScaledPageAdapter) {
				int cutNo = ((ScaledPageAdapter) adapter).getCenterPage();
				return cutNo;
			} else if (adapter instanceof VerticalPageAdapter) {
				int pageNo = ((VerticalPageAdapter) adapter).getCenterPage();
				return book.getPage(pageNo).firstItem;
			}
		}
		return 0;
	}

	public int getCurrentPageNo() {
		BasePageAdapter adapter = getAdapter();
		if (adapter != null) {
			if (adapter instanceof ScaledPageAdapter) {
				int cutNo = ((ScaledPageAdapter) adapter).getCenterPage();
				return book.getItem(cutNo).page.pageNumber;
			} else if (adapter instanceof VerticalPageAdapter) {
				int pageNo = ((VerticalPageAdapter) adapter).getCenterPage();
				return pageNo;
			}
		}
		return 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a fix is pending, the list does not take over touches for scrolling.
		if (fixPending)
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int cutNo = getCurrentCutNo();
		// This reports only when the centered cut changes and the list has visible items; it runs
		// synchronously.
		if (lastCutNo != cutNo && totalItemCount > 0 && visibleItemCount > 0) {
			lastCutNo = cutNo;
			cutUpdater.run();
		}
	}

	boolean scrolling = false;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		LogUtil2.logInfo("kkk", "onScrollStateChanged - " + scrollState + " " + scrolling);
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// Any non-idle state sets scrolling; the first idle afterwards re-centers a page that
			// holds a single spread cut.
			if (scrolling) {
				scrolling = false;
				// 스크롤 끝.
				int pageNo = getCurrentPageNo();
				final BookViewerController.Page page = book.getPage(pageNo);
				if (page != null && page.getCount() == 1 && page.isSpread()) {
					// fix position
					post(new Runnable() {
						@Override
						public void run() {
							setCurrentCutAndFix(page.firstItem);
						}
					});
				}
			}
		} else {
			scrolling = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every event reaches the gesture detector before normal list handling.
		gestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	public void setAdapter(BasePageAdapter adapter) {
		// Resetting lastCutNo lets the next onScroll report the cut again.
		lastCutNo = -1;
		BasePageAdapter oldAdapter = getAdapter();
		super.setAdapter(adapter);
		this.adapter = adapter;
		// The previous adapter goes to BookImageLoader.recycle only when it is being replaced.
		if (oldAdapter != adapter) {
			BookImageLoader.recycle(oldAdapter);
		}
	}

	public void setCurrentCutAndFix(int cutNo) {
		setCurrentCut(cutNo, true, false);
		// Set after setCurrentCut, which clears the flag.
		fixPending = true;
	}

	public void setSSComicViewerView(SSComicViewerView view) {
		viewer = view;
		// Navigation methods dereference book, so this must run first.
		book = view.bookViewerController;
		setOnScrollListener(this);
	}

}
