/*
 * Acts as the one shared controller for a paged comic viewer. open reads book.xml from a package
 * on a background task and turns each chapter into an ImagePage. It then gives every region of
 * every page a PageSlot in the flat pageItems list and hands navigation to SSComicViewerView. In
 * Horizontal fourcut mode the controller itself steps through screen-sized slices of each cut,
 * fading between pages and panning within one. It also runs the auto-flip and UI-hide timers on a
 * Handler and keeps a window of decoded pages around the current page. init must run before open,
 * reset or destroy, because those use the Handler and the BitmapPool it creates.
 */
package kr.co.sysavan.sspbooklib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.sysavan.android_npk.NPK;
import kr.co.sysavan.android_npk.NpkInputStream;
import kr.co.sysavan.halib.BitmapPool;
import kr.co.sysavan.halib.ImageDecoder;
import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.LogUtil2;

/**
 * The view reports each cut the user lands on through onCutChanged, which keeps currentPage and
 * currentItem in step with the screen.
 */
public class BookViewerController implements CutChangeListener {
	/**
	 * UI_HIDE_DELAY is in milliseconds, as given to Handler.postDelayed. The others are durations
	 * passed to CutView animations, replaced by 0 when animated is false.
	 */
	static public int SLIDE_DURATION = 400;
	static public int FADE_DURATION = 200;
	static public int MOVE_DURATION = 600;
	static public int SNAP_DURATION = 400;
	static public int UI_HIDE_DELAY = 2200;
	
	public final static String TAG = "BookViewerCtrl";
	
	public static enum ViewMode {
		None,
		Horizontal,
		Vertical
	};
	
	public static enum PageSide {
		Right,
		Left
	}
	
	/**
	 * One cut: region subIndex of page, stored once both in page.items and in the controller's
	 * pageItems.
	 */
	public static class PageSlot {
		public Page page;
		public int subIndex = 0;
		
		public PageSlot(Page page, int subIndex) {
			this.page = page;
			this.subIndex = subIndex;
		}
		
		public Rect getRect() {
			return page.getRect(subIndex);
		}
		
		public CutView createView() {
			return page.createView(subIndex);
		}
	}
	
	/**
	 * firstItem is the index of the page's first slot in pageItems and lastItem is one past its
	 * last. With pages of 3 and 2 regions, page 0 gets 0..3 and page 1 gets 3..5.
	 */
	public static abstract class Page {
		public ArrayList<PageSlot> items = new ArrayList<BookViewerController.PageSlot>();
		public boolean hasImage = false;
		public short pageNumber = -1;
		public int firstItem = -1;
		public int lastItem = -1;

		abstract public int getCount();
		abstract public Rect getRect(int subIndex);
		abstract public ImageDecoder createBitmap();
		abstract public CutView createView(int subIndex);
		abstract public ImageDecoder createThumbnail();
		abstract public CutView createSingleView();
		abstract public short getWidth();
		abstract public short getHeight();
		abstract public boolean isReady();
		public boolean isSpread() {
			return false;
		}
	}
	
	/**
	 * Single-cut page drawn from an app resource. A separate resource and link list exist for each
	 * orientation, and a resource id of 0 means none for that orientation.
	 */
	public static class OrientedPage extends Page {
		public OrientedPage(int portraitResId, ArrayList<BookPageView.LinkArea> portraitRegions, int landscapeResId, ArrayList<BookPageView.LinkArea> landscapeRegions) {
			this.portraitResId = portraitResId;
			this.portraitRegions = portraitRegions;
			this.landscapeResId = landscapeResId;
			this.landscapeRegions = landscapeRegions;
		}
		
		int portraitResId = 0;
		ArrayList<BookPageView.LinkArea> portraitRegions = null;
		int landscapeResId = 0;
		ArrayList<BookPageView.LinkArea> landscapeRegions = null;
		
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Rect getRect(int subIndex) {
			// The cut is the whole image, so the rect comes from the size of a freshly decoded
			// resource.
			return new Rect(0, 0, getWidth(), getHeight());
		}

		@Override
		public ImageDecoder createBitmap() {
			return null;
		}

		@Override
		public CutView createView(int subIndex) {
			PageSlot item = items.get(subIndex);
			BookPageView view = new BookPageView(
					BookViewerController.getInstance().context, 
					false, 
					pageNumber, 
					firstItem + subIndex, 
					true);
			
			// Null when the current orientation has no resource, leaving only the gray background.
			ImageDecoder bitmap = createThumbnail();
			if (bitmap != null) {
				bitmap.setCropRect(item.getRect());
				view.setImageDrawable(new BookPageDrawable(bitmap));
			}
			view.setBackgroundColor(Color.GRAY);
			view.setExternalGestureListener(BookViewerController.getInstance().gestureListener);
			view.setLinkItems(getRegions());
			return view;
		}

