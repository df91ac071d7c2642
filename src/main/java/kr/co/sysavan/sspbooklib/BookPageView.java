/*
 * Shows one book page as a bitmap drawn through a single transform matrix, and handles pan, fling,
 * bounce, pinch zoom, taps, double taps and an animated focus rectangle on it. Touches go to a
 * scale detector and a gesture detector. Scroll and fling deltas go through scrollImage, which
 * clamps the image and hands any leftover horizontal movement to a parent pager as a fake drag.
 * computeScroll advances the scrollers and animators each frame, writing into imageMatrix and
 * focusRect, which onDraw then uses. Layout, drawable changes and finished matrix animations refit
 * the matrix and recompute baseScale; in fourcut mode bounds clamping, panning and bounce are
 * skipped.
 */
package kr.co.sysavan.sspbooklib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.sspatcher.LogUtil2;

/**
 * Implements CutView, so a controller can drive the focus-rectangle and alpha animations of this
 * page from outside.
 */
public class BookPageView extends View implements CutView {
	/**
	 * Passed to the scrollers as the bounce offset while the pager is displaced or the image is
	 * vertically out of bounds, and zero otherwise.
	 */
	protected static final float MAX_DISTANCE = 400000;
	/**
	 * tan(22.5°) is about 0.414, so a first move with |dy|/|dx| below it locks scrolling to
	 * horizontal; for example dx 10 and dy 3 give 0.3.
	 */
	private static final float HORIZONTAL_ANGLE_LIMIT = (float) Math.tan(Math.PI / 8);
	/**
	 * tan(67.5°) is about 2.414; a first move steeper than this locks scrolling to vertical, and
	 * anything in between scrolls freely.
	 */
	private static final float VERTICAL_ANGLE_LIMIT = (float) Math.tan(Math.PI * 3 / 8);
	/**
	 * Lower bound during a pinch, as a multiple of baseScale.
	 */
	static final float MIN_SCALE_FACTOR = 0.5f;
	/**
	 * Floor for getMaxZoom, which returns max(2 × baseScale, 2).
	 */
	static final float MAX_ZOOM_FACTOR = 2;
	
	/**
	 * Written by setPendingScale after each zoom step, except while a pinch is in progress.
	 */
	protected float pendingScale;
	protected int zoomState;
	protected GestureDetector gestureDetector;
	protected GestureListener gestureListener;
	protected GestureDetector.SimpleOnGestureListener externalGestureListener = null;
	protected ScaleGestureDetector scaleDetector;
	protected ScaleListener scaleListener;
	protected boolean touchEnabled = true;
	protected int touchSlop;

	protected ArrayList<Point> maskPoints = null;
	public ArrayList<LinkArea> linkItems = new ArrayList<LinkArea>();

	/**
	 * Set once the scale detector reports a pinch in the current gesture, and cleared on
	 * ACTION_DOWN. It keeps the gesture detector out of the rest of the gesture and makes
	 * computeFitMatrix keep the current position.
	 */
	boolean pinching = false;
	/**
	 * Captured on ACTION_DOWN with 1 px of slack: true with no drawable, or when the image's left
	 * edge is at or right of -1, or its right edge is at or left of width + 1.
	 */
	boolean atHorizontalEdge = false;
	/**
	 * Maps image pixels to view pixels. Drawing, hit testing, bounds checks and the scale read by
	 * getScale all come from it.
	 */
	protected Matrix imageMatrix = new Matrix();
	
	protected Handler handler = new Handler(); // Posts the animation steps.
	
	protected float currentScale;
	/**
	 * Stays at -1 until the first layout; setImageDrawable refits only once this is positive.
	 */
	protected int viewWidth = -1;
	protected int viewHeight = -1;
	/**
	 * Scratch array reused by every getMatrixValue call.
	 */
	protected float[] matrixValues = new float[9];
	protected BookPageDrawable drawable = null;

	/**
	 * Image-space region fitted into the view: the whole image outside fourcut mode, and the unit
	 * rect when there is no drawable.
	 */
	protected RectF viewedSrcRect = new RectF(0, 0, 1, 1);
	/**
	 * View-space rectangle of the viewed region; in fourcut mode onDraw clips to it.
	 */
	protected RectF focusRect = new RectF();
	protected boolean fourcutMode = false;
	protected SSViewPagerHorz pager = null;
	/**
	 * Scale of the last fit matrix, set in refreshViewedRect. Releasing a touch below it zooms
	 * back up to it.
	 */
	protected float baseScale = 1;
	protected Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
	protected Paint fourcutPaint = new Paint();
	
	protected FlingScroller horizontalScroller = new FlingScroller(); // Fling scroller
	protected FlingScroller verticalScroller = new FlingScroller();
	protected FlingScroller bounceScroller = new FlingScroller(); // Bounce scroller
	protected RectAnimator rectAnimator = new RectAnimator();
	protected MatrixAnimator matrixAnimator = new MatrixAnimator();
	/**
	 * Last whole-pixel positions read from the fling scrollers; computeScroll scrolls by the
	 * difference from the new position.
	 */
	protected int lastXOffset = 0;
	protected int lastYOffset = 0;
	
	protected Paint borderPaint = new Paint();
	/**
	 * One-pixel strips along the top and bottom rows of the image, stretched by updateEdgeRects to
	 * fill the letterbox area. They are drawn with borderPaint.
	 */
	protected RectF topEdgeRect = new RectF(-1, -1, 0, 0);
	protected RectF bottomEdgeRect = new RectF(-1, -1, 0, 0);
	
