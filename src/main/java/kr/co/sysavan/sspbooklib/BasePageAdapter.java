/*
 * List adapter contract that adds recycling, a refresh step, per-position row height, lookup of an
 * attached page view and the page at the viewport centre.
 */
package kr.co.sysavan.sspbooklib;

import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

/** 슬라이드 페이지 어댑터의 기본형식 */
abstract class BasePageAdapter extends BaseAdapter implements Recyclable {
	abstract public void refresh();

	abstract public int getPageHeight(int position);

	abstract public RelativeLayout findPageView(int newPageNo);

	abstract public int getCenterPage();
}
