/*
 * Contract for releasing resources; CutPagerAdapter calls recycle when it destroys a view.
 */
package kr.co.sysavan.sspbooklib;

public interface Recyclable {
	public void recycle();
}
