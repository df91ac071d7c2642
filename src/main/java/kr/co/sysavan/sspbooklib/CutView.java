/*
 * Contract for a pageable view: it exposes its Android View, accepts content, crop and zoom
 * rectangles, animates focus and zoom, and toggles fourcut mode.
 */
package kr.co.sysavan.sspbooklib;

import android.graphics.RectF;
import android.view.View;

public interface CutView extends Recyclable {
	public View getView();
	public void reset();
	public void setRects(RectF contentsRect, RectF crop, RectF zoomedRect, int reason);
	public void setFocusRect(RectF focus, int duration);
	public void zoomTo(int page, int cutIndex, float scale, final Runnable onZoomComplete);
	public RectF getContentsRect();
	public RectF getFocusRect();
	public void setFourcutMode(boolean v);
}
