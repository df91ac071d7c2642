/*
 * Shows one page thumbnail in the viewer's strip, loading and releasing its ImageDecoder through
 * the static ComicViewActivity.bookViewer. A click jumps to pageIndex, and updateSelection dims
 * every page but the current one. loadThumbnail fetches the image at most once until recycle
 * releases it, and the view hides itself when no image comes back.
 */
package kr.co.sysavan.comico.viewer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.comico.R;
import kr.co.sysavan.halib.ImageDecoder;
import kr.co.sysavan.sspbooklib.BookViewerController;

class ThumbnailItemView extends RelativeLayout {
	protected ImageView thumbnailImage = null;
	protected ImageView decoImage = null;
	protected ImageView selectedDecoImage = null;
	protected ImageDecoder thumbnailDrawable = null;
	/**
	 * Stays -1 until setPageIndex; loadThumbnail and clicks use whatever value is set at that
	 * moment.
	 */
	protected int pageIndex = -1;

	public ThumbnailItemView(Context context) {
		super(context);
		
		initView();
	}

	public ThumbnailItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}

	public ThumbnailItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.thumbnailitemview, this, true);

		thumbnailImage = (ImageView) findViewById(R.id.thumbnail_item_img);
		decoImage = (ImageView) findViewById(R.id.thumb_deco);
		selectedDecoImage = (ImageView) findViewById(R.id.thumb_deco_sel);

		thumbnailImage.setBackgroundColor(Color.GRAY);
		
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				BookViewerController bookViewer = ComicViewActivity.bookViewer;
				if (bookViewer != null) {
					bookViewer.goToSection(pageIndex);
				}
			}
		});
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void updateSelection() {
		BookViewerController bookViewer = ComicViewActivity.bookViewer;

		// Page 0 is always drawn at full opacity with no selection frame, even when it is the
		// current page.
		if (pageIndex == 0) {
			thumbnailImage.setAlpha(255);
			selectedDecoImage.setVisibility(View.GONE);
		} else if (bookViewer != null && pageIndex == bookViewer.getCurrentPage()) {
			thumbnailImage.setAlpha(255);
			selectedDecoImage.setVisibility(View.VISIBLE);
		} else {
			// 127 of 255 draws unselected pages at about half opacity.
			thumbnailImage.setAlpha(127);
			selectedDecoImage.setVisibility(View.GONE);
		}
	}

	public void loadThumbnail() {
		// A live decoder is kept; one that was released elsewhere is replaced by a fresh load.
		if (thumbnailDrawable != null && !thumbnailDrawable.isReleased()) {
			return;
		}

		BookViewerController bookViewer = ComicViewActivity.bookViewer;
		if (bookViewer == null)
			return;

		thumbnailDrawable = bookViewer.loadDefaultBitmap(pageIndex);

		if (thumbnailDrawable == null) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}

		thumbnailImage.setImageDrawable(thumbnailDrawable);
	}

	public void recycle() {
		// The image view is detached before release, so it never draws a released decoder.
		thumbnailImage.setImageDrawable(null);
		if (thumbnailDrawable != null) {
			thumbnailDrawable.release();
			thumbnailDrawable = null;
		}
	}
}