		@Override
		public ImageDecoder createThumbnail() {
			ImageDecoder bitmap = null;
			Context context = BookViewerController.getInstance().context;
			// The orientation is read at call time, so views created after a rotation pick the
			// other resource.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (landscapeResId != 0) {
					bitmap = ImageDecoder.createFromResource(
							BookViewerController.getInstance().getResourceManager(), 
							context.getResources(), 
							landscapeResId, false, true);
				}
			} else {
				if (portraitResId != 0) {
					bitmap = ImageDecoder.createFromResource(
							BookViewerController.getInstance().getResourceManager(), 
							context.getResources(), 
							portraitResId, false, true);
				}
			}
			return bitmap;
		}

		@Override
		public CutView createSingleView() {
			BookPageView view = new BookPageView(BookViewerController.getInstance().context, true, pageNumber, firstItem, false);
			ImageDecoder bitmap = createThumbnail();
			if (bitmap != null) {
				view.setImageDrawable(new BookPageDrawable(bitmap));
			}
			view.setExternalGestureListener(BookViewerController.getInstance().gestureListener);
			view.setLinkItems(getRegions());
			return view;
		}

		@Override
		public short getWidth() {
			// This decodes a new resource on each call and needs a resource for the current
			// orientation, since the decoder is dereferenced directly.
			return (short)createThumbnail().getImageWidth();
		}

		@Override
		public short getHeight() {
			return (short)createThumbnail().getImageHeight();
		}

		@Override
		public boolean isReady() {
			return true;
		}

		/**
		 * Never returns null: a missing list for the current orientation becomes an empty one.
		 */
		public ArrayList<BookPageView.LinkArea> getRegions() {
			Context context = BookViewerController.getInstance().context;
			ArrayList<BookPageView.LinkArea> rects = null;
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				rects = landscapeRegions;
			} else {
				rects = portraitRegions;
			}
			if (rects == null) {
				rects = new ArrayList<BookPageView.LinkArea>();
			}
			return rects;
		}
	}
	
	/**
	 * Page backed by image files inside the package. Its regions are its cuts, and getCount is the
	 * number of regions.
	 */
	public static class ImagePage extends Page {
		public short width, height;
		public String thumbnailPath;
		public String imagePath;
		public String key;
		/**
		 * rect is in page coordinates. maskPoints, when set, are relative to rect's top-left
		 * corner; null means a plain rectangular cut.
		 */
		public static class PageRegion {
			public Rect rect;
			public ArrayList<Point> maskPoints; 
		};
		public ArrayList<PageRegion> regions = new ArrayList<BookViewerController.ImagePage.PageRegion>();
		
		public ImagePage(String key, short width, short height, String thumb, String image) {
			this.width = width;
			this.height = height;
			this.thumbnailPath = thumb;
			this.imagePath = image;
			this.hasImage = true;
			this.key = key;
		}

		@Override
		public int getCount() {
			return regions.size();
		}

		@Override
		public Rect getRect(int subIndex) {
			return regions.get(subIndex).rect; 
		}

		/**
		 * Decodes the file at thumbnailPath. createView and createSingleView pair it with the
		 * decoder for imagePath.
		 */
		@Override
		public ImageDecoder createBitmap() {
			if (thumbnailPath == null) {
				return null;
			}
			return BookImageLoader.loadImage(BookViewerController.getInstance().getResourceManager(), thumbnailPath, true, true);
		}

		@Override
		public CutView createView(int subIndex) {
			PageSlot item = items.get(subIndex);
			ArrayList<Point> maskPoints = regions.get(subIndex).maskPoints;
			
			BookPageView view = new BookPageView(
					BookViewerController.getInstance().context,
					false,
					pageNumber, 
					firstItem + subIndex, 
					true);
			ImageDecoder smallBitmap = createBitmap();
			if (smallBitmap != null) {
				// Sized to the page first so that the same page-coordinate rect can crop both
				// decoders.
				smallBitmap.setSize(getWidth(), getHeight());
				smallBitmap.setCropRect(item.getRect());
			}
			
			ImageDecoder bitmap = createThumbnail();
			if (bitmap != null) {
				bitmap.setCropRect(item.getRect());
			}
		
			// The drawable is set only when both files decode; otherwise the view stays without an
			// image.
			if (smallBitmap != null && bitmap != null) {
				view.setImageDrawable(new BookPageDrawable(smallBitmap, bitmap));
			}

			view.setMaskPointArrays(maskPoints);
			view.setExternalGestureListener(BookViewerController.getInstance().gestureListener);
			return view;
		}

		@Override
		public ImageDecoder createThumbnail() {
			if (imagePath == null) {
				return null;
			}
			return BookImageLoader.loadImage(BookViewerController.getInstance().getResourceManager(), imagePath, true, true);
		}

		@Override
		public CutView createSingleView() {
			BookPageView view = new BookPageView(BookViewerController.getInstance().context, true, pageNumber, firstItem, false);
			ImageDecoder bitmap = createBitmap();
			if (bitmap != null) {
				bitmap.setSize(getWidth(), getHeight());
				view.setImageDrawable(new BookPageDrawable(bitmap, createThumbnail()));
			}
			view.setExternalGestureListener(BookViewerController.getInstance().gestureListener);
			return view;
		}

		@Override
		public short getWidth() {
			return width;
		}

		@Override
		public short getHeight() {
			return height;
		}

		@Override
		public boolean isReady() {
			// The package is opened as streamable, so this asks NPK whether the image file has
			// arrived yet.
			return NPK.isFileReady(imagePath);
		}
	}
	
	public static class TocEntry {
		public TocEntry() {
		}
		public String title = "";
		public int startPage = -1;
		public int endPage = -1;
	};
	
	// singleton
	private static BookViewerController instance = null;
	/**
	 * Created on first call. context, handler and resourceManager stay null until init.
	 */
	public static BookViewerController getInstance() {
		if (null == instance) {
			instance = new BookViewerController();
		}
		return instance;
	}

	Context context;
	SSComicViewerView pageView = null;
	boolean fourcutMode = false;
	boolean loading = false;
	ArrayList<Page> pages = new ArrayList<Page>();
	ArrayList<PageSlot> pageItems = new ArrayList<PageSlot>();
	/**
	 * Keyed by page number. trimRenderedPages keeps only decoders for pages near currentPage here.
	 */
	HashMap<Integer, ImageDecoder> renderedPages = new LinkedHashMap<Integer, ImageDecoder>();
	BitmapPool resourceManager = null;
	boolean autoFlip = false;
	int autoFlipInterval = 0;
	boolean animated = true;
	boolean ready = false;
	ViewMode viewMode = ViewMode.None;
	int currentPage = 0;
	int currentItem = 0;
	int currentSubItem = 0;
	BookListener listener;
	boolean uiVisible = false;
	boolean animating = false;
	PageSide pageSide = PageSide.Right;
	boolean splitWidePages = false;
	/**
	 * Cached slices of pageItems[lastSubIndex] from splitRect. Setting lastSubIndex to -1 forces a
	 * recompute.
	 */
	ArrayList<Rect> subRects = null;
	int lastSubIndex = -1;
	boolean tapEnabled = true;
	boolean zoomEnabled = true;
	ArrayList<TocEntry> tocEntries = new ArrayList<TocEntry>();
	
	Handler handler;
	Runnable hideUiTask = new Runnable() {
		@Override
		public void run() {
			uiVisible = false;
			if (listener != null) {
				listener.onMenuToggled(false);
			}
		}
	};
	/**
	 * Reposts itself while autoFlip is on, so pages advance once per autoFlipInterval until it is
	 * turned off or removed.
	 */
	Runnable autoFlipTask = new Runnable() {
		@Override
		public void run() {
			if (autoFlip) {
				nextPage();
				handler.postDelayed(autoFlipTask, autoFlipInterval);
			}
		}
	};
	
	private BookViewerController() {
	}

	// splits a cut that fits the screen badly into several screen-sized cuts
	private ArrayList<Rect> splitRect(Rect rect) {
		// The test works in dp: the cut is fitted to the screen, and r is the share of the screen
		// its shorter fitted side fills. Splitting needs scale < 0.4 and 0.2 < r < 0.5. For a
		// 360x640 dp screen and an 1800x1000 cut: scale 0.2, fitted 360x200, r2 0.3125, so the cut
		// is wide. scale2 is 0.64, cutw is floor(720/0.64) = 1125, ncuts is 2 and inc is 675,
		// giving slices x 0..1125 and 675..1800.
		ArrayList<Rect> result = new ArrayList<Rect>();
		boolean success = false;
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(metrics);
		int dw = display.getWidth();
		int dh = display.getHeight();
		int sw = (int)(dw / metrics.density);
		int sh = (int)(dh / metrics.density);
		
		float scale = Math.min((float)sw / (float)rect.width(), (float)sh / (float)rect.height());
		float sw1 = rect.width() * scale, sh1 = rect.height() * scale;
		float r1 = sw1 / sw;
		float r2 = sh1 / sh;
		float r = Math.min(r1,  r2);
		
		if (splitWidePages && scale < 0.4f && 0.2f < r && r < 0.5f) {
			if (r2 < r1) {
				// wide cut: split along the width
				float scale2 = Math.min((float)sh / (float)rect.height(), 2);
				int cutw = (int)Math.floor(((float)sw / 0.5f) / scale2); 
				int ncuts = (int)Math.floor((float)rect.width() / (float)cutw) + 1;
				int inc = (int)Math.floor((float)(rect.width() - cutw) / (float)((ncuts - 1)));
				
				for (int i = 0; i < ncuts; i++) {
					int x = rect.left + i * inc;
					Rect sub = new Rect(x, rect.top, x + cutw, rect.top + rect.height());
					result.add(sub);
				};
				success = true;
			} else {
				// tall cut: split along the height
				float scale2 = Math.min((float)sw / (float)rect.width(), 2);
				int cuth = (int)Math.floor(((float)sh / 0.8f) / scale2); 
				int ncuts = (int)Math.floor((float)rect.height() / (float)cuth) + 1;
				// As in the wide branch, the last slice ends at the bottom edge.
				int inc = (int)Math.floor((float)(rect.height() - cuth) / (float)((ncuts - 1)));

				for (int i = 0; i < ncuts; i++) {
					int y = rect.top + i * inc;
					Rect sub = new Rect(rect.left, y, rect.left + rect.width(), y + cuth);
					result.add(sub);
				}
				success = true;
			}
		}
		
		if (!success) {
			// use original rect as one cut
			result.add(new Rect(rect));
		}
		
		return result;
	}
	
	/**
	 * The async flag is not read. A page with hasImage must return a decoder from createBitmap,
	 * since it is sized without a null check.
	 */
	public ImageDecoder loadBitmap(int pageNumber, boolean async) {
		if (pages.size() > 0 && pages.size() > pageNumber) {
			Page page = pages.get(pageNumber);
			if (page.hasImage) {
				ImageDecoder bitmap = page.createBitmap();
				bitmap.setSize(page.getWidth(), page.getHeight());
				return bitmap; 
			}
		}
		return null;
	}
	
	/**
	 * Returns the decoder for the page's full image, without setSize.
	 */
	public ImageDecoder loadBitmapForPage(int pageNumber) {
		if (pages.size() > 0 && pages.size() > pageNumber) {
			return pages.get(pageNumber).createThumbnail();
		}
		return null;
	}

	public Page getPage(int pageNumber) {
		if (pageNumber >= 0 && pageNumber < pages.size()) {
			return pages.get(pageNumber);
		}
		return null;
	}
	
	public ImageDecoder loadDefaultBitmap(int pageNumber) {
		return loadBitmap(pageNumber, false);
	}
	
	@Override
	public void onCutChanged(int page, int index) {
		LogUtil2.logInfo(TAG, "onPageSelected : " + page + " " + index);
		currentPage = page;
		currentItem = getPage(page).firstItem + index;
		currentSubItem = 0;
		
		trimRenderedPages();
		notifyPageChanged();
		resetAutoFlip();
	}
	
	/**
	 * Must run before any method that touches handler or resourceManager, reset included.
	 */
	public void init(Context context, BookListener listener) {
		this.context = context;
		this.listener = listener;
		handler = new Handler(); 
		resourceManager = new BitmapPool();
		BookImageLoader.init();
	}
	
	/**
	 * Slices depend on display size, so the cache is dropped. In Horizontal fourcut mode,
	 * reapplying the mode re-slices the current item through showItem.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		pageView.refreshAdapters();
		lastSubIndex = -1;
		// re-initialize fourcut mode
		if (getViewMode() == ViewMode.Horizontal && fourcutMode) {
			applyViewMode(getViewMode(), fourcutMode, currentItem);
		}
	}
	
	/**
	 * Replaces any open book. A missing file or a package that fails to open returns early, with
	 * no listener callback and loading still true.
	 */
	public void open(SSComicViewerView pageView, String coolbook, int projectId, int packageId, ViewMode mode, boolean fourcutMode) {
		reset();
		// While loading is true, addPage is allowed and applyViewMode always rebuilds the view and
		// skips onViewReset.
		loading = true;
		this.pageView = pageView;
		this.pageView.setBookViewerController(this);
		
		if (!new File(coolbook).exists()) {
			return;
		}
		
		final ArrayList<String> entryList = new ArrayList<String>();
		entryList.add("book.xml");
		
		boolean opened = NPK.streamablePackageOpen(coolbook, projectId, packageId);
		if (!opened) {
			return;
		}
		
		// doInBackground only parses and fills pages. onPostExecute receives its result, numbers
		// pages, builds slots and the TOC, and shows the first page.
		new BackgroundTask<Object, Object, Object>() {
			BookParser parser = new BookParser();
			
			@Override
			protected Object doInBackground(Object... params) {
				LogUtil2.logInfo(TAG, "Init - parsing xml");

				InputStream is = new NpkInputStream("book.xml");
				try {
					parser.parse(is);
					is.close();
				} catch (Exception e) {
					LogUtil2.logErrorWithThrowable(TAG, "Book XML Parsing Error", e);
					// A non-null result makes onPostExecute return at once, so onOpened is never
					// sent.
					return e;
				}
				
				// The ids under this word list give the chapter order, and each found chapter
				// becomes one ImagePage. Ids with no chapter are skipped.
				BookModel.WordList rootChapters = (BookModel.WordList)parser.items.get("imgbook.0");
				for (String wid : rootChapters.words) {
					BookModel.Chapter chapter = (BookModel.Chapter)parser.items.get(wid);
					if (chapter == null) {
						continue;
					}
					String imageFile = chapter.title;
					// For example, chapter title p01.jpg gives thumbnail p01.thumbnail.png.
					String thumbnailFile = imageFile.substring(0, imageFile.lastIndexOf(".")) + ".thumbnail.png";
					ImagePage page = new ImagePage(wid, (short)chapter.startPage, (short)chapter.pageCount, thumbnailFile, imageFile);
					for (BookModel.PageRegion region : chapter.regions) {
						ImagePage.PageRegion pageRegion = new ImagePage.PageRegion();
						pageRegion.rect = new Rect(region.bounds);
						
						if (region.points != null && region.points.size() > 0) {
							boolean hasMask = true;
							// Four points that lie within 2 units of an axis-aligned rectangle
							// count as a plain cut with no mask. For example, (10,10), (110,11),
							// (111,60), (9,61) differ by at most 1 on each checked pair.
							if (region.points.size() == 4) {
								hasMask = !(Math.abs(region.points.get(0).x - region.points.get(3).x) < 2
										&& Math.abs(region.points.get(1).x - region.points.get(2).x) < 2
										&& Math.abs(region.points.get(0).y - region.points.get(1).y) < 2
										&& Math.abs(region.points.get(2).y - region.points.get(3).y) < 2);
							}
							if (hasMask) {
								pageRegion.maskPoints = new ArrayList<Point>();
								for (Point p : region.points) {
									// The mask is shifted into region coordinates, so with
									// bounds.left 100 a point at x 130 becomes 30.
									pageRegion.maskPoints.add(new Point(p.x - region.bounds.left, p.y - region.bounds.top));
								}
							}
						}
						page.regions.add(pageRegion);
					}
					
					pages.add(page);
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				if (result != null) {
					return;
				}
				if (listener != null) {
					// Sent with the page count before pages are numbered or given slots.
					listener.onAddPage(BookViewerController.this, pages.size());
				}
				
				// set for parsed xml : number, first/last item
				int i = 0;
				// gen page id : page number table
				HashMap<String, Integer> pidtable = new HashMap<String, Integer>();
				// Page numbers follow list order, and pidtable maps each chapter id to its number
				// so TOC entries can refer to pages by id.
				for (Page page : pages) {
					page.pageNumber = (short)i++;
					if (page instanceof ImagePage) {
						pidtable.put(((ImagePage)page).key, (int)page.pageNumber);
						// A page with no regions gets one full-page region, so it still yields one
						// cut.
						if (((ImagePage) page).regions.isEmpty()) {
							ImagePage.PageRegion region = new ImagePage.PageRegion();
							region.rect = new Rect(0, 0, page.getWidth(), page.getHeight());
							((ImagePage) page).regions.add(region);
						}
					}
					
					// Slots are appended in page order, so pageItems stays sorted by page and
					// firstItem..lastItem are contiguous.
					int count = page.getCount();
					page.firstItem = pageItems.size();
					for (int j = 0; j < count; j++) {
						PageSlot item = new PageSlot(page, j);
						page.items.add(item);
						pageItems.add(item);
					}
					page.lastItem = pageItems.size();
				}
				
				// parse toc
				BookModel.TableOfContents toc = (BookModel.TableOfContents) parser.items.get("toc.0");
				// An entry's page references are chapter ids. An id missing from pidtable maps to
				// page 0.
				for (BookModel.TableOfContents.TocEntry e : toc.entries) {
					TocEntry entry = new TocEntry();
					entry.title = e.id;
					Integer startPage = pidtable.get(e.title);
					Integer endPage = pidtable.get(e.url);
					entry.startPage = startPage != null ? startPage : 0;
					entry.endPage = endPage != null ? endPage : 0;
					tocEntries.add(entry);
				}
				
				// The first page's image is decoded and held while the view is built and
				// positioned, then released.
				ImageDecoder firstPage = BookImageLoader.loadImage(getResourceManager(), ((ImagePage)(getPage(0))).imagePath, false, true);
				// loading is still true here, so applyViewMode rebuilds the view and onViewReset
				// is not sent.
				applyViewMode(mode, fourcutMode, 0);
				goToSection(0);
				
				firstPage.release();
				
				// From here on addPage throws, and later applyViewMode calls send onViewReset.
				loading = false;
				if (listener != null) {
					listener.onOpened();
				}
			}
		}.executeOnExecutor(BitmapPool.logger);
		 
	}
	
	/**
	 * pages.add at an index, so pageId must be between 0 and the current page count.
	 */
	public void addPage(Page page, int pageId) {
		if (loading) {
			pages.add(pageId, page);
		} else {
			throw new IllegalStateException("addPage should be called in onCustomInitialize");
		}
	}

	public void setViewMode(ViewMode mode, boolean fourcut) {
		applyViewMode(mode, fourcut, getCurrentItem());
	}
	
	/**
	 * The view is rebuilt only while loading, when the mode changes, or in Vertical mode when
	 * fourcut flips. In Horizontal mode, toggling fourcut only updates the existing CutViews: off
	 * resets them to the full cut, and on zooms to the first slice of item.
	 */
	public void applyViewMode(ViewMode mode, boolean fourcut, int item) {
		ViewMode modeBefore = getViewMode();
		viewMode = mode;
		boolean fourcutBefore = fourcutMode;
		fourcutMode = fourcut;
		
		if (loading || modeBefore != mode || (mode == ViewMode.Vertical && fourcutBefore != fourcutMode)) {
			pageView.applyViewMode(mode, fourcut, item);
		}

		ready = true;
		if (getViewMode() == ViewMode.Horizontal) {
			CutPagerAdapter adapter = (CutPagerAdapter) pageView.horzViewPager.getAdapter();
			if (!fourcutMode) {
				for (CutView cv : adapter.getItems()) {
					cv.setFourcutMode(fourcutMode);
					cv.reset();
				}
			} else {
				for (CutView cv : adapter.getItems()) {
					cv.setFourcutMode(fourcutMode);
				}
				showItem(item, 0);
			}
		}
		
		if (!loading && listener != null) {
			listener.onViewReset();
		}
	}
	
	public void setPageSide(boolean left) {
		pageSide = left ? PageSide.Right : PageSide.Left;
	}
	
	public ViewMode getViewMode() {
		return viewMode;
	}
	
	public boolean isFourcutMode() {
		return fourcutMode;
	}
	
	public int getCurrentPage() {
		return currentPage;
	}
	
	public int getCurrentItem() {
		return currentItem;
	}
	
	public PageSlot getItem(int itemId) {
		if (itemId >= 0 && itemId < pageItems.size()) {
			return pageItems.get(itemId);
		}
		return null;
	}
	
	public void setFourcutModeAt(boolean fourcutMode, int item) {
		applyViewMode(getViewMode(), fourcutMode, item);
	}
	
	public PageSide getPageSide() {
		return pageSide;
	}
	
	/**
	 * Acts only in Horizontal fourcut mode and is ignored while a page-change animation runs. A
	 * negative subIndex counts from the end of the slices, so -1 with 3 slices selects slice 2.
	 */
	protected void showItem(int itemIndex, int subIndex) {
		if (!animating) {
			final int item = itemIndex; 
			final short pageNumber = pageItems.get(item).page.pageNumber;

			if (getViewMode() == ViewMode.Horizontal) {
				final CutView cv = pageView.horzViewPager.getCurrentView();
				final RectF fromRect = cv.getFocusRect();
				ready = false;
				if (fourcutMode) {
					updateSubRects(item);
					if (subIndex < 0) {
						subIndex += subRects.size();
					}
					final RectF targetRect = new RectF(subRects.get(subIndex));
					currentItem = itemIndex;
					currentSubItem = subIndex;
					
					// currentPage still holds the page on screen, so this tests whether the target
					// cut is already displayed. If so, it pans there; otherwise it fades out,
					// jumps the pager, fades in and pans.
					if (currentPage == pageNumber) {
						pageView.horzViewPager.getCurrentView().setFocusRect(targetRect, animated ? MOVE_DURATION : 0);
						ready = true;
					} else {
						// animating blocks further showItem calls until the fade-in callback
						// clears it. ready also stays false, which makes onFling ignore swipes.
						animating = true;
						cv.zoomTo(255, 0, animated ? SLIDE_DURATION : 0.0f, new Runnable() {
							@Override
							public void run() {
								cv.reset();
								pageView.moveToCut(item, false, false);
								currentPage = pageNumber;
								CutView cv = pageView.horzViewPager.getCurrentView();
								cv.setFourcutMode(fourcutMode);
								cv.setRects(fromRect, fromRect, targetRect, 0);
								cv.zoomTo(0, 255, animated ? FADE_DURATION : 0.0f, new Runnable() {
									@Override
									public void run() {
										animating = false;
										ready = true;
									}
								});
								// The pan lasts the fade plus the move, so it keeps going after
								// the fade-in ends.
								cv.setFocusRect(targetRect, animated ? FADE_DURATION + MOVE_DURATION : 0);
								
								trimRenderedPages();
								notifyPageChanged();
							}
						});
					}
				}
			}
		}
	}

	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}
	
	public void setTapEnabled(boolean enabled) {
		tapEnabled = enabled;
	}
	
	public boolean isTapEnabled() {
		return tapEnabled;
	}
	
	/**
	 * Removing first keeps a single pending flip and restarts its countdown. resetAutoFlip relies
	 * on this.
	 */
	public void setAutoFlipInterval(int interval) {
		autoFlipInterval = interval;
		handler.removeCallbacks(autoFlipTask);
		if (autoFlip) {
			handler.postDelayed(autoFlipTask, autoFlipInterval);
		}
	}
	
	public void setAutoFlip(boolean autoFlip) {
		this.autoFlip = autoFlip;
		setAutoFlipInterval(autoFlipInterval);
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public int getPageCount() {
		return pages.size();
	}
	
	public int getItemCount() {
		return pageItems.size();
	}
	
	/**
	 * The order matters: setAutoFlip and reset still need handler and resourceManager, which are
	 * cleared after. Reusing the singleton afterwards needs init again.
	 */
	public void destroy() {
		BookImageLoader.shutdown();
		
		setAutoFlip(false);
		reset();
		
		resourceManager.recycleAll();
		resourceManager = null;
		listener = null;
		context = null;
		handler = null;
	}
	
	/**
	 * Reposts the timers that pauseAutoFlip removed. Auto-hide is rescheduled only if the UI is
	 * visible.
	 */
	public void resume() {
		setAutoFlip(autoFlip);
		scheduleHideUi();
	}
	
	public void pauseAutoFlip() {
		handler.removeCallbacks(autoFlipTask);
		handler.removeCallbacks(hideUiTask);		
	}
	
	/**
	 * Needs init to have run. It does not clear fourcutMode, uiVisible or currentSubItem, and it
	 * closes the package.
	 */
	public void reset() {
		if (pageView != null) {
			pageView.applyViewMode(ViewMode.None, false, 0);
		}
		
		viewMode = ViewMode.None;
		handler.removeCallbacks(autoFlipTask);
		handler.removeCallbacks(hideUiTask);
		pages.clear();
		pageItems.clear();
		tocEntries.clear();
		subRects = null;
		renderedPages.clear();
		ready = false;
		currentPage = 0;
		currentItem = 0;
		animating = false;
		lastSubIndex = -1;
		resourceManager.recycleAll();
		pageSide = PageSide.Right;
		NPK.packageClose();
	}
	
	/**
	 * Re-splits only when the cut changes, so stepping through one cut's slices reuses the same
	 * list.
	 */
	protected void updateSubRects(int cutIndex) {
		if (lastSubIndex != cutIndex) {
			subRects = splitRect(pageItems.get(cutIndex).getRect());
			lastSubIndex = cutIndex;
		}
	}
	
	public boolean isCurrentPageReady() {
		int page = getCurrentPage();
		if (page < getPageCount()) {
			return getPage(page).isReady();
		}
		return false;
	}
	
	/**
	 * In fourcut mode it moves to the next slice, or to slice 0 of the next cut after the last
	 * slice, and stops at the final cut. This relies on subRects having been filled by an earlier
	 * showItem. Without fourcut it jumps to the next page's first cut.
	 */
	public void nextPage() {
		resetAutoFlip();
		if (getViewMode() == ViewMode.Horizontal) {
			if (fourcutMode) {
				if (currentSubItem + 1 >= subRects.size()) {
					if (currentItem + 1 < getItemCount()) {
						showItem(currentItem + 1, 0);
					}
				} else {
					showItem(currentItem, currentSubItem + 1);
				}
			} else {
				Page page = getPage(currentPage + 1);
				if (page != null) {
					pageView.moveToCut(page.firstItem, true, animated);
				}
			}
		} else if (getViewMode() == ViewMode.Vertical) {
			pageView.moveToNextPage();
		}
	}
	
	public void previousPage() {
		resetAutoFlip();
		if (getViewMode() == ViewMode.Horizontal) {
			if (fourcutMode) {
				if (currentSubItem - 1 < 0) {
					if (currentItem - 1 >= 0) {
						// -1 makes showItem land on the last slice of the previous cut.
						showItem(currentItem - 1, -1);
					}
				} else {
					showItem(currentItem, currentSubItem - 1);
				}
			} else {
				Page page = getPage(currentPage - 1);
				if (page != null) {
					pageView.moveToCut(page.firstItem, true, animated);
				}
			}
		} else if (getViewMode() == ViewMode.Vertical) {
			pageView.moveToPrevPage();
		}
	}
	
	/**
	 * The window is currentPage-5 to currentPage+5, clamped to the book; currentPage 2 of 20 keeps
	 * pages 0 to 7. Decoders outside are released, those inside are refreshed, and missing image
	 * pages are decoded.
	 */
	void trimRenderedPages() {
		int cachePadding = 5;
		int startPage = Math.max(0, currentPage - cachePadding);
		int endPage = Math.min(currentPage+cachePadding+1, getPageCount());
		
		ArrayList<Integer> removed = new ArrayList<Integer>();
		for (Map.Entry<Integer, ImageDecoder> entry : renderedPages.entrySet()) {
			int pid = entry.getKey();
			if (startPage <= pid && pid < endPage) {
				if (entry.getValue() != null) {
					entry.getValue().updateBitmapSize();
				}
			} else {
				if (entry.getValue() != null) {
					entry.getValue().release();
				}
				removed.add(pid);
			}
		}
		// Removal runs after the loop, so the map is not changed while it is being iterated.
		for (Integer pid : removed) {
			renderedPages.remove(pid);
		}
		
		for (int i = startPage; i < endPage; ++i) {
			if (!renderedPages.containsKey(i) && pages.get(i).hasImage) {
				ImageDecoder bitmap = pages.get(i).createBitmap();
				if (bitmap != null) {
					renderedPages.put(i, bitmap);
					bitmap.updateBitmapSize();
				}
			}
		}
	}

	/**
	 * Hiding runs the hide task at once. Showing sends onMenuToggled(true) and schedules an
	 * automatic hide after UI_HIDE_DELAY.
	 */
	public void toggleUi() {
		uiVisible = !uiVisible;
		handler.removeCallbacks(hideUiTask);
		if (!uiVisible) {
			hideUiTask.run();
		} else {
			if (listener != null) {
				listener.onMenuToggled(true);
			}
			handler.postDelayed(hideUiTask, UI_HIDE_DELAY);
		}
	}
	
	public void scheduleHideUi() {
		if (uiVisible) {
			handler.removeCallbacks(hideUiTask);
			handler.postDelayed(hideUiTask, UI_HIDE_DELAY);
		}
	}

	/**
	 * Unlike toggleUi, this reports onSliderVisibilityChanged and schedules no auto-hide.
	 */
	public void showUi() {
		uiVisible = true;
		handler.removeCallbacks(hideUiTask);
		if (listener != null) {
			listener.onSliderVisibilityChanged(true);
		}
	}
	
	public void hideUi() {
		uiVisible = false;
		handler.removeCallbacks(hideUiTask);
		if (listener != null) {
			listener.onSliderVisibilityChanged(false);
		}
	}
	
	/**
	 * Takes a global item index, not a page number.
	 */
	public void goToPage(int itemIndex) {
		resetAutoFlip();
		if (getViewMode() == ViewMode.Horizontal && fourcutMode) {
			showItem(itemIndex, 0);
		} else {
			pageView.moveToCut(itemIndex, true, false);
		}
	}

	/**
	 * sectionId is a page number; navigation goes to that page's first cut.
	 */
	public void goToSection(int sectionId) {
		goToPage(getPage(sectionId).firstItem);
	}
	
	public void resetAutoFlip() {
		setAutoFlipInterval(autoFlipInterval);
	}
	
	public ArrayList<TocEntry> getTocEntries() {
		return tocEntries;
	}

	public BitmapPool getResourceManager() {
		return resourceManager;
	}
	
	public GestureDetector.SimpleOnGestureListener getGestureListener() {
		return gestureListener;
	}

	protected void notifyPageChanged() {
		if (listener != null) {
			listener.onPageChanged(getCurrentPage());
		}
		resetAutoFlip();
	}
	
	/**
	 * Shared by every page view through setExternalGestureListener, so taps and flings on any cut
	 * land here.
	 */
	GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		// Raw screen coordinates become pageView coordinates. The outer 30% on the flip axis turns
		// pages and the middle toggles the UI. With width 1000 and x 800, PageSide.Right goes to
		// nextPage.
		boolean handleTap(MotionEvent e) {
			int w = pageView.getWidth();
			int h = pageView.getHeight();
			
			int[] viewXy = new int[2];
			pageView.getLocationOnScreen(viewXy);
			int x = (int) (e.getRawX() - viewXy[0]);
			int y = (int) (e.getRawY() - viewXy[1]);
			
			if (getViewMode() == ViewMode.Horizontal) {
				if (x > w * 0.7) {
					if (pageSide == PageSide.Right) {
						nextPage();
					} else {
						previousPage();
					}
				} else if (x < w * 0.3) {
					if (pageSide == PageSide.Right) {
						previousPage();
					} else {
						nextPage();
					}
				} else {
					toggleUi();
				}
			} else if (getViewMode() == ViewMode.Vertical) {
				if (y > h * 0.7) {
					nextPage();
				} else if (y < h * 0.3) {
					previousPage();
				} else {
					toggleUi();
				}
			}
			return true;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// With tapEnabled off, taps are handled as soon as the finger lifts. With it on,
			// handling waits for onSingleTapConfirmed, which GestureDetector sends only when no
			// double tap follows.
			if (!isTapEnabled()) {
				return handleTap(e);
			}
			return false;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (isTapEnabled()) {
				return handleTap(e);
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Flings turn slices only in Horizontal fourcut mode once no transition is running. A
			// leftward swipe (start x greater than end x) goes forward when pageSide is Right, and
			// every fling is reported as consumed.
			if (getViewMode() == ViewMode.Horizontal) {
				if (fourcutMode && ready) {
					if (e1.getRawX() > e2.getRawX()) {
						if (pageSide == PageSide.Right) {
							nextPage();
						} else {
							previousPage();
						}
					} else {
						if (pageSide == PageSide.Right) {
							previousPage();
						} else {
							nextPage();
						}
					}
				}
			}
			return true;
		}
	};
}