	//for caching
	private PointF panOffset = new PointF();
	/**
	 * Receives the pan amount that keepInBounds could not apply.
	 */
	private PointF scrollDelta = new PointF();
	private float[] pointBuffer = new float[2];
	/**
	 * Mask polygon in image coordinates; null means no mask clip.
	 */
	Path maskPath = null;
	private RectF mappedTopRect = new RectF();
	private RectF mappedBottomRect = new RectF();
	/**
	 * Reused each frame to hold the mask mapped into view coordinates.
	 */
	Path transformedMask = new Path();
	RectF mappedViewRect = new RectF();
	Paint placeholderPaint = new Paint();
	/**
	 * pageIndex and alternatePageIndex are used only by onDoubleTap, which picks between them
	 * based on singlePageMode.
	 */
	int pageIndex;
	int alternatePageIndex;
	boolean singlePageMode;
	
	private BookPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * With touchEnabled false, onTouchEvent passes events only to the gesture detector and skips
	 * the scale detector, fake drag and scale snap-back.
	 */
	public BookPageView(Context context, boolean touchEnabled, int pageIndex, int alternatePageIndex, boolean singlePageMode) {
		super(context);
		init();
		
		this.touchEnabled = touchEnabled;
		this.pageIndex = pageIndex;
		this.alternatePageIndex = alternatePageIndex;
		this.singlePageMode = singlePageMode;
	}

	/**
	 * Cubic ease-out: t = 1 - time/duration, result = start + (end - start)(1 - t³). For 0→255
	 * over 300 ms at 150 ms, t = 0.5 gives 255 × 0.875 ≈ 223. Callers clamp time so that it never
	 * passes duration.
	 */
	protected static float easeOut(float time, float start, float end, float duration) {
		float t = 1 - (time/duration);
		return (end-start) * (1 - t * t * t)+start;
	}
	
	/**
	 * Assumes the image is fitted to the view width. Example: viewWidth 1080, image 1000×1400,
	 * height 1920 give scale 1.08 and on-screen height 1512. delta is (1920 - 1512) / 1.08 / 2 ≈
	 * 189 image pixels, added above the top strip and below the bottom strip.
	 */
	private void updateEdgeRects() {
		if (drawable != null) {
			topEdgeRect = new RectF(0, 0, drawable.getImageWidth(), 1);
			bottomEdgeRect = new RectF(0, drawable.getImageHeight()-1, drawable.getImageWidth(), drawable.getImageHeight());
			
			// Repeat the line as much as needed to draw outside of the image.
			float scale = viewWidth/topEdgeRect.width();
			float delta = (getHeight() - (drawable.getImageHeight()*scale))/scale/2;
			
			topEdgeRect.top -= delta;
			bottomEdgeRect.bottom += delta;
		}
	}

	/**
	 * Treats the X scale as the whole scale; every scale applied in this class is uniform.
	 */
	protected float getMatrixScale(Matrix m) {
		return getMatrixValue(m, Matrix.MSCALE_X);
	}

	protected float getMatrixValue(Matrix m, int valueIndex) {
		m.getValues(matrixValues);
		return matrixValues[valueIndex];
	}

	/*
	 * Builds the matrix that fits sourceRect into the view.
	 */
	public Matrix computeFitMatrix(RectF sourceRect) {
		// In fourcut mode the source is centred at the smaller of the two axis scales, so it fits
		// whole. For view 1080×1920 and source 500×400 that is min(2.16, 4.8) = 2.16. Otherwise
		// the width-fit scale is used when zoom is enabled, else the smaller one. While pinching
		// zoomed-in in horizontal mode, the current matrix is rescaled to the fit scale and
		// clamped instead of being recentred.
		Matrix matrix = new Matrix();
		
		float w = viewWidth, h = viewHeight;
		matrix.reset();
		
		float srcW = sourceRect.width();
		float srcH = sourceRect.height();
		
		float viewScaleX = w / srcW;
		float viewScaleY = h / srcH;
		
		if (fourcutMode) {
			float insetScale = Math.min(viewScaleX, viewScaleY);
					
			matrix.postTranslate(-sourceRect.centerX(), -sourceRect.centerY());
			matrix.postScale(insetScale, insetScale);
			matrix.postTranslate(w/2, h/2);
		}
		else {
			float scale = BookViewerController.getInstance().zoomEnabled ? viewScaleX : 
				Math.min(viewScaleX, viewScaleY);
		
			if (pinching && getScale() > baseScale && 
					BookViewerController.getInstance().getViewMode() == BookViewerController.ViewMode.Horizontal) {
				matrix.set(imageMatrix);
				matrix.postScale(scale/getScale(), scale/getScale());
				PointF boundsOffset = computeBoundsOffset(true, true, matrix);
				matrix.postTranslate(boundsOffset.x, boundsOffset.y);
			}
			else { 
				matrix.postTranslate(-sourceRect.centerX(), -sourceRect.centerY());
				matrix.postScale(scale, scale);
				matrix.postTranslate(w/2, h/2);
			}
		}
		
		return matrix;
	}

	/**
	 * Returns (0, 0) when imageMatrix cannot be inverted, for example at zero scale.
	 */
	public PointF mapToImage(PointF p) {
		PointF ret = new PointF(0, 0);
		
		Matrix inv = new Matrix(imageMatrix);
		if (imageMatrix.invert(inv)) {
			pointBuffer[0] = p.x;
			pointBuffer[1] = p.y;
			
			inv.mapPoints(pointBuffer);
			ret.x = pointBuffer[0];
			ret.y = pointBuffer[1];
		}
		
		return ret;
	}
	
