/*
 * Builds the rows of the comic list grid. Each list row holds up to getColumnCount() cells, which
 * are bound by the wrapped item adapter, and a blade image that slides into place when a row view
 * is first inflated. Cell views from the row being rebound go into recycledViews and come back as
 * convertViews for the new cells. There are two columns on tablets and three otherwise.
 */
package kr.co.sysavan.comicomen;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comicomen.googlemarket.R;
import kr.co.sysavan.halib.GridRowAdapter;
import kr.co.sysavan.halib.GridHost;

public class TutorialRowAdapter extends GridRowAdapter {
	/**
	 * Intrinsic size of the blade drawable, read from the first inflated row and reused for every
	 * later row.
	 */
	Point bladeSize = null;
	public TutorialRowAdapter(Context a_context, GridHost a_gridHost, BaseAdapter a_adapter) { super(a_context, a_gridHost, a_adapter); }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView==null) {
			convertView = (RelativeLayout)View.inflate(context,  R.layout.mycomiclist_row, null);
			ImageView bladeView = (ImageView)convertView.findViewById(R.id.iv_blade);
			if (bladeSize == null) bladeSize = new Point(bladeView.getDrawable().getIntrinsicWidth(), bladeView.getDrawable().getIntrinsicHeight());
			// The blade animates only when a row view is freshly inflated, so rows that are
			// rebound from a convertView do not replay the slide.
			animateBlade(bladeView, position);
		}
		LinearLayout rowView = (LinearLayout)convertView.findViewById(R.id.ll_row);
		rowView.setGravity(gravity);
		rowView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		// Old cells are put into the pool before the row is cleared, then polled back below for
		// the new cells.
		for (int i=0; i<rowView.getChildCount(); i++) {
			recycledViews.add(rowView.getChildAt(i));
		}
		rowView.removeAllViews();
		
		int columnCount = getColumnCount();
		int startIndex = columnCount * position;
		// For example, with 7 items and 3 columns, row 2 starts at 6 and gets min(3, 7 - 6) = 1
		// cell.
		int count = Math.min(columnCount, adapter.getCount() - startIndex);
		for (int i=0; i<count; i++) {
			// poll returns null when the pool is empty, so the item adapter inflates a new cell.
			View recycled = recycledViews.poll();
			int cellIndex = startIndex + i;
			View cellView = adapter.getView(cellIndex, recycled, rowView);
			rowView.addView(cellView);
		}
		return convertView;
	}
	
	@Override public int getColumnCount() {
		return kr.co.sysavan.sspatcher.WebLog.isTablet(context) ? 2: 3;
	}
	
	private void animateBlade(ImageView bladeView, int position) {
		Point bladeSize = getBladeSize();
		// 블레이드가 멈출 가로 위치 계산
		Animation animation;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// R is the shorter screen side in pixels, so the result is the same in portrait and
		// landscape.
		int R = Math.min(dm.widthPixels, dm.heightPixels); // reference R size
		// For example, a 400 px blade on a 720 px screen gives (400 - 720) / 2 + 70 = -90, so the
		// blade stops at x = 630.
		int middleOffset = (bladeSize.x - R)/2 + 70;
		// position is the row index, so on a phone rows 0, 3 and 6 start one blade width off the
		// left edge, and other rows start one blade width right of the stop point.
		if (position % getColumnCount() == 0) {
			// first column: slide in from the left
			animation = new TranslateAnimation(-bladeSize.x, R + middleOffset, 0, 0);
		} else {
			// other columns: slide in from the right
			animation = new TranslateAnimation(bladeSize.x + R + middleOffset, R + middleOffset, 0, 0);
		}
		
		animation.setDuration(800);
		animation.setFillEnabled(true);
		// Fill-after holds the blade at its stop point once the 800 ms slide ends, instead of
		// snapping back to the layout position.
		animation.setFillAfter(true);
		bladeView.startAnimation(animation);
	}
	
	private Point getBladeSize() {
		return bladeSize;
	}
}
