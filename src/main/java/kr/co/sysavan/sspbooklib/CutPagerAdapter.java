/*
 * Supplies an SSViewPagerHorz with one CutView per page of the BookViewerController. It creates
 * views on demand and records the live ones by position, so getPageView and getItems can reach
 * them. Destroyed views are recycled and removed from both the map and the container.
 */
package kr.co.sysavan.sspbooklib;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.sysavan.sspatcher.LogUtil2;

class CutPagerAdapter extends HorizontalPagerAdapter {

	BookViewerController book = null;
	HashMap<Integer, CutView> viewsByIndex = new HashMap<Integer, CutView>();
	int count = 0;
	
	public CutPagerAdapter(BookViewerController book) {
		this.book = book;
	}
	
	@Override
	public int getCount() {
		// The pager's item count is the book's page count, so each position is a page.
		return book.getPageCount();
	}
	
	@Override
	public int getItemPosition(CutView object) {
		// Every item changed position, so views are rebuilt on each refresh.
		return POSITION_NONE;
	}

	@Override
	public CutView getPageView(int index) {
		return viewsByIndex.get(index);
	}

	@Override
	public CutView instantiateItem(SSViewPagerHorz container, int position) {
		LogUtil2.logDebug("Ctrl", "instantiateItem sno=" + position);
		BookViewerController.Page page = book.getPage(position);
		CutView box = page.createSingleView();
		// Fourcut mode is pushed only into BookPageView instances.
		if (box instanceof BookPageView) {
			((BookPageView) box).setFourcutMode(book.fourcutMode);
		}
		viewsByIndex.put(position, box);
		// The new view is inserted at child index 0 of the container.
		container.addView(box.getView(), 0);
		return box;
	}

	@Override
	public void destroyItem(SSViewPagerHorz container, int position, CutView object) {
		LogUtil2.logDebug("Ctrl", "destroyItem scn=" + position);
		if (object instanceof Recyclable)
			((Recyclable)object).recycle();
		viewsByIndex.remove(position);
		container.removeView(object.getView());
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view.equals(obj);
	}
	
	public ArrayList<CutView> getItems() {
		// Returns a copy, so callers can iterate it while views are created or destroyed.
		return new ArrayList<CutView>(viewsByIndex.values());
	}

}
