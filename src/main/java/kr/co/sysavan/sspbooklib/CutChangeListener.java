/*
 * Callback receiving a page number and a cut position inside that page.
 */
package kr.co.sysavan.sspbooklib;

public interface CutChangeListener {
	void onCutChanged(int pageNo, int cutInPageNo);
}
