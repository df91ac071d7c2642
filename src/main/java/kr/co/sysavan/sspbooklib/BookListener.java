package kr.co.sysavan.sspbooklib;

/**
 * Told by BookViewerController what happens to the open book. Subclasses call super.onPageChanged.
 */
public abstract class BookListener {
	/** Book parsed; pages may be added with viewer.addPage(page, index) here (pageCount = pages so far). */
	public abstract void onAddPage(BookViewerController viewer, int pageCount);

	/** The first page is shown and the book is ready. */
	public abstract void onOpened();

	/** The view mode or fourcut mode was changed after opening. */
	public abstract void onViewReset();

	/** toggleUi or its hide timer showed (true) or hid (false) the menus. */
	public abstract void onMenuToggled(boolean visible);

	/** showUi/hideUi set the UI visible (true) or hidden (false) at once. */
	public abstract void onSliderVisibilityChanged(boolean visible);

	/** The current page changed. */
	public void onPageChanged(int pageNo) {
	}
}
