/*
 * List adapter that shows each item's rectangle of a page as a row scaled to fit the list's width
 * and its height minus padding, followed by a 1-pixel trailing row. Each row is a RelativeLayout
 * tagged with its list position and kept in pageViews until recycle. getView calls refresh first,
 * then recycles the row's previous CutView and adds a new one built by the item. refresh keeps
 * child views and thumbnails only for pages within one of the current page, and prefetches
 * thumbnails for those three pages into pageCache; recycle releases every view and thumbnail.
 */
package kr.co.sysavan.sspbooklib;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kr.co.sysavan.halib.ImageDecoder;

/** 확대형 보기 페이지 어댑터 - 고려사항: 높이는 최대 화면 높이로. */
class ScaledPageAdapter extends BasePageAdapter {
	final float MAX_ZOOM_RATIO = 3.0f; // 원본 폭 대비 최대 배율
	final float SHRINK_RATIO = 0.8f; // 최대 배율을 넘으면 0.8배로 줄인다

	BookViewerController book;
	/**
	 * Padding of 15 dp above and below each image, converted with the controller singleton's
	 * context rather than the book argument.
	 */
	final int padding;

	public ScaledPageAdapter(BookViewerController book) {
		padding = BookImageLoader.dpToPx(BookViewerController.getInstance().context, 15);
		this.book = book;
	}

	@Override
	public void recycle() {
		for (RelativeLayout rl : pageViews) {
			View view = rl.getChildAt(0);
			BookImageLoader.recycle(view);
		}
		pageViews.clear();

		for (ImageDecoder id : pageCache.values()) {
			if (id != null && !id.isReleased())
				id.release();
		}
		pageCache.clear();
	}

