/*
 * A RelativeLayout that inflates a layout holding a horizontal and a vertical pager and switches
 * between them according to the controller's view mode. applyViewMode gives the active pager an
 * adapter built from the controller, detaches the other pager's adapter, jumps to the requested
 * cut and cross-fades the two pagers. The shared animation listener then hides the inactive pager
 * when a fade ends. moveToCut, moveToPrevPage and moveToNextPage turn cut or page requests into
 * calls on whichever pager the controller's mode selects. setBookViewerController must run before
 * applyViewMode or any navigation, because the constructors leave the controller null and those
 * methods use it.
 */
package kr.co.sysavan.sspbooklib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import kr.co.sysavan.sspatcher.LogUtil2;

public class SSComicViewerView extends RelativeLayout {
    BookViewerController bookViewerController;
    SSViewPagerHorz horzViewPager;
    SSViewPagerVert vertViewPager;
    // Shows only the pager of the current view mode once the cross-fade ends
    Animation.AnimationListener animListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation p_anim) {
            // Both fade animations share this listener, so it runs twice per switch, and each run
            // sets the same visibilities from the current mode. In None mode neither branch
            // matches, so the visibilities set by applyViewMode stay as they are.
            if (SSComicViewerView.this.bookViewerController.getViewMode() == BookViewerController.ViewMode.Horizontal) {
                SSComicViewerView.this.horzViewPager.setVisibility(View.VISIBLE);
                SSComicViewerView.this.vertViewPager.setVisibility(View.INVISIBLE);
            } else if (SSComicViewerView.this.bookViewerController.getViewMode() == BookViewerController.ViewMode.Vertical) {
                SSComicViewerView.this.horzViewPager.setVisibility(View.INVISIBLE);
                SSComicViewerView.this.vertViewPager.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation p_anim) {
        }

        @Override
        public void onAnimationStart(Animation p_anim) {
        }
    };
    /**
     * Both animations are loaded in initViews from the platform fade resources, with the duration
     * set to 500 ms.
     */
    Animation fadeInAnim = null;
    Animation fadeOutAnim = null;

    public SSComicViewerView(Context context) {
        super(context);
        this.bookViewerController = null;
        this.horzViewPager = null;
        this.vertViewPager = null;
        initViews();
    }

    public SSComicViewerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.bookViewerController = null;
        this.horzViewPager = null;
        this.vertViewPager = null;
        initViews();
    }

    public SSComicViewerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.bookViewerController = null;
        this.horzViewPager = null;
        this.vertViewPager = null;
        initViews();
    }

    void initViews() {
        // The layout is inflated with attachToRoot true, so its pagers become children of this
        // view. The casts below assume the layout declares these ids with these pager types.
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.sscomicviewerview, this, true);
        this.horzViewPager = (SSViewPagerHorz) findViewById(R.id.viewer_horizontal);
        this.vertViewPager = (SSViewPagerVert) findViewById(R.id.viewer_vertical);
        this.fadeInAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        this.fadeInAnim.setDuration(500L);
        this.fadeOutAnim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        this.fadeOutAnim.setDuration(500L);
        this.fadeInAnim.setAnimationListener(this.animListener);
        this.fadeOutAnim.setAnimationListener(this.animListener);
    }

    public void moveToCut(int p_cutNo, boolean p_smooth, boolean p_animation) {
        int currCut = -1;
        // Cut numbers outside 0 to itemCount-1 are ignored. In horizontal mode the current cut is
        // taken as the first item of the shown page. For example, if page 3 holds cuts 6 to 8 and
        // cut 7 is requested, currPage equals newPageNo, so the horizontal pager does not move.
        if (p_cutNo >= 0 && p_cutNo < this.bookViewerController.getItemCount()) {
            BookViewerController.ViewMode viewMode = this.bookViewerController.getViewMode();
            int currPage;
            if (viewMode == BookViewerController.ViewMode.Horizontal) {
                currPage = this.horzViewPager.getCurrentPageNo();
                BookViewerController.Page page = this.bookViewerController.getPage(currPage);
                currCut = page.firstItem;
            } else if (viewMode == BookViewerController.ViewMode.Vertical) {
                currCut = this.vertViewPager.getCurrentCutNo();
                currPage = this.vertViewPager.getCurrentPageNo();
            } else {
                // In None mode currPage and currCut stay -1, and neither mode branch below moves a
                // pager.
                currPage = -1;
            }
            LogUtil2.logInfo("vv", "moveCut " + currCut + "->" + p_cutNo);
            BookViewerController.PageSlot pageSlot = this.bookViewerController.getItem(p_cutNo);
            if (pageSlot != null) {
                short newPageNo = pageSlot.page.pageNumber;
                // Horizontal mode moves only when the page differs, and vertical mode only when
                // the cut differs. The pagers receive p_animation before p_smooth.
                if (currPage != newPageNo || currCut != p_cutNo) {
                    if (viewMode == BookViewerController.ViewMode.Horizontal) {
                        if (currPage != newPageNo) {
                            this.horzViewPager.setCurrentPage(newPageNo, p_animation, p_smooth);
                        }
                    } else if (viewMode == BookViewerController.ViewMode.Vertical && currCut != p_cutNo) {
                        this.vertViewPager.setCurrentCut(p_cutNo, p_animation, p_smooth);
                    }
                }
            }
        }
    }

    /**
     * Both pagers are made visible first so both fades can be seen. moveToCut branches on the
     * controller's mode rather than p_mode, so it moves the new pager only if the controller
     * already reports p_mode. p_smooth matters only in Vertical mode, where it selects the scaled
     * adapter.
     */
    protected void applyViewMode(BookViewerController.ViewMode p_mode, boolean p_smooth, int p_currCut) {
        this.horzViewPager.setVisibility(View.VISIBLE);
        this.vertViewPager.setVisibility(View.VISIBLE);
        switch (p_mode) {
            case Horizontal:
                // The read-direction flag is true unless the controller's page side is Right.
                this.horzViewPager.setReadDirection(this.bookViewerController.getPageSide() != BookViewerController.PageSide.Right);
                // The adapter is attached before moveToCut, so the pager holds pages when it is
                // asked to move. The controller also receives this pager's page-change callbacks.
                this.horzViewPager.setAdapter(new CutPagerAdapter(this.bookViewerController));
                this.horzViewPager.setOnPageChangeListener(this.bookViewerController);
                moveToCut(p_currCut, false, false);
                this.vertViewPager.setAdapter(null);
                this.horzViewPager.startAnimation(this.fadeInAnim);
                this.vertViewPager.startAnimation(this.fadeOutAnim);
                return;
            case Vertical:
                BasePageAdapter adapter = p_smooth ? new ScaledPageAdapter(this.bookViewerController) : new VerticalPageAdapter(this.bookViewerController);
                // The adapter is refreshed before it is attached, so the pager starts from current
                // controller data.
                adapter.refresh();
                this.vertViewPager.setAdapter(adapter);
                moveToCut(p_currCut, false, false);
                this.horzViewPager.setAdapter(null);
                this.horzViewPager.startAnimation(this.fadeOutAnim);
                this.vertViewPager.startAnimation(this.fadeInAnim);
                return;
            // Both pagers are hidden at once and their adapters detached, with no fade.
            case None:
                this.horzViewPager.setVisibility(View.INVISIBLE);
                this.vertViewPager.setVisibility(View.INVISIBLE);
                this.horzViewPager.setAdapter(null);
                this.vertViewPager.setAdapter(null);
                return;
            default:
                return;
        }
    }

    public void refreshAdapters() {
        // The vertical adapter is notified with notifyDataSetChanged and the horizontal one with
        // notifyChanged. Each call is skipped when that pager has no adapter, so after
        // applyViewMode only the active pager is refreshed.
        if (this.vertViewPager.getAdapter() != null) {
            this.vertViewPager.getAdapter().notifyDataSetChanged();
        }
        if (this.horzViewPager.getAdapter() != null) {
            this.horzViewPager.getAdapter().notifyChanged();
        }
    }

    public void moveToPrevPage() {
        BookViewerController.ViewMode vm = this.bookViewerController.getViewMode();
        if (vm == BookViewerController.ViewMode.Horizontal) {
            // The page before the controller's current page is looked up, and the view moves to
            // its first cut with animation and smoothing. A null page leaves the view unchanged.
            // Vertical mode steps back one cut instead of a whole page.
            BookViewerController.Page page = this.bookViewerController.getPage(this.bookViewerController.getCurrentPage() - 1);
            if (page != null) {
                moveToCut(page.firstItem, true, true);
            }
        } else if (vm == BookViewerController.ViewMode.Vertical) {
            this.vertViewPager.scrollToPrevCut();
        }
    }

    public void moveToNextPage() {
        BookViewerController.ViewMode vm = this.bookViewerController.getViewMode();
        if (vm == BookViewerController.ViewMode.Horizontal) {
            // This mirrors moveToPrevPage: it uses the following page's first cut, or the next cut
            // in vertical mode.
            BookViewerController.Page page = this.bookViewerController.getPage(this.bookViewerController.getCurrentPage() + 1);
            if (page != null) {
                moveToCut(page.firstItem, true, true);
            }
        } else if (vm == BookViewerController.ViewMode.Vertical) {
            this.vertViewPager.scrollToNextCut();
        }
    }

    protected void setBookViewerController(BookViewerController p_controller) {
        // The vertical pager also receives a reference back to this view.
        this.bookViewerController = p_controller;
        this.vertViewPager.setSSComicViewerView(this);
    }
}
