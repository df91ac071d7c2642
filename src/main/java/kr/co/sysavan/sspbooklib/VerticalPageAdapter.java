/*
 * List adapter for continuous vertical reading: one row per page scaled to the list's width,
 * followed by a 1-pixel trailing row. Rows are RelativeLayouts tagged with their position, which
 * is also the page index, and are tracked in pageViews. getView calls refresh, recycles the row's
 * previous CutView and adds the page's single view. refresh keeps child views and thumbnails only
 * within one page of the current page and prefetches the neighbours' thumbnails into pageCache;
 * recycle releases every view and thumbnail.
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

import kr.co.sysavan.sspbooklib.BookViewerController.Page;
import kr.co.sysavan.halib.ImageDecoder;
import kr.co.sysavan.sspatcher.LogUtil2;

/**
 * 세로 연속 모드 페이지 어댑터.
 */
class VerticalPageAdapter extends BasePageAdapter {
	BookViewerController book;
	final int viewTypeCount = 1;
	/**
	 * Page number refresh last acted on; a repeated page makes refresh return early.
	 */
	int lastPage = -2; // 이전 페이지
	/** 생성된 페이지 뷰 모음 */
	HashSet<RelativeLayout> pageViews = new HashSet<RelativeLayout>();
	/** prefetch 된 페이지들 (ImageDecoder 참조 유지). pageNo -> ImageDecoder */
	HashMap<Integer, ImageDecoder> pageCache = new HashMap<Integer, ImageDecoder>();

	public VerticalPageAdapter(BookViewerController book) {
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
		return book.getPageCount() + 1; // 아이템마다 하나씩... 마지막 1픽셀짜리 하나 추가
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 현재 페이지가 바뀌었으면 주변(-1, +1) 페이지만 남기고 정리한 뒤 썸네일을 미리 읽는다.
	 */
	@Override
	public void refresh() {
		// 페이지 범위를 넘어도 상관없음

		int pageNo = book.getCurrentPage();

		LogUtil2.logInfo("Vert!", "refresh pageNo = " + pageNo);

		if (lastPage != pageNo) {
			lastPage = pageNo;
		} else {
			// 변화가 없으므로 즉시 리턴
			return;
		}

		// 1. 안 보이는 페이지는 recycle 시키자
		for (RelativeLayout rl : pageViews) {
			int pos = (Integer) rl.getTag();
			// Positions equal page indices here, so the tag is compared to the page number
			// directly; the trailing row has no CutView child, and recycling a null child does
			// nothing.
			if (pageNo - 1 <= pos && pos <= pageNo + 1)
				continue;
			View view = rl.getChildAt(0);
			BookImageLoader.recycle(view);
		}

		// 2. 안 보이는 썸네일 이미지 쓰레기통 비우기
		ArrayList<Integer> removeKeys = new ArrayList<Integer>();
		// Thumbnails outside current page ±1 are released, then their keys are removed after the
		// loop to avoid changing the map while iterating it.
		for (Map.Entry<Integer, ImageDecoder> ent : pageCache.entrySet()) {
			if (pageNo - 1 <= ent.getKey() && ent.getKey() <= pageNo + 1) {

			} else {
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
				Page page = book.getPage(i);
				// Indexes with no page, such as -1, stay uncached and are looked up again on a
				// later refresh.
				if (page != null) {
					ImageDecoder id = page.createThumbnail();
					pageCache.put(i, id);
				}
			}
	}

	@Override
	public int getCenterPage() {
		int y = (book.pageView.getTop() + book.pageView.getBottom()) / 2;
		for (RelativeLayout rl : pageViews) {
			if (rl.getParent() == null)
				continue; // 화면 밖 건너뜀.
			if (rl.getTop() <= y && y < rl.getBottom()) {
				int pos = (Integer) rl.getTag();
				// Clamped to getCount() - 2 so the trailing row reports the last page; 0 when no
				// attached row spans y.
				return Math.min(getCount() - 2, pos);
			}
		}
		return 0;
	}

	/** 현재 보여지는 페이지에서 pageNo 페이지 뷰 찾기 */
	@Override
	public RelativeLayout findPageView(int newPageNo) {
		// newPageNo is an item index; it is mapped to its page number, which matches the row tags.
		if (newPageNo >= book.getItemCount())
			return null;
		int pageNo = book.getItem(newPageNo).page.pageNumber;
		for (RelativeLayout rl : pageViews) {
			if ((Integer) rl.getTag() != pageNo)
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
		if (position == getCount() - 1)
			return 1; // 마지막 아이템... 1픽셀만 보여줌

		Page item = book.getPage(position);
		if (item == null)
			return 0;
		// Width-fitted height plus the same 1 px getView adds: view width 1080 and page 1000x1500
		// give 1.08 * 1500 = 1620, returned as 1621.
		return (int) ((float) book.pageView.getWidth() / item.getWidth() * item.getHeight()) + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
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
			BookImageLoader.recycle(originView);
		}

		if (position == getCount() - 1) {
			imgContainer.getLayoutParams().height = 1;
			imgContainer.setTag(position);
		} else {
			Page page = book.getPage(position);

			Rect r = new Rect(0, 0, page.getWidth(), page.getHeight());
			// The ratio makes the image exactly the parent's width, up to truncation, and scales
			// its height to match.
			float ratio = (float) parent.getWidth() / (float) r.width();

			int imageW = (int) (r.width() * ratio);
			int imageH = (int) (r.height() * ratio);

			CutView imageView = page.createSingleView();
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(imageW, imageH);
			imageView.getView().setLayoutParams(rl);
			imgContainer.addView(imageView.getView());

			// The extra pixel keeps the row height equal to what getPageHeight reports for this
			// position.
			int h = imageH + 1;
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
