/*
 * A HorizontalScrollView that calls an optional ScrollListener from computeScroll, which the view
 * system invokes while drawing, so the listener runs during scrolls and flings and may also run
 * when the position has not changed.
 */
package kr.co.sysavan.comico.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ThumbnailScroller extends HorizontalScrollView {
	public interface ScrollListener {
		public void onScrolled();
	
	};
	
	private ScrollListener scrollListener = null;

	public ThumbnailScroller(Context context) {
		super(context);
	}

	public ThumbnailScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void computeScroll() {
		if (scrollListener != null) {
			scrollListener.onScrolled();
		}
		super.computeScroll();
	}

	public void setOnScrollListener(ScrollListener l) {
		this.scrollListener = l;
	}
}