	/**
	 * Returns the translation that pulls the mapped image back into view on each enabled axis, and
	 * does not change m. An axis smaller than the view is centred; otherwise a gap at the top or
	 * left edge, or else at the bottom or right edge, is closed. Example with view height 1920:
	 * top 50 and height 2500 give -50, while top 100 and height 1500 give (1920 - 1500)/2 - 100 =
	 * 110.
	 */
	protected PointF computeBoundsOffset(boolean hLedge, boolean vLedge, Matrix m) {
		if (drawable == null) {
			return new PointF(0, 0);
		}
		
		float excessX = 0, excessY = 0;
				
		RectF bitmapRect = new RectF(0, 0, drawable.getImageWidth(), drawable.getImageHeight());
			
		m.mapRect(bitmapRect);
		
		float height = bitmapRect.height();
		float width = bitmapRect.width();
		
		if (vLedge) {
			int viewHeight = this.viewHeight;
			if (height < viewHeight) {
				excessY = (viewHeight - height)/2 - bitmapRect.top;
				
			} else if (bitmapRect.top > 0) {
				excessY = -bitmapRect.top;
				
			} else if (bitmapRect.bottom < viewHeight) {
				excessY = viewHeight - bitmapRect.bottom;
			}
		}
		
		if (hLedge) {
			int viewWidth = this.viewWidth;
			if (width < viewWidth) {
				excessX = (viewWidth - width)/2 - bitmapRect.left;
				
			} else if (bitmapRect.left > 0) {
				excessX = -bitmapRect.left;
				
			} else if (bitmapRect.right < viewWidth) {
				excessX = viewWidth - bitmapRect.right;
				
			}
		}
				
		return new PointF(excessX, excessY);
	}
	
	/**
	 * resetState runs first so the matrix is identity before any gesture can touch it.
	 */
	protected void init() {
		resetState();
		touchSlop = ViewConfiguration.getTouchSlop();
		gestureListener = new GestureListener();
		scaleListener = new ScaleListener();
		scaleDetector = new ScaleGestureDetector(this.getContext(), scaleListener);
		gestureDetector = new GestureDetector(this.getContext(), gestureListener, null, false);
		pendingScale = 1;
		zoomState = 1;
	}
	
	/**
	 * Updates made during an active pinch are dropped.
	 */
	protected void setPendingScale(float scale) {
		if (!scaleDetector.isInProgress()) {
			pendingScale = scale;
		}
	}
	
	protected void translateImage(float dx, float dy) {
		imageMatrix.postTranslate(dx, dy);
	}

	protected void scaleImage(float factor, float centerX, float centerY) {
		imageMatrix.postScale(factor, factor, centerX, centerY);
	}
	