	@Override
	public int getCount() {
		return book.getItemCount() + 1; // 아이템마다 하나씩... 마지막 1픽셀짜리 하나 추가
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** 생성된 페이지 뷰 모음 */
	HashSet<RelativeLayout> pageViews = new HashSet<RelativeLayout>();
	/** prefetch 된 페이지들 (ImageDecoder 참조 유지). pageNo -> ImageDecoder */
	HashMap<Integer, ImageDecoder> pageCache = new HashMap<Integer, ImageDecoder>();
	/**
	 * Page number refresh last acted on; refresh returns at once while the current page still
	 * equals it.
	 */
	int lastPage = -2; // 이전 페이지

	/**
	 * 현재 페이지가 바뀌었으면 주변(-1, +1) 페이지만 남기고 정리한 뒤 썸네일을 미리 읽는다.
	 */
	@Override
	public void refresh() {
		// 페이지 범위를 넘어도 상관없음

		int pageNo = book.getCurrentPage();

		if (lastPage != pageNo) {
			lastPage = pageNo;
		} else {
			// 변화가 없으므로 즉시 리턴
			return;
		}

		// 1. 안 보이는 페이지는 recycle 시키자
		for (RelativeLayout rl : pageViews) {
			int pos = (Integer) rl.getTag();
			// The trailing 1-pixel row has position getItemCount() and is skipped, since it has no
			// item.
			if (pos < book.getItemCount()) {
				BookViewerController.PageSlot item = book.pageItems.get(pos);
				int pageNumber = item.page.pageNumber;
				// Rows are tagged by item position but kept by page number: with current page 5,
				// items on pages 4, 5 and 6 keep their views and only Recyclable children of other
				// rows are recycled, while the row stays in pageViews.
				if (pageNo - 1 <= pageNumber && pageNumber <= pageNo + 1) {
					continue;
				}
				View view = rl.getChildAt(0);
				if (view instanceof Recyclable) {
					((Recyclable) view).recycle();
				}
			}
		}

		// 2. 안 보이는 썸네일 이미지 쓰레기통 비우기
		ArrayList<Integer> removeKeys = new ArrayList<Integer>();
		for (Map.Entry<Integer, ImageDecoder> ent : pageCache.entrySet()) {
			if (pageNo - 1 <= ent.getKey() && ent.getKey() <= pageNo + 1) {

			} else {
				// Keys are collected and removed after the loop because removing while iterating
				// the entry set would throw.
				removeKeys.add(ent.getKey());
				ImageDecoder id = ent.getValue();
				if (id != null && !id.isReleased())
					id.release();
			}
		}
		for (Integer pageKey : removeKeys)
			pageCache.remove(pageKey);

		// 3. 페이지 캐시 이미지 구하기 (-1, +1) 이되 작은 버전으로
		for (int i = pageNo - 1; i <= pageNo + 1; i++)
			if (!pageCache.containsKey(i)) {
				BookViewerController.Page page = book.getPage(i);
				// Positions with no page, such as -1, are not cached, so they are looked up again
				// on a later refresh.
				if (page != null) {
					ImageDecoder id = page.createThumbnail();
					pageCache.put(i, id);
				}
			}
	}

	@Override
	public RelativeLayout findPageView(int newPageNo) {
		for (RelativeLayout rl : pageViews) {
			// Unlike the vertical adapter, newPageNo is matched directly against the list-position
			// tag, and rows not attached to a parent are skipped.
			if ((Integer) rl.getTag() != newPageNo)
				continue;
			if (rl.getParent() == null)
				continue; // 화면 밖 건너뜀.
			return rl;
		}
		return null;

	}

	/**
	 * Return the height of item(ratio of width, bounds of viewport)
	 */
	@Override
	public int getPageHeight(int position) {
		if (position == getCount() - 1) {

			return 1; // 마지막 아이템... 1픽셀만 보여줌
		} else {
			// Mirrors the sizing in getView so the list's reported height matches the row it
			// builds.
			BookViewerController.PageSlot item = book.pageItems.get(position);
			if (item == null)
				return 0;

			// Measured from book.pageView while getView uses the parent it is given; the two
			// heights agree only when they have the same size.
			float viewPortWidth = book.pageView.getWidth();
			float viewPortHeight = book.pageView.getHeight();
			float maxRealWidth = viewPortWidth * MAX_ZOOM_RATIO / item.page.getWidth();
			int va = padding * 2;
			int h;

			Rect r = item.getRect();
			float scaleX = viewPortWidth / (float) r.width();
			float scaleY = (viewPortHeight - va) / (float) r.height();
			float scale = Math.min(scaleX, scaleY);
			// Example: viewport 1080x1920, padding 30 px so va 60, rect 500x800: scaleX 2.16,
			// scaleY 1860/800 = 2.325, scale 2.16. With page width 1000 the limit is 3.24, so h =
			// 1728 and 1788 is returned; with page width 2000 the limit is 1.62, scale becomes
			// 1.728, h = 1382 and 1442 is returned.
			if (scale > maxRealWidth) {
				scale *= SHRINK_RATIO;
			}
			h = (int) (r.height() * scale);

			return h + va; // top + bottom
		}
	}

	@Override
	public int getCenterPage() {
		// The midpoint of the list's height, in the same coordinates as the rows' top and bottom.
		int y = book.pageView.getHeight() / 2;
		for (RelativeLayout rl : pageViews) {
			if (rl.getParent() == null)
				continue; // 화면 밖 건너뜀.
			if (rl.getTop() <= y && y < rl.getBottom()) {
				int pos = (Integer) rl.getTag();
				// Clamped to getCount() - 2 so the trailing row reports the last item; 0 is
				// returned when no attached row spans the midpoint.
				return Math.min(getCount() - 2, pos);
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Running refresh on every row request keeps the views and thumbnails near the current
		// page in step as the list scrolls.
		refresh();

		RelativeLayout contentWithDim = (RelativeLayout) convertView;

		if (contentWithDim == null) {
			contentWithDim = new RelativeLayout(book.context);
			contentWithDim.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
			contentWithDim.setGravity(Gravity.CENTER);
			pageViews.add(contentWithDim);
		}
		RelativeLayout imgContainer = null;

		// 기존 이미지 회수
		imgContainer = contentWithDim;
		CutView originView = (CutView) imgContainer.getChildAt(0);
		if (originView != null) {
			imgContainer.removeViewAt(0);
			// The old image is recycled before the new one is built, so a reused row never holds
			// two decoded pages.
			BookImageLoader.recycle(originView);
		}

		if (position == getCount() - 1) {
			imgContainer.getLayoutParams().height = 1;
			imgContainer.setTag(position);
		} else {
			BookViewerController.PageSlot item = book.pageItems.get(position);

			Rect r = item.getRect();

			float viewPortWidth = parent.getWidth();
			float viewPortHeight = parent.getHeight();
			float maxRealWidth = viewPortWidth * MAX_ZOOM_RATIO / (float) item.page.getWidth();
			int imageW, imageH;

			int va = padding * 2;

			float scaleX = viewPortWidth / (float) r.width();
			float scaleY = (viewPortHeight - va) / (float) r.height();
			float scale = Math.min(scaleX, scaleY);

			if (scale > maxRealWidth) {
				scale *= SHRINK_RATIO;
			}
			imageW = (int) (r.width() * scale);
			imageH = (int) (r.height() * scale);

			CutView imageView = item.createView();
			// Gravity CENTER centres the image in the row, leaving the padding above and below it.
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(imageW, imageH);
			imageView.getView().setLayoutParams(rl);
			imgContainer.addView(imageView.getView());

			int h = imageH + va;
			imgContainer.getLayoutParams().height = h;
			imgContainer.setTag(position);
		}

		return contentWithDim;
	}

	/**
	 * 아이템은 선택할 수 없다.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
