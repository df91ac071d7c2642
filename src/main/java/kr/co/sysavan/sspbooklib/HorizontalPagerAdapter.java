/*
 * Adapter contract for SSViewPagerHorz whose pages are CutViews: subclasses create, destroy, look
 * up and count pages and match a view to its page object. The update and primary-item hooks do
 * nothing by default, and getItemPosition reports every view as unchanged. notifyChanged calls the
 * single observer set through setObserver, and does nothing when none is set.
 */
package kr.co.sysavan.sspbooklib;

import android.view.View;

/**
 * A version of the PagerAdapter :
 * Changed page object to CutView
 **/
abstract class HorizontalPagerAdapter {
	interface OnChangedListener {
		void onChanged();
	}
	
	private OnChangedListener observer;
	
	public static final int POSITION_UNCHANGED = -1;

	public static final int POSITION_NONE = -2;
	
	public void startUpdate(SSViewPagerHorz container) {
		
	}
	
	public abstract CutView getPageView(int position);
	
	public abstract CutView instantiateItem(SSViewPagerHorz container, int position);

	public abstract void destroyItem(SSViewPagerHorz container, int position, CutView view);
	
	public void setPrimaryItem(SSViewPagerHorz container, int position, CutView view) {
		
	}
	
	public void finishUpdate(SSViewPagerHorz container) {
		
	}
	
	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);
	
	public int getItemPosition(CutView view) {
		return POSITION_UNCHANGED;
	}
	
	public void notifyChanged() {
		if (observer != null) observer.onChanged();
	}
	
	void setObserver(OnChangedListener observer) {
		 this.observer = observer;
	}
}