	/**
	 * Linear zoom driven by the handler. Each run takes elapsed ms, clamps it to the duration and
	 * applies startScale + scaleStep × t. It reposts itself until the clamped time reaches the
	 * duration, so the last frame lands exactly on targetScale. Example: 1.0→2.0 over 100 ms is
	 * 0.01 per ms, giving 1.4 at 40 ms. time must be positive because it divides the scale change.
	 */
	protected void animateZoom(final float targetScale, final float cx, final float cy, final float time) {
		final long startTime = System.currentTimeMillis();
		final float scaleStep = (targetScale - getScale())/time;
		final float startScale = getScale();
		final float durationMs = time;
		handler.post(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float t = Math.min(durationMs, now - startTime);
				float newScale = startScale + scaleStep * t;
				applyZoom(newScale, cx, cy);
				if (t < durationMs) {
					handler.post(this);
				}
			}
		});
	}
	
	/**
	 * Fades the alpha of all three paints with easeOut, one handler post per frame. The last run
	 * sets exactly alphaEnd and then posts whenItFinished. With time 0, the first run already
	 * takes that final branch.
	 */
	@Override
	public void zoomTo(final int alphaStart, final int alphaEnd, final float time, final Runnable whenItFinished) {
		final long startTime = System.currentTimeMillis();
		final float durationMs = time;
		fourcutPaint.setAlpha(alphaStart);
		imagePaint.setAlpha(alphaStart);
		borderPaint.setAlpha(alphaStart);
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float elapsed = Math.min(durationMs, now - startTime);
				float newAlpha = easeOut(elapsed, alphaStart, alphaEnd, durationMs);
				fourcutPaint.setAlpha((int)newAlpha);
				imagePaint.setAlpha((int)newAlpha);
				borderPaint.setAlpha((int)newAlpha);
				invalidate();
				if (elapsed < durationMs) {
					handler.post(this);
				} else {
					fourcutPaint.setAlpha(alphaEnd);
					imagePaint.setAlpha(alphaEnd);
					borderPaint.setAlpha(alphaEnd);
					if (whenItFinished != null) {
						handler.post(whenItFinished);
					}
				}
			}
		});
	}
	
	/**
	 * Maps newFocus through its own fit matrix to get the view-space target, then animates from
	 * the current focusRect to it.
	 */
	@Override
	public void setFocusRect(RectF newFocus, int animationDuration) {
		Matrix fitMatrix = computeFitMatrix(newFocus);
		RectF newRect = new RectF(newFocus);
		fitMatrix.mapRect(newRect);
		setRects(focusRect, newRect, newFocus, animationDuration);
	}

	/**
	 * Clamps a pan delta, applies it, and reports the unused part in excess. At or below base
	 * scale clampOffset decides. When zoomed in, x is zeroed if the image fits horizontally, y is
	 * cut to a third while a vertical edge shows, and x is limited so no horizontal gap opens.
	 * Example: dx 30 with left at -10 moves 10 and reports excess.x 20. With no drawable, excess
	 * must be non-null because it receives the whole delta.
	 */
	protected void keepInBounds(float dx, float dy, PointF excess) {
		RectF rect = getBitmapRect();

		panOffset.set(dx, dy);

		float width = viewWidth;
		float height = viewHeight;

		if (rect != null) {
			if (getScale() <= getBaseScale()) {
				clampOffset(rect, panOffset);
			} else {
				if (rect.left >= 0 && rect.right <= width) {
					panOffset.x = 0;
				}
				if (rect.top > 0 || rect.bottom < height) {
					panOffset.y = dy / 3;
				}
				if ((rect.left + panOffset.x) >= 0) {
					panOffset.x = (int)(0 - rect.left);
				}
				if ((rect.right + panOffset.x) <= width
						- 0) {
					panOffset.x = (int)(width - 0 - rect.right);
				}
			}

			if (panOffset.x != 0 || panOffset.y != 0) {
				translateImage(panOffset.x, panOffset.y);
				// Snaps only horizontally, leaving vertical overshoot for startBounce to animate
				// back.
				snapToBounds(true, false);
			}

			if (excess != null) {
				RectF rect2 = getBitmapRect();

				if (rect2 != null) {
					excess.x = dx - (rect2.left - rect.left);
					excess.y = dy - (rect2.top - rect.top);
				}
			}
		} else {
			excess.x = dx;
			excess.y = dy;
		}
	}

	/**
	 * Adjusts offset in place and truncates clamped values to whole pixels. Example: width 1080,
	 * left -20, right 1060 and offset.x 40 first clamp to 20, and the right-edge check also yields
	 * 20. When the image is narrower than the view, the right-edge check runs last and its value
	 * stands.
	 */
	protected void clampOffset(RectF rect, PointF offset) {
		float width = viewWidth;
		float height = viewHeight;

		if (rect == null) {
			return;
		}

		if (rect.top >= 0 && rect.bottom <= height) {
			offset.y = 0;
		}
		if (rect.left >= 0 && rect.right <= width) {
			offset.x = 0;
		}
		if ((rect.top + offset.y) >= 0 && rect.bottom > height) {
			offset.y = (int)(0 - rect.top);
		}
		if ((rect.bottom + offset.y) <= (height - 0) && rect.top < 0) {
			offset.y = (int)(height - 0 - rect.bottom);
		}
		if ((rect.left + offset.x) >= 0) {
			offset.x = (int)(0 - rect.left);
		}
		if ((rect.right + offset.x) <= (width - 0)) {
			offset.x = (int)(width - 0 - rect.right);
		}
	}

	/**
	 * Stores endSrcRect itself as viewedSrcRect, not a copy. It advances both animators once at
	 * once so the first drawn frame already reflects the animation; computeScroll carries it on
	 * from there.
	 */
	@Override
	public void setRects(RectF startImageRect, RectF endImageRect,
			RectF endSrcRect, int duration) {
		rectAnimator.start(startImageRect, endImageRect, duration);

		Matrix endMatrix = computeFitMatrix(endSrcRect);
		matrixAnimator.start(imageMatrix, endMatrix, duration);
		viewedSrcRect = endSrcRect;
		
		// need to refresh
		matrixAnimator.update();
		rectAnimator.update();
		focusRect.set(rectAnimator.getCurrent());
		matrixAnimator.applyTo(imageMatrix);
		
		invalidate();
	}
	
	public void addLinkItem(LinkArea bookLinkItem) {
		linkItems.add(bookLinkItem);
	}
	
	protected void snapToBounds(boolean hLedge, boolean vLedge) {
		if (fourcutMode) {
			// no bounds taken into account in fourcut mode
			return;
		}
		if (drawable == null) {
			return;
		}
		
		PointF currentOffset = computeBoundsOffset(hLedge, vLedge, imageMatrix);
		if (currentOffset.x != 0 || currentOffset.y != 0) {
			translateImage(currentOffset.x, currentOffset.y);
		}
	}
	
	/**
	 * The border colour goes back to transparent here; only setImageDrawable can turn it white.
	 */
	protected void resetState() {
		setBackgroundColor(Color.TRANSPARENT);
		borderPaint.setColor(Color.TRANSPARENT);
		
		imageMatrix.reset();
	}
	
	/**
	 * Skipped in fourcut mode, while a vertical fling runs, or when the image is less than 0.1 px
	 * out of bounds. Otherwise bounceScroller runs from 0 to the vertical correction, and
	 * computeScroll applies the per-frame differences.
	 */
	public void startBounce(float speed) {
		if (fourcutMode) {
			return;
		}
		
		if (!verticalScroller.isFinished()) {
			return;
		}

		PointF offset = computeBoundsOffset(true, true, imageMatrix);
		if (Math.abs(offset.y) < 0.1f) {
			return;
		}
		
		lastYOffset = 0;
		bounceScroller.startToTarget(0, offset.y, speed, 0);
		
		invalidate();
	}
	
	public void zoomToCenter(float scale, float durationMs) {
		if (fourcutMode) {
			return;
		}
		
		animateZoom(scale, viewWidth/2f, viewHeight/2f, durationMs);
	}
	
	/**
	 * Scales relative to the current scale about the focus point, then snaps both axes. Example:
	 * from 1.5 to 2.0 applies a factor of about 1.333.
	 */
	protected void applyZoom(float newScale, float focusX, float focusY) {
		float relativeScale = newScale/getScale();
		scaleImage(relativeScale, focusX, focusY);
		setPendingScale(getScale());
		snapToBounds(true, true);
		invalidate();
	}

	@Override
	public void recycle() {
		if (drawable != null && !drawable.isReleased()) {
			drawable.release();
		}
		clearDrawable();
	}
	
	protected void zoomAtCenter(float newScale) {
		applyZoom(newScale, viewWidth/2f, viewHeight/2f);
	}
	
	/**
	 * Decides how a pan is shared between the image and the pager's fake drag. With the pager
	 * undisplaced, the image pans and any unused x goes to the pager. With the pager displaced, x
	 * in the displacement's direction, or x that does not cross back past zero, goes wholly to the
	 * pager; for example, offset 50 with xDelta 20 sends 20. Larger reverse x returns the pager by
	 * exactly its offset, and remainingX goes to the image.
	 */
	public void scrollImage(float xDelta, float yDelta) {
		if (fourcutMode) {
			return;
		}
				
		int pagerOffset = 0;
		float remainingX = 0;

		int fakeDragOffset = 0;
		
		if (pager != null) fakeDragOffset = pager.isFakeDragActive()?pager.getFakeDragOffset():0;
				
		if (fakeDragOffset == 0) {
			// keep in bounds
			keepInBounds(xDelta, yDelta, scrollDelta);

			// forward excess to viewpager
			if (Math.abs(scrollDelta.x) > 0.01f) {
				pagerOffset = (int) scrollDelta.x;
			}
		} else if (fakeDragOffset > 0) {

			// bubbling to the right
			if (xDelta > 0) {
				pagerOffset = (int)xDelta;
			} else if ((int)xDelta + fakeDragOffset > 0) {
				pagerOffset = (int)xDelta;
			} else {
				remainingX = xDelta - fakeDragOffset;
				pagerOffset = 0 - fakeDragOffset;
			}
			
			keepInBounds(remainingX, yDelta, scrollDelta);
			
		} else if (fakeDragOffset < 0) {
			// bubbling to the left
			if (xDelta < 0) {
				pagerOffset = (int)xDelta;
			} else if ((int)xDelta + fakeDragOffset < 0) {
				pagerOffset = (int)xDelta;
			} else {
				pagerOffset = 0 - fakeDragOffset;
				remainingX = xDelta - fakeDragOffset;
			}
			
			keepInBounds(remainingX, yDelta, scrollDelta);
		}
		
		// During a horizontal fling the pager gets 80% in integer maths: 25 becomes 20.
		if (pager != null && pager.isFakeDragActive()) {
			if (!horizontalScroller.isFinished()) {
				pagerOffset = pagerOffset * 80/100;
			}
			pager.fakeDragByPixels(pagerOffset);
		}

	}

	/**
	 * Starts both scrollers from position 0 and zeroes the last offsets so computeScroll's first
	 * deltas are measured from 0. It opens a fake drag if none is active so horizontal excess has
	 * somewhere to go.
	 */
	protected void startFling(float xVel, float yVel, float fric) {
		lastXOffset = lastYOffset = 0;
	
		horizontalScroller.startToTarget(0, xVel, fric, 0); // start
		verticalScroller.startToTarget(0, yVel, fric, 0); // start
		
		if (pager != null && !pager.isFakeDragActive()) {
			pager.startFakeDrag();	
		}
		
		invalidate();
	}
	
	/**
	 * Runs each frame in this order: horizontal fling, vertical fling, bounce, focus-rect
	 * animation, matrix animation. A finished horizontal fling ends the pager drag, a finished
	 * vertical fling starts a bounce, a finished bounce snaps vertically, and a finished matrix
	 * animation refits through refreshViewedRect.
	 */
	@Override
	public void computeScroll() {
		boolean invalidate = false;
		if (!horizontalScroller.isFinished()) { // Fling inertia deceleration
			horizontalScroller.setBounceOffset((pager != null && 
					pager.getFakeDragOffset() != 0) ? MAX_DISTANCE : 0);
			
			if (horizontalScroller.update()) {
				float value = horizontalScroller.getPosition();

				// Only whole-pixel changes are scrolled; fractional progress builds up in the
				// scroller position until it crosses a pixel.
				if (lastXOffset != (int)value) {
					// scroll image AND send excess to viewpager
					scrollImage(value - lastXOffset, 0);
					lastXOffset = (int) value;
				}
				invalidate = true;
				
			} else {
				if (pager != null) {
					pager.finishFakeDrag(999999);
				}
				invalidate = true;
			}
		}
		if (!verticalScroller.isFinished()) { // Fling inertia deceleration
			PointF offset = computeBoundsOffset(true, true, imageMatrix);
			verticalScroller.setBounceOffset(Math.abs(offset.y) > 0.1f ? MAX_DISTANCE : 0);

			if (verticalScroller.update()) {
				float value = verticalScroller.getPosition();

				if (lastYOffset != (int) value) {
					// fling
					scrollImage(0, value - lastYOffset);
					lastYOffset = (int) value;
				}
				invalidate = true;
				
			} else {
				startBounce(250);
				invalidate = true;
			}
		}
		if (!bounceScroller.isFinished()) {
			if (bounceScroller.update()) {
				// Applies the bounce as the change since the previous frame, not as an absolute
				// position.
				translateImage(0, bounceScroller.getPosition() - bounceScroller.getPrevPosition());
				invalidate = true;
			} else {
				snapToBounds(false, true);
				invalidate = true;
			}
		}
		if (!rectAnimator.isFinished()) {
			if (rectAnimator.update()) {
				focusRect.set(rectAnimator.getCurrent());
			}
			invalidate = true;
		}
		if (!matrixAnimator.isFinished()) {
			if (matrixAnimator.update()) {
				matrixAnimator.applyTo(imageMatrix);
			} else {
				// finish refresh focus rect
				refreshViewedRect();
			}
			invalidate = true;
		}
		if (invalidate)
			invalidate();

		super.computeScroll();
	}

	/**
	 * Restores full alpha at once, then animates the focus back to the whole image over the fade
	 * duration.
	 */
	@Override
	public void reset() {
		float originalAnimTime = BookViewerController.FADE_DURATION;
		zoomTo(255, 255, 0, null); // Restore original alpha
		this.setFocusRect(getContentsRect(), (int) (originalAnimTime)); // Animation
	}

	public void clearDrawable() {
		drawable = null;
	}
	
	/**
	 * Discards any pan or zoom by refitting viewedSrcRect, then recomputes focusRect in view space
	 * and baseScale from the new matrix.
	 */
	protected void refreshViewedRect() {
		imageMatrix.set(computeFitMatrix(viewedSrcRect));
		focusRect.set(viewedSrcRect);
		imageMatrix.mapRect(focusRect);
		baseScale = getMatrixValue(imageMatrix, Matrix.MSCALE_X);
	}

	/**
	 * Ends a pager drag still being carried by a horizontal fling, snaps the image, and stops all
	 * three scrollers. The rect and matrix animators keep running.
	 */
	public void stopAnimations() {
		if (!horizontalScroller.isFinished()) {
			if (pager != null) {
				pager.finishFakeDrag(999999);
			}
		}
		
		snapToBounds(true, true);
		
		horizontalScroller.stop();
		verticalScroller.stop();
		bounceScroller.stop();
	}
	
	public float getBaseScale() {
		return baseScale;
	}

	/**
	 * Image bounds in view coordinates as a new object on each call, or null without a drawable.
	 */
	protected RectF getBitmapRect() {
		if (drawable == null) return null;
		
		RectF bounds = new RectF(0, 0, drawable.getImageWidth(), drawable.getImageHeight());
		imageMatrix.mapRect(bounds);
		
		return bounds;
	}

	@Override
	public RectF getContentsRect() {
		BookPageDrawable drawable = this.getDrawable();		
		if (drawable != null) {
			return new RectF(0, 0, drawable.getImageWidth(), drawable.getImageHeight());
		}
		return null;
	}
	
	public BookPageDrawable getDrawable() {
		return drawable;
	}
	
	@Override
	public RectF getFocusRect() {
		return new RectF(focusRect);
	}

	/**
	 * Example: baseScale 0.8 gives max(1.6, 2) = 2; baseScale 1.5 gives 3.
	 */
	public float getMaxZoom() {
		return Math.max(getBaseScale()*2, MAX_ZOOM_FACTOR);
	}
	
	public float getScale() {
		return getMatrixScale(imageMatrix);
	}

    @Override
	public View getView() {
		return this;
	}

    public RectF getViewedSrcRect() {
		return new RectF(viewedSrcRect);
	}
	
    /**
     * Called through the Drawable callback registered in setImageDrawable. It re-runs
     * setImageDrawable on the same drawable, which resets viewedSrcRect outside fourcut mode and
     * re-samples the border colour. Outside fourcut mode it then refits and snaps, so pan and zoom
     * are lost.
     */
    @Override
	public void invalidateDrawable(Drawable who) {
		setImageDrawable(drawable);
		
		if (fourcutMode) {
			return;
		}
		
		refreshViewedRect();
		snapToBounds(true, true);
		invalidate();
		
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		ViewParent parent = getParent();
		// Only a direct SSViewPagerHorz parent is used. Otherwise pager stays null, touches reach
		// only the gesture detector, and onScroll does nothing.
		if (parent instanceof SSViewPagerHorz) {
			pager = (SSViewPagerHorz)parent;			
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// This clip is set before save, so restore at the end does not undo it.
		if (fourcutMode && viewedSrcRect != null) {
			canvas.clipRect(focusRect, Region.Op.INTERSECT);
		}

		canvas.save(Canvas.CLIP_SAVE_FLAG);
		if (maskPath != null) {
			// Any exception while applying the mask is ignored, and drawing continues without that
			// clip.
			try {
				maskPath.transform(imageMatrix, transformedMask);
				canvas.clipPath(transformedMask, Region.Op.INTERSECT);
			} catch (Exception e) {
			}
		}
		
		// The grey placeholder is drawn behind the viewed region only when the image is fully
		// opaque, so it does not show through during fades.
		if (imagePaint.getAlpha() == 255) {
			placeholderPaint.setColor(0xFF888888);
			imageMatrix.mapRect(mappedViewRect, viewedSrcRect);
			canvas.drawRect(mappedViewRect, placeholderPaint);			
		}
		
		imageMatrix.mapRect(mappedTopRect, topEdgeRect);
		imageMatrix.mapRect(mappedBottomRect, bottomEdgeRect);

		canvas.drawRect(mappedTopRect, borderPaint);
		canvas.drawRect(mappedBottomRect, borderPaint);

		if (drawable != null) {
			long b4draw = System.currentTimeMillis();
			// During a pager transition the image uses fourcutPaint instead of imagePaint, so the
			// two alphas can differ.
			if (pager != null && pager.isInTransition()) {
				drawable.drawWithMatrix(canvas, imageMatrix, fourcutPaint);				
			} else {
				drawable.drawWithMatrix(canvas, imageMatrix, imagePaint);
			}
		}
		canvas.restore();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		viewWidth = right - left;
		viewHeight = bottom - top;
		updateEdgeRects();
		
		if (drawable != null) {
			refreshViewedRect();
			snapToBounds(true, true);//fix it to the boundary
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!touchEnabled) {
			gestureDetector.onTouchEvent(ev);
			return true;
		}
		
		if (pager == null) {
			gestureDetector.onTouchEvent(ev);
			return true;
		}
		
		if (!fourcutMode) {
			scaleDetector.onTouchEvent(ev);
			
			final int action = ev.getAction();
			final int actionCode = action & MotionEvent.ACTION_MASK;
			
			if (actionCode == MotionEvent.ACTION_DOWN) {
				// A new touch stops running flings and bounces and opens a fresh fake drag.
				stopAnimations();
				pager.startFakeDrag();
				pinching = false;
				
				RectF rectF = getBitmapRect();
				atHorizontalEdge = rectF == null || (rectF.left >= -1) || (rectF.right <= getWidth()+1);
			}
			
			boolean dispatched = false;
			if (scaleDetector.isInProgress()) {
				pager.finishFakeDrag(9999999);
				pinching = true;
			}
			
			boolean pagerControlled = false;
			// Lifting the finger while the pager is displaced and the image was at a horizontal
			// edge lets the pager settle. The gesture detector is skipped, so no fling starts.
			if (actionCode == MotionEvent.ACTION_UP && (pager.getFakeDragOffset() != 0) && atHorizontalEdge) {
				pager.finishFakeDrag(700);
				pagerControlled = true;
			}
			if (!pinching && !pagerControlled) {
				dispatched = gestureDetector.onTouchEvent(ev);
			}
			
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE:
				break;
					
			case MotionEvent.ACTION_UP:
				// An ACTION_UP that started no fling ends the drag and bounces the image back.
				// There is no break, so the scale snap-back below also runs.
				if (!dispatched) {
					pager.finishFakeDrag(9999999);
					startBounce(250);
				}
			case MotionEvent.ACTION_POINTER_UP:
				
				// After a finger lifts, the scale is brought back into [baseScale, getMaxZoom()]
				// over 100 ms.
				if (getScale() < getBaseScale()) {
					zoomToCenter(getBaseScale(), 100);
				} else if (getScale() > getMaxZoom()) {
					zoomToCenter(getMaxZoom(), 100);
				}
				break;
			default:
			}
		} else {
			gestureDetector.onTouchEvent(ev);
		}
		return true;
	}
	
	public void setExternalGestureListener(GestureDetector.SimpleOnGestureListener externalGestureListener) {
		this.externalGestureListener = externalGestureListener;
	}
	
	@Override
	public void setFourcutMode(boolean mode) {
		fourcutMode = mode;
		if (!fourcutMode) {
			if (drawable != null) {
				viewedSrcRect.set(0, 0, drawable.getImageWidth(), drawable.getImageHeight());
			} else {
				viewedSrcRect.set(0, 0, 1, 1);
			}
		}
	}
	
	/**
	 * Detaches the callback from the old drawable before registering on the new one, so only the
	 * current drawable calls invalidateDrawable. The top pixel row is averaged per channel: if all
	 * three averages exceed 250, for example a pure-white row, the edge strips turn white;
	 * otherwise borderPaint keeps its colour. A refit happens only after the first layout.
	 */
	public void setImageDrawable(BookPageDrawable drawable) {
		int viewW = this.viewWidth;
		
		if (this.drawable != null) this.drawable.setCallback(null);
		this.drawable = drawable;
		if (this.drawable != null) {
			LogUtil2.logDebug("image", "setImageBitmap "+fourcutMode+" "+viewedSrcRect.toString());
			if (!fourcutMode) {
				viewedSrcRect.set(0, 0, this.drawable.getImageWidth(), this.drawable.getImageHeight());
			}
			this.drawable.setCallback(this);
			updateEdgeRects();
			
			Bitmap bitmap = this.drawable.getBitmap();
			
			if (bitmap != null && !bitmap.isRecycled()) {
				long rSum = 0;
				long gSum = 0;
				long bSum = 0;
				int width = bitmap.getWidth();
				for (int x=0; x<width; ++x) {
					int pixelValue = bitmap.getPixel(x, 0);
					int r = Color.red(pixelValue);
					int g = Color.green(pixelValue);
					int b = Color.blue(pixelValue);
					rSum += r;
					gSum += g;
					bSum += b;
				}
				
				long rAvg = rSum / width;
				long gAvg = gSum / width;
				long bAvg = bSum / width;
				
				if (rAvg > 250 && gAvg > 250 && bAvg > 250) {
					borderPaint.setColor(Color.WHITE);
				}
			} 
			
		} else {
			viewedSrcRect = new RectF(0, 0, 1, 1);
		}
		
		if (viewW > 0) {
			refreshViewedRect();
			snapToBounds(true, true);//fix it to the boundary
			invalidate();
		}
	}

	public void setLinkItems(Collection<LinkArea> items) {
		// Copies the collection, so later changes to the caller's collection do not affect hit
		// testing.
		linkItems = new ArrayList<LinkArea>(items);
	}

	/**
	 * Builds a closed polygon in image coordinates from the points in order; a null or empty list
	 * removes the mask.
	 */
	public void setMaskPointArrays(ArrayList<Point> maskPointArrays) {
		if (maskPointArrays == null || maskPointArrays.isEmpty()) {
			maskPath = null;			
		} else {
			maskPath = new Path();
			Point startPoint = maskPointArrays.get(0);
			maskPath.moveTo(startPoint.x, startPoint.y);
			for (int i=1; i<maskPointArrays.size(); ++i) {
				Point point = maskPointArrays.get(i);
				maskPath.lineTo(point.x, point.y);
			}
			maskPath.close();
		}
	}
	
	/**
	 * Locks each scroll gesture to horizontal, vertical or free on its first move, and routes taps
	 * to link areas or the external listener.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		static final int DIRECTION_UNDECIDED = 0;
		static final int DIRECTION_FREE = 1;
		static final int DIRECTION_VERTICAL = 2;
		static final int DIRECTION_HORIZONTAL = 3;
		
		float lastRawX = 0;
		float lastRawY = 0;
		int scrollDirection = DIRECTION_UNDECIDED;
		PointF touchPoint = new PointF();
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			BookViewerController controller = BookViewerController.getInstance();
			if (controller.isTapEnabled()) {
				if (!singlePageMode) {
					BookViewerController.Page page = controller.getPage(pageIndex);
					int firstItem = page.firstItem;
					PointF location = mapToImage(new PointF(e.getX(), e.getY()));
	
					for (int i=page.firstItem; i<= page.lastItem; ++i) {
						if (controller.getItem(i).getRect().contains((int)location.x, (int)location.y)) {
							firstItem = i;
							break;
						}
					}
					controller.setFourcutModeAt(!controller.isFourcutMode(), firstItem);
				} else {
					controller.setFourcutModeAt(!controller.isFourcutMode(), alternatePageIndex);
				}
			}
			return super.onDoubleTap(e);
		}
	
		@Override
		public boolean onDown(MotionEvent e) {
			lastRawX = e.getRawX();
			lastRawY = e.getRawY();
			scrollDirection = DIRECTION_UNDECIDED;
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean invalidate = false;
			if (externalGestureListener != null) {
				externalGestureListener.onFling(e1, e2, velocityX, velocityY);
			}
			
			if (!fourcutMode) {
				boolean fling = true;
				int frameInterval = 400; // 400 millisec interval
				
				float flingFriction = 0.3f; // Factor to slow down inertia.
				
				float xVel = ((float)frameInterval) * velocityX / 1000 * flingFriction;
				float yVel = ((float)frameInterval) * velocityY / 1000 * flingFriction;
				
				if (scrollDirection == DIRECTION_VERTICAL) {
					xVel = 0;
				} else if (scrollDirection == DIRECTION_HORIZONTAL) {
					yVel = 0;
				}
				if (fling) {
					startFling(xVel, yVel, frameInterval);
					invalidate = true;
				}
				
				if (invalidate) {
					invalidate();
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, final MotionEvent e2,
				final float distanceX, final float distanceY) {
			if (pager == null) {
				// Not attached yet..
				return false;
			}

			float deltaX = lastRawX - e2.getRawX();
			float deltaY = lastRawY - e2.getRawY();	
			lastRawX = e2.getRawX();
			lastRawY = e2.getRawY();
			
			if (!fourcutMode) {
				float usedDeltaX = 0;
				float usedDeltaY = 0;
				
				if (scrollDirection == DIRECTION_UNDECIDED) {
					// Decide only once per scrolling gesture
					float gradient = Math.abs(deltaY) / Math.max(0.01f, Math.abs(deltaX));
					if (gradient < HORIZONTAL_ANGLE_LIMIT) {
						scrollDirection = DIRECTION_HORIZONTAL;
					} else if (gradient > VERTICAL_ANGLE_LIMIT) {
						scrollDirection = DIRECTION_VERTICAL;
					} else {
						scrollDirection = DIRECTION_FREE;
					}
				}

				if (e2.getPointerCount() == 1) {
					// Single point is for image scroll
					if (scrollDirection == DIRECTION_HORIZONTAL) {
						usedDeltaX = deltaX;
					} else if (scrollDirection == DIRECTION_VERTICAL) {
						usedDeltaY = deltaY;
					} else {
						usedDeltaX = deltaX;
						usedDeltaY = deltaY;
					}
				} else {
					usedDeltaX = deltaX;
					usedDeltaY = deltaY;
				}
				
				// Only single-pointer moves outside a pinch pan the image; the multi-pointer
				// branch above picks deltas, but they are not applied.
				if (e1.getPointerCount() <= 1 && e2.getPointerCount() <= 1 && !scaleDetector.isInProgress()) {
					scrollImage(-usedDeltaX, -usedDeltaY);
					invalidate();
				}
			}
			
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// In case of controller none, this should be ignored
			if (BookViewerController.getInstance() != null && BookViewerController.getInstance().isTapEnabled()) {
				PointF p = mapToImage(new PointF(e.getX(), e.getY()));
				for (LinkArea bookLinkItem : linkItems) {
					if (bookLinkItem.area.contains(p.x, p.y)) {
						bookLinkItem.listener.onTap(bookLinkItem);
						return true;
					}
				}				
				if (externalGestureListener != null) {
					externalGestureListener.onSingleTapConfirmed(e);
				}
				return true;
			} else {
				return super.onSingleTapConfirmed(e);
			}
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// In case of controller none, this should be ignored
			if (BookViewerController.getInstance() != null && !BookViewerController.getInstance().isTapEnabled()) {
				PointF p = mapToImage(new PointF(e.getX(), e.getY()));
				for (LinkArea bookLinkItem : linkItems) {
					if (bookLinkItem.area.contains(p.x, p.y)) {
						bookLinkItem.listener.onTap(bookLinkItem);
						return true;
					}
				}
				if (externalGestureListener != null) {
					externalGestureListener.onSingleTapUp(e);
				}
				return true;
			} else {
				return super.onSingleTapUp(e);
			}
		}
	}
	
	/**
	 * Computes the scale from the span change since the pinch began, relative to the view
	 * diagonal, instead of multiplying per-event factors.
	 */
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		float lastScale = 1;
		float lastSpan = 1;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float w = BookPageView.this.viewWidth;
			float h = BookPageView.this.viewHeight;
			
			float kDeltaScale = 3;
			// Example: view 1080×1920 has a diagonal of about 2203; a span 400 px wider gives 1 +
			// 400/2203 × 3 ≈ 1.545 times the starting scale.
			double z = (1+(detector.getCurrentSpan() - lastSpan)/Math.sqrt(w*w + h*h) * kDeltaScale) * lastScale;
			float newScale = (float) z;
			
			// (s + 2 × base) / 3 pulls the value toward base: with base 1, 0.7 becomes 0.9. The
			// result is then held within [0.5 × base, 2 × maxZoom], and release snaps it back
			// further.
			if (newScale < getBaseScale()) {
				// Damp the zoom-out below the base scale
				newScale = (newScale + getBaseScale()*2)/3;
			} 
			newScale = Math.min(getMaxZoom()*2, Math.max(newScale, MIN_SCALE_FACTOR*getBaseScale()));
			
			applyZoom(newScale, detector.getFocusX(), detector.getFocusY());
			zoomState = 1;
			invalidate();
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Fixes the reference scale and span for the whole pinch.
			lastScale = getScale();
			lastSpan = Math.abs(detector.getCurrentSpan());
			
			return super.onScaleBegin(detector);
		}
	}

	/**
	 * area is in image coordinates, since taps are mapped through mapToImage before the contains
	 * test.
	 */
	public static class LinkArea {
		public RectF area = null;
		public LinkListener listener = null;
		
		public LinkArea(RectF area, LinkListener listener) {
			this.area = area;
			this.listener = listener;
		}

		public static interface LinkListener {
			public void onTap(LinkArea bookLinkItem);
		}
	}

}
