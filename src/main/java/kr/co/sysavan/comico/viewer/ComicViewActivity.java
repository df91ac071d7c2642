/*
 * Runs the comic reading screen. It takes the current book from BookManager, chooses a
 * right-to-left or left-to-right layout, and drives one static BookViewerController through the
 * BookListener declared here. Opening depends on the ad type: with common ads on 3G or Wifi, the
 * book opens only after the interstitial handler reports that it finished; in every other case it
 * opens at once. After onOpened it builds the thumbnail strip, offers to resume, and applies the
 * saved settings. Each page change saves the position in the background, refreshes the thumbnails
 * and page counter, and polls until the page is ready. When the activity finishes, it tears down
 * the viewer and any foreground download.
 */
package kr.co.sysavan.comico.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentanix.adlib.AdlibActivity;
import com.rentanix.adlib.AdlibAdViewContainer;

import kr.co.sysavan.comico.ActivityRegistry;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.TapjoyManager;
import kr.co.sysavan.comico.ads.AdConfig;
import kr.co.sysavan.comico.control.BookManager;
import kr.co.sysavan.comico.control.BookManager.DownloadItem;
import kr.co.sysavan.comico.control.ComicoWebView;
import kr.co.sysavan.comico.control.ComicoWebView.ComicoWebViewListener;
import kr.co.sysavan.comico.control.DownloadManager;
import kr.co.sysavan.comico.control.DownloadManager.DownloadListener;
import kr.co.sysavan.comico.control.DownloadManager.FileInfo;
import kr.co.sysavan.comico.control.DownloadTask;
import kr.co.sysavan.comico.control.DownloadTask.TaskResult;
import kr.co.sysavan.comico.control.DownloadTask.TaskState;
import kr.co.sysavan.comico.model.Book;
import kr.co.sysavan.comico.model.KeyValueStore;
import kr.co.sysavan.comico.ui.MainFrame;
import kr.co.sysavan.comico.ui.MyComicActivity;
import kr.co.sysavan.halib.BitmapPool;
import kr.co.sysavan.halib.ImageDecoder;
import kr.co.sysavan.halib.Interpolators;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.UpdatePatcher;
import kr.co.sysavan.sspatcher.WebLog;
import kr.co.sysavan.sspbooklib.BookListener;
import kr.co.sysavan.sspbooklib.BookViewerController;
import kr.co.sysavan.sspbooklib.BookViewerController.Page;
import kr.co.sysavan.sspbooklib.BookViewerController.ViewMode;
import kr.co.sysavan.sspbooklib.CutView;
import kr.co.sysavan.sspbooklib.SSComicViewerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the download listener for the current book, so progress and result callbacks from
 * the shared download item update this screen's status bar, spinner and retry dialogs.
 */
public class ComicViewActivity extends AdlibActivity implements DownloadListener {

	public static final String TAG = "ComicViewer";

	/**
	 * Both request codes are handled the same way in onActivityResult: the viewer settings are
	 * read again and applied.
	 */
	static final private int REQUEST_SETTING = 1000;

	private static final int REQUEST_RESULT = 1001;

	/**
	 * Static, so one controller is shared across instances of this activity. openBook builds it
	 * only while it is null, and closeBook destroys it and sets it back to null. For that reason
	 * every callback here checks for null before using it.
	 */
	public static BookViewerController bookViewer = null;
	
	/**
	 * Show animations ease out (decelerate) and hide animations ease in (accelerate). Both
	 * interpolators are assigned in loadAnimations.
	 */
	static private final Interpolator decelerateInterpolator = new Interpolators.CubicEaseOut();
	static private final Interpolator accelerateInterpolator = new Interpolators.CubicEaseIn();

	// Animations
	private Animation hideTopMenuAnimation = null;
	private Animation hideTopMenuReverseAnimation = null;
	private Animation hideThumbnailAnimation = null;
	private Animation showTopMenuAnimation = null;
	private Animation showBottomMenuAnimation = null;
	private RelativeLayout topMenuLayout = null;
	private RelativeLayout bottomMenuLayout = null;
	private RelativeLayout thumbnailLayout = null;
	private SSComicViewerView comicViewerView = null;
	private LinearLayout thumbnailContainer = null;
	private LinearLayout downloadWaitLayout = null;
	private ThumbnailScroller thumbnailScroller = null;
	private ThumbnailItemView coverThumbnail = null;
	/**
	 * Cut number loaded in onOpened. Any value above zero brings up the resume dialog, and the
	 * "move" button jumps to this cut.
	 */
	private int lastReadPage = 0;

	private Handler handler = null;
	private ProgressBar downloadProgressBar = null;
	private ProgressBar spinProgressBar = null;
	/**
	 * The download item for the current book, if one exists when the book opens. This activity
	 * adds itself to its listeners, removes itself on finish, and cancels the download then only
	 * if it is a foreground download.
	 */
	private DownloadItem downloadTask = null;
	private ImageButton downloadButton = null;
	private TextView downloadStatusText = null;
	private RelativeLayout cpmBannerLayout = null;
	private RelativeLayout cpcBannerLayout = null;
	/**
	 * Starts true. applySettings overwrites it, but only while a viewer exists.
	 */
	private boolean volumeKeyPaging = true;
	/**
	 * Created in openBook and dismissed and set to null in onOpened, so the wait spinner covers
	 * the time the viewer spends opening.
	 */
	public ProgressDialog progressDialog = null;
	public Book currentComic = null;
	/**
	 * Set in onCreate from the book's read direction. It picks the layout file, the thumbnail
	 * order, the side of the back arrow on the web page, and the guide image.
	 */
	public boolean rightToLeft = true;
	/**
	 * Makes sure the posted full scroll in scrollThumbnailsToCurrent happens only on its first
	 * call.
	 */
	public boolean initialScrollDone =  false;
	
	/**
	 * Chosen per book by getAdType. Common shows the library interstitial and banner, House shows
	 * the book's own BannerAdView, and None shows neither.
	 */
	enum AdType {
		None, Common, House
	}
	
    private AdlibAdViewContainer adContainer = null;
	
	/**
	 * Looks up the report button and sets it to GONE if the layout has one.
	 */
	private void setupErrorButton() {
		final Button button = (Button)findViewById(R.id.btn_error);
		if(button == null)
			return;
		button.setVisibility(View.GONE);
		
		if(button.getVisibility() != View.VISIBLE)
			return;
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String reasons[] = { "글자 잘림", "컷 영역 이상", "컷 순서 이상", "이미지 깨짐", "그 외" };
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						if(currentComic == null || bookViewer == null)
							return;
						try {
							int currentCutNo = bookViewer.getCurrentItem();
							int currentPageNo = bookViewer.getCurrentPage();
							String xmlID = "";
							String imgFile = "";
							Page page = bookViewer.getPage(currentPageNo);
							if (page != null) {
								if (page instanceof BookViewerController.ImagePage) {
									BookViewerController.ImagePage imagePage = (BookViewerController.ImagePage)page;
									xmlID = imagePage.key;
									imgFile = imagePage.imagePath;
								}
							}

							JSONObject jsonData = new JSONObject();
							jsonData.put("event", "error_page");
							jsonData.put("reason", reasons[which]);
							jsonData.put("time", WebLog.getTimestamp());
							jsonData.put("cut_no", currentCutNo);
							jsonData.put("page_no", currentPageNo);
							jsonData.put("xml_id", xmlID);
							jsonData.put("img_filename", imgFile);
							jsonData.put("book_name", currentComic.booksetName);
							jsonData.put("project_id", currentComic.projectId);
							jsonData.put("package_id", currentComic.packageId);
							WebLog.getInstance().enqueueLog(jsonData.toString());

							ComicoUtils.showToast("신고가 접수되었습니다.");
						} catch (JSONException e) {
						}
					}
				};

				new AlertDialog.Builder(ComicViewActivity.this).setTitle("신고하고자 하는 이유를 선택하세요.").setItems(reasons, listener)
				.setNegativeButton("취소", null).show();
			}
		});
	}
	
	/**
	 * Finds the views, picks the banner slot, hides every menu, and sets the listeners. It then
	 * starts opening the book, either at once or after the interstitial. onCreate calls this
	 * before loadAnimations, so nothing here may use the animation fields.
	 */
	private void initViews() {

		ImageButton btnTop10 = (ImageButton) findViewById(R.id.btn_top10);
		btnTop10.setImageResource(AppConfig.useGuts19 ? R.drawable.btn_store19 : R.drawable.btn_store);
		topMenuLayout = (RelativeLayout) findViewById(R.id.layout_menu_top);
		bottomMenuLayout = (RelativeLayout) findViewById(R.id.layout_menu_bottom);
		thumbnailLayout = (RelativeLayout) findViewById(R.id.layout_thumbnail);
		downloadWaitLayout = (LinearLayout) findViewById(R.id.layout_wait_download);
		downloadProgressBar = (ProgressBar) findViewById(R.id.pbar_download);
		spinProgressBar = (ProgressBar) findViewById(R.id.pbar_spin);
		downloadButton = (ImageButton) findViewById(R.id.btn_download);
		downloadStatusText = (TextView) findViewById(R.id.text_downloadstat);
		
		// Logged-in users get the top banner slot and everyone else gets the bottom one. The slot
		// not used is hidden, and cpcBannerLayout always points at the one in use.
		if(AppConfig.loggedIn)
		{
			cpcBannerLayout = (RelativeLayout) findViewById(R.id.layout_banner_cpc_top);
			findViewById(R.id.layout_banner_cpc_bottom).setVisibility(View.GONE);
		}
		else
		{
			cpcBannerLayout = (RelativeLayout) findViewById(R.id.layout_banner_cpc_bottom);
			findViewById(R.id.layout_banner_cpc_top).setVisibility(View.GONE);
		}
		
		cpmBannerLayout = (RelativeLayout) findViewById(R.id.layout_banner_cpm);
		// Every menu starts hidden. onMenuToggled and onSliderVisibilityChanged show them later.
		topMenuLayout.setVisibility(View.GONE);
		bottomMenuLayout.setVisibility(View.GONE);
		thumbnailLayout.setVisibility(View.GONE);
		downloadWaitLayout.setVisibility(View.GONE);
		
		this.comicViewerView = (SSComicViewerView) findViewById(R.id.bookviewer);

		this.thumbnailScroller = (ThumbnailScroller) findViewById(R.id.thumbnail_scrollview);
		// Scrolling the strip loads thumbnails that came into view, recycles ones that left, and
		// pushes back the viewer's automatic hiding of the UI.
		thumbnailScroller.setOnScrollListener(new ThumbnailScroller.ScrollListener() {

			@Override
			public void onScrolled() {

				updateThumbnails();
				if (bookViewer != null) {
					bookViewer.scheduleHideUi();
				}

			}
		});
		
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for the current book again, with this activity as the listener. It uses
				// currentComic, which is null after onPause sees the activity finishing.
				BookManager.getInstance().downloadAndRead(ComicViewActivity.this, currentComic.id, true, ComicViewActivity.this, false);
			}
		});

		this.thumbnailContainer = (LinearLayout) findViewById(R.id.thumbnail_container);

		if (getAdType() == AdType.Common) {
			UpdatePatcher.NetworkType type = UpdatePatcher.getInstance().getCurrentNetworkType();
			// Only 3G and Wifi load the interstitial. On any other network type the book opens
			// right away with no ad.
			if (type == UpdatePatcher.NetworkType.ThreeG || type == UpdatePatcher.NetworkType.Wifi) {
				loadFullInterstitialAd(new Handler() {
					public void handleMessage(Message msg) {
						try {
							switch (msg.what) {
							// Codes 1 and -1 only log. The book opens only on 8526 and 8527, the
							// cases logged as all-failed and closed. If neither arrives, the book
							// never opens on this path.
							case 1:
								Log.d("ADLIBr", "[Interstitial] onReceiveAd " + (String) msg.obj);
								break;
							case -1:
								Log.d("ADLIBr", "[Interstitial] onFailedToReceiveAd " + (String) msg.obj);
								break;
							case 8526:
								Log.d("ADLIBr", "[Interstitial] All Failed.");
								openBook();
								break;
							case 8527:
								Log.d("ADLIBr", "[Interstitial] onClosedAd " + (String) msg.obj);
								openBook();
								break;
							}
						} catch (Exception e) {
							// Any exception while handling the message is swallowed, so a cast
							// failure on msg.obj has no effect beyond skipping that case.
							;
						}
					}
				});
			} else
				openBook();
		} else
			openBook();
		
		// For common ads, the library banner container goes into the chosen banner slot. The
		// slot's layout params are then replaced with wrap-content LinearLayout params before it
		// is shown.
		if (getAdType() == AdType.Common) {
            adContainer = new AdlibAdViewContainer(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            adContainer.setLayoutParams(lp);
            
            cpcBannerLayout.addView(adContainer);
            LinearLayout.LayoutParams h_layParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cpcBannerLayout.setLayoutParams(h_layParams);
            cpcBannerLayout.setVisibility(View.VISIBLE);
            bindAdsContainer(adContainer);
        }
	}

	
	/**
	 * Loads the slide animations for the menus. Each one stays in its field and is reused on every
	 * toggle. The same show animation instance runs on both the thumbnail strip and the bottom
	 * menu.
	 */
	private void loadAnimations() {
		this.showBottomMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.topmenu_up);
		showBottomMenuAnimation.setInterpolator(decelerateInterpolator);
		
		this.hideTopMenuReverseAnimation = AnimationUtils.loadAnimation(this, R.anim.topmenu_reverse_up);
		hideTopMenuReverseAnimation.setInterpolator(accelerateInterpolator);
		
		this.hideThumbnailAnimation = AnimationUtils.loadAnimation(this, R.anim.menu_thumbnail_reverse_up);
		hideThumbnailAnimation.setInterpolator(accelerateInterpolator);
		
		this.showTopMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.topmenu_down);
		showTopMenuAnimation.setInterpolator(decelerateInterpolator);
		
		this.hideTopMenuAnimation = AnimationUtils.loadAnimation(this, R.anim.topmenu_reverse_down);
		hideTopMenuAnimation.setInterpolator(accelerateInterpolator);
		
		// A view animation does not change visibility when it ends. Without this listener, the
		// menus would jump back into view once the slide-out finished.
		this.hideTopMenuAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				topMenuLayout.setVisibility(View.GONE);
				bottomMenuLayout.setVisibility(View.GONE);
				thumbnailLayout.setVisibility(View.GONE);
			}
		});
		// Makes the top and bottom menus visible at the end of the slide-in. onMenuToggled has
		// already set them visible before starting it.
		this.showTopMenuAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				topMenuLayout.setVisibility(View.VISIBLE);
				bottomMenuLayout.setVisibility(View.VISIBLE);
			}
		});
		
		hideTopMenuReverseAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}
	
	private void clearTransientState() {
	}

	/**
	 * Worked cases: no book gives None. showAd with an ad object gives House. showAd with a null
	 * ad gives Common. showAd false gives None.
	 */
	private AdType getAdType() {
		if (currentComic == null) {
			return AdType.None;
		} else if (currentComic.showAd) {
			if (currentComic.ad != null) {
				return AdType.House;
			} else
				return AdType.Common;
		}
		return AdType.None;
	}

	/**
	 * Sets the click listeners on the back, settings and top-10 buttons. It runs on every viewer
	 * reset and again in onOpened, and each call replaces the earlier listeners.
	 */
	private void setupButtons() {
		ImageButton btnPrev = (ImageButton) findViewById(R.id.btn_prev);
		ImageButton btnSetting = (ImageButton) findViewById(R.id.btn_setting);
		ImageButton btnTop10 = (ImageButton) findViewById(R.id.btn_top10);

		btnPrev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

				// Runs after finish(). If BookManager was paused, the dummy main screen starts and
				// the paused flag is cleared, the same steps onBackPressed takes.
				if (BookManager.getInstance().isPaused()) {
					MainFrame.startDummy(ComicViewActivity.this);
					BookManager.getInstance().setPaused(false);
				}
			}
		});
		
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The settings screen class comes from the registry by key. Auto-flip is turned
				// off while settings are open, and onActivityResult turns it back on from the
				// stored settings.
				ActivityRegistry registry = ActivityRegistry.getInstance();
				Class<?> activityClass = registry.getScreen("setting");

				Intent intent = new Intent(ComicViewActivity.this, activityClass);
				if (bookViewer != null) {
					bookViewer.setAutoFlip(false);
				}
				startActivityForResult(intent, REQUEST_SETTING);
			}
		});

		btnTop10.setOnClickListener(new View.OnClickListener() {
			// One confirm listener is shared by every click. Confirming finishes this screen and
			// opens the main frame on tab "tab3".
			DialogInterface.OnClickListener moveListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
					MainFrame.startWithTab(ComicViewActivity.this, "tab3", null);
				}
			};

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(ComicViewActivity.this).setTitle(ComicoUtils.getString(R.string.notice))
						.setMessage(ComicoUtils.getString(R.string.move_to_top10)).setPositiveButton(ComicoUtils.getString(R.string.move), moveListener)
						.setNegativeButton(ComicoUtils.getString(R.string.close), null).show();
			}
		});
	}

	/**
	 * Needs currentComic, with its npk local path, to be non-null. A second call does not reopen
	 * an existing viewer; it only reapplies the page side.
	 */
	private void openBook() {
		if (bookViewer == null) {
			progressDialog = ProgressDialog.show(ComicViewActivity.this, "", ComicoUtils.getString(R.string.wait), true);
			bookViewer = BookViewerController.getInstance();
			// bookListener receives the viewer's callbacks from here on, including onOpened, which
			// dismisses the dialog created above.
			bookViewer.init(this, bookListener);

			// Attaches to a download already under way for this book, so its progress shows on
			// this screen.
			downloadTask = BookManager.getInstance().findDownloadItemByBookId(currentComic.id);
			if (downloadTask != null) {
				downloadTask.listeners.add(this);
			}
			
			FileInfo fileInfo = DownloadManager.getInstance().getFileInfo(currentComic.npk.localPath);
			bookViewer.setTapEnabled(false);
			// The initial view mode and four-cut flag come from the saved settings, and later
			// changes arrive through applySettings.
			bookViewer.open(this.comicViewerView, fileInfo.filePath, currentComic.projectId, currentComic.packageId,
					SettingActivity.isHorizontalMode(this) ? ViewMode.Horizontal : ViewMode.Vertical, SettingActivity.isFourcutMode(this));
		}

		// Runs on every call, whether the viewer was just created or already existed.
		bookViewer.setPageSide(rightToLeft);
	}

	/**
	 * Destroys the shared controller and sets it to null, so the next openBook builds a new one.
	 */
	private void closeBook() {
		if (bookViewer != null) {
			bookViewer.destroy();
			bookViewer = null;
		}
	}
	
	public void onReady() {
	}

	/**
	 * Hides the spinner for every result. A retry or notice dialog appears only when the
	 * download-wait overlay is visible, meaning the reader is waiting on a page that is not ready.
	 */
	@Override
	public void onFinished(DownloadTask task, String bookEntryId, String filePath, TaskResult result) {

		LogUtil2.logInfo(TAG, "downloadComplete - " + result);

		spinProgressBar.setVisibility(View.INVISIBLE);
		if (result == TaskResult.ConnectionFailed) {
			downloadButton.setVisibility(View.VISIBLE);
			downloadStatusText.setText(ComicoUtils.getString(R.string.network_problem));

			if (downloadWaitLayout.getVisibility() == View.VISIBLE) {
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setMessage(ComicoUtils.getString(R.string.network_problem_retry))
						.setPositiveButton(ComicoUtils.getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retrying asks for the same book with this activity as the
								// listener, so later progress callbacks return here.
								BookManager.getInstance().downloadAndRead(ComicViewActivity.this, currentComic.id, true, ComicViewActivity.this,
										false);
							}
						}).setNegativeButton(ComicoUtils.getString(R.string.no), null).show();
			}
		} else if (result == TaskResult.StorageFailed) {
			downloadButton.setVisibility(View.VISIBLE);
			downloadStatusText.setText(ComicoUtils.getString(R.string.nospace));
			if (downloadWaitLayout.getVisibility() == View.VISIBLE) {
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setMessage(
								ComicoUtils.getString(R.string.nospace_please))
						.setPositiveButton(ComicoUtils.getString(R.string.confirm), null).show();
			}
		} else if (result == TaskResult.Ok) {
			// On success the download button stays hidden and only the status text changes. The
			// wait overlay clears itself through waitLayoutUpdater.
			downloadButton.setVisibility(View.GONE);
			downloadStatusText.setText(ComicoUtils.getString(R.string.download_complete));
		}
	}

	/**
	 * Every callback hides the download button and shows the spinner. Only the DownloadingNow
	 * state moves the progress bar; the other states only change the status text.
	 */
	@Override
	public void onProgress(DownloadTask task, String bookEntryId, String serverFileUrl, TaskState state, int downloadedBytes,
			int totalBytes) {

		
		boolean needUpdateProgress = false;
		downloadButton.setVisibility(View.GONE);
		spinProgressBar.setVisibility(View.VISIBLE);
		if (state == TaskState.DownloadingNow) {
			downloadStatusText.setText(ComicoUtils.getString(R.string.downloading));
			needUpdateProgress = true;
		} else if (state == TaskState.Connecting) {
			if (task.getRetryCount() > 0) {
				// Shows the retry count once a retry has started. For example, retry 2 of 5 adds
				// "(2/5)" after the connecting text.
				downloadStatusText.setText(ComicoUtils.getString(R.string.connecting) + String.format("(%d/%d)", task.getRetryCount(), task.getMaxRetries()));
			} else {
				downloadStatusText.setText(ComicoUtils.getString(R.string.connecting));
			}
		} else if (state == TaskState.Pending) {
			downloadStatusText.setText(ComicoUtils.getString(R.string.waiting));
		} else if (state == TaskState.Retrying) {

		}

		if (needUpdateProgress) {
			// The maximum is set before the progress, so the bar uses byte counts directly. For
			// example, 300000 of 1200000 bytes fills a quarter.
			downloadProgressBar.setMax(totalBytes);
			downloadProgressBar.setProgress(downloadedBytes);
		}
	}
	
	
	
	
	/**
	 * Shows a one-based page number. Index 0 of a 12-page book reads "1 / 12".
	 */
	void updatePageNumber() {
		TextView textView = (TextView) findViewById(R.id.text_current_page);
		String str = String.format("%d / %d", this.bookViewer.getCurrentPage() + 1, this.bookViewer.getPageCount());
		textView.setText(str);
	}

	// Extra last page that hosts the web view after the comic pages
	class ViewerPageProvider extends Page {

		/**
		 * Provides the extra last page: one cut the size of the viewer view, with no bitmap or
		 * thumbnail, whose content is a PageWebView.
		 */
		public ViewerPageProvider() {
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Rect getRect(int cutIndex) {
			// Uses the viewer view's current size each time it is called. getWidth and getHeight
			// cast that size to short.
			return new Rect(0, 0, this.getWidth(), this.getHeight());
		}

		@Override
		public ImageDecoder createBitmap() {
			// No bitmap or thumbnail is decoded for this page. Its content comes from
			// createSingleView instead.
			return null;
		}

		@Override
		public CutView createView(int cutIndex) {
			return this.createSingleView();
		}

		@Override
		public ImageDecoder createThumbnail() {
			return null;
		}

		@Override
		public CutView createSingleView() {
			return createPageView();
		}

		@Override
		public short getWidth() {
			return (short) comicViewerView.getWidth();
		}

		@Override
		public short getHeight() {
			return (short) comicViewerView.getHeight();
		}

		@Override
		public boolean isReady() {
			// Always ready, so waitLayoutUpdater never shows the download-wait overlay while this
			// page is current.
			return true;
		}

		@Override
		public boolean isSpread() {
			return true;
		}
	}

	BookListener bookListener = new BookListener() {

		@Override
		public void onViewReset() {

			// Sets the button listeners again when the viewer reports a reset.
			setupButtons();
		}

		@Override
		public void onOpened() {
			
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// House ads use the book's own ad data in the same banner slot that common ads use.
			if(getAdType() == AdType.House) {
				houseAdView = new BannerAdView();
				houseAdView.init(ComicViewActivity.this, cpcBannerLayout, currentComic.ad);
			}

			// Must run before updateThumbnails, because this is where coverThumbnail is assigned.
			buildThumbnails();

			updateThumbnails();
			setupButtons();
			updatePageNumber();
			
			// Example: a stored cut of 7 opens the dialog. "Move" jumps to 7 and then applies the
			// settings, while "read from first" only applies them. In either case the settings
			// wait for the user's choice.
			lastReadPage = BookManager.getInstance().getLastReadCutNo(currentComic.id);
			if (lastReadPage > 0) {
				DialogInterface.OnClickListener moveListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						bookViewer.goToPage(lastReadPage);
						applySettings();
					}
				};

				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						applySettings();
					}
				};

				new AlertDialog.Builder(ComicViewActivity.this).setTitle(ComicoUtils.getString(R.string.notice))
						.setMessage(ComicoUtils.getString(R.string.move_lastest_page)).setPositiveButton(ComicoUtils.getString(R.string.move_and_read), moveListener)
						.setNegativeButton(ComicoUtils.getString(R.string.read_from_first), closeListener).show();
			} else {
				// On a first read, a guide image fades in over 400 ms, stays for 2000 ms, and
				// fades out over 400 ms. Only after that are the settings and auto-flip applied.
				final Animation fadeIn = AnimationUtils.loadAnimation(ComicViewActivity.this, android.R.anim.fade_in);
				final Animation fadeOut = AnimationUtils.loadAnimation(ComicViewActivity.this, android.R.anim.fade_out);
				fadeIn.setDuration(400);
				fadeOut.setDuration(400);
				final ImageView guideImage = (ImageView) findViewById(R.id.img_guide);
				int resource;
				// Uses the vertical guide when there is no viewer. Horizontal mode picks the guide
				// that matches the reading direction.
				final boolean vertical = bookViewer != null ? bookViewer.getViewMode() == ViewMode.Vertical : true;
				if (vertical)
					resource = R.drawable.act_comicviewer_guide_vert;
				else
					resource = rightToLeft ? R.drawable.act_comicviewer_guide_horz : R.drawable.act_comicviewer_guide_horz_left;

				Drawable drawable = ImageDecoder.createFromResource(BitmapPool.getInstance(), getResources(), resource, false, true);
				guideImage.setImageDrawable(drawable);
				fadeIn.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								guideImage.startAnimation(fadeOut);
							}
						}, 2000);
					}
				});
				fadeOut.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						guideImage.setVisibility(View.INVISIBLE);
						guideImage.setImageDrawable(null);
						// The drawable is cleared from the image view before the pool is recycled.
						BitmapPool.getInstance().recycleAll();
						applySettings();
						if (bookViewer != null) {
							bookViewer.setAutoFlip(SettingActivity.isAutoSceneEnabled(ComicViewActivity.this));
							bookViewer.setAutoFlipInterval(SettingActivity.getAutoSceneIntervalMs(ComicViewActivity.this));
						}
					}
				});
				// Posted instead of started inline, so the fade-in begins after onOpened returns.
				handler.post(new Runnable() {
					@Override
					public void run() {
						guideImage.setVisibility(View.VISIBLE);
						guideImage.startAnimation(fadeIn);
					}
				});
			}

			// The move-animation flag is set right away, before the resume choice or the guide
			// decides when the other settings apply.
			bookViewer.setAnimated(SettingActivity.isAnimationMoveEnabled(ComicViewActivity.this));
		}

		@Override
		public void onAddPage(BookViewerController viewer, int cutNo) {
			// Adds the web-view page to the viewer at the cut number the viewer gives.
			viewer.addPage(new ViewerPageProvider(), cutNo);
		}

		@Override
		public void onPageChanged(int cutNo) {
			super.onPageChanged(cutNo);

			// Runs the readiness check at once on every page change. The check then keeps polling
			// by itself while the page is not ready.
			waitLayoutUpdater.run();

			// The book id and cut are copied into finals, so the background save does not read
			// currentComic, which onPause sets to null when the activity finishes.
			final int bookId = currentComic.id;
			final int cutNo2 = bookViewer.getCurrentItem();
			// Saves the reading position on the logger's executor, keeping storage work off the UI
			// thread.
			KeyValueStore.getLogger().execute(new Runnable() {
				@Override
				public void run() {
					BookManager.getInstance().saveLastReadCutNo(bookId, cutNo2);
				}
			});
			
			updateThumbnails();
			scrollThumbnailsToCurrent();
			updatePageNumber();
			clearTransientState();
			
			// Horizontal mode only. Example with 10 items (last = 9): reaching 9 shows the UI and
			// sets atLastPage. Stepping back to 8 hides the UI only if the reader came from 9,
			// then clears the flag. Jumps elsewhere change nothing.
			if(bookViewer.getViewMode() == ViewMode.Horizontal) {
				int last = bookViewer.getItemCount() - 1;
				if(cutNo2 >= last) {
					bookViewer.showUi();
					atLastPage = true;
				} else if (cutNo2 == last - 1) {
					if(atLastPage) {
						bookViewer.hideUi();
					}
					atLastPage = false;
				}
			}
		}

		@Override
		public void onMenuToggled(boolean isCenterArea) {
			
			// A tap in the center area slides in the top menu, bottom menu and thumbnails. Any
			// other toggle slides them out, and their GONE state is set by the hide animation's
			// listener.
			if (isCenterArea) {
				thumbnailLayout.setVisibility(View.VISIBLE);
				thumbnailLayout.startAnimation(showBottomMenuAnimation);
				topMenuLayout.startAnimation(showTopMenuAnimation);
				topMenuLayout.setVisibility(View.VISIBLE);
				bottomMenuLayout.startAnimation(showBottomMenuAnimation);
				bottomMenuLayout.setVisibility(View.VISIBLE);

				// the strip has no width until it is laid out
				thumbnailScroller.post(new Runnable() {
					@Override
					public void run() {
						updateThumbnails();
					}
				});
				// Runs at once, so it uses whatever layout the strip has at this moment.
				scrollThumbnailsToCurrent();

				// The banner hides while the menus are open. Closing the menus brings it back
				// after a 1500 ms delay.
				hideBanner();
			} else {
				topMenuLayout.startAnimation(hideTopMenuAnimation);
				bottomMenuLayout.startAnimation(hideTopMenuReverseAnimation);
				thumbnailLayout.startAnimation(hideThumbnailAnimation);

				showBannerDelayed();
			}
		}

		@Override
		public void onSliderVisibilityChanged(boolean showSlider) {
			// Stops any running slide before setting visibility directly. Otherwise the hide
			// animation's end listener could later set the bottom menu to GONE while the slider is
			// showing.
			if(showSlider)
			{
				topMenuLayout.clearAnimation();
				thumbnailLayout.clearAnimation();
				bottomMenuLayout.clearAnimation();
				
				topMenuLayout.setVisibility(View.GONE);
				thumbnailLayout.setVisibility(View.GONE);
				bottomMenuLayout.setVisibility(View.VISIBLE);

				hideBanner();
			}
			else {
				topMenuLayout.clearAnimation();
				thumbnailLayout.clearAnimation();
				bottomMenuLayout.clearAnimation();

				topMenuLayout.setVisibility(View.GONE);
				thumbnailLayout.setVisibility(View.GONE);
				bottomMenuLayout.setVisibility(View.GONE);

				showBannerDelayed();
			}
			
		}
	};

	/**
	 * Polls every 500 ms until the current page is ready, showing the download-wait overlay in the
	 * meantime. Removing pending copies first means repeated calls from page changes leave at most
	 * one poll queued.
	 */
	Runnable waitLayoutUpdater = new Runnable() {

		@Override
		public void run() {
			handler.removeCallbacks(waitLayoutUpdater);
			if (bookViewer != null) {
				if (bookViewer.isCurrentPageReady()) {
					downloadWaitLayout.setVisibility(View.GONE);
				} else {
					downloadWaitLayout.setVisibility(View.VISIBLE);
					handler.postDelayed(waitLayoutUpdater, 500);
				}
			}
		}
	};
	
	/**
	 * Called by ViewerPageProvider each time the viewer needs a view for the extra last page.
	 */
	public PageWebView createPageView() {
		return new PageWebView(this);
	}
	
	/**
	 * The content of the extra last page. It holds a web view and an arrow button, and the arrow
	 * returns to the previous page.
	 */
	public class PageWebView extends LinearLayout implements ComicoWebViewListener, CutView {

		public ComicoWebView webView = null;
		public ImageButton arrowButton = null;

		public PageWebView(Context context) {
			super(context);

			this.webView = new ComicoWebView(context);
			this.webView.setComicoWebViewListener(this);

			this.arrowButton = new ImageButton(context);
			arrowButton.setPadding(4, 4, 4, 4);
			this.arrowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bookViewer != null) {
						bookViewer.previousPage();
					}
				}
			});

			// The arrow and the web view share the space 2:8 by weight. In horizontal
			// right-to-left mode the arrow sits on the left, in left-to-right mode on the right,
			// and in vertical mode on top.
			if (bookViewer != null) {
				// The arrow's fixed size along the cross axis is 40 dp, converted to pixels.
				int size = ComicoUtils.dpToPx(40);
				if (bookViewer.getViewMode() == ViewMode.Horizontal) {
					setOrientation(LinearLayout.HORIZONTAL);
					this.arrowButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					if (rightToLeft) {
						this.arrowButton.setImageResource(R.drawable.btn_leftarrow);
						this.arrowButton.setLayoutParams(new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.FILL_PARENT, 2));
						this.addView(this.arrowButton);
						this.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT, 8));
						this.addView(this.webView);
					} else {
						this.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT, 8));
						this.addView(this.webView);
						this.arrowButton.setImageResource(R.drawable.btn_rightarrow);
						this.arrowButton.setLayoutParams(new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.FILL_PARENT, 2));
						this.addView(this.arrowButton);
					}
				} else if (bookViewer.getViewMode() == ViewMode.Vertical) {
					setOrientation(LinearLayout.VERTICAL);
					this.arrowButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, size, 2));
					this.arrowButton.setImageResource(R.drawable.btn_uparrow);
					this.arrowButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					this.addView(this.arrowButton);
					this.webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT, 8));
					this.addView(this.webView);
				}
			}

			// Loads the last-page URL with the current book entry id appended, for example base +
			// "/42" for book 42. This needs BookManager to have a current entry.
			webView.loadUrl(AppConfig.getLastPageUrl() + "/" + BookManager.getInstance().getCurrentBookEntry().id, true);
		}

		@Override
		public void onMyComicClick() {
			MyComicActivity.start(ComicViewActivity.this);
		}

		@Override
		public void onBookshelfSelected(int bookId) {
			// Opens the selected book with no listener attached, unlike the retry path that
			// registers this activity.
			BookManager.getInstance().downloadAndRead(ComicViewActivity.this, bookId, false, null, false);
		}

		@Override
		public void setFourcutMode(boolean fourcutMode) {
		}

		/**
		 * Converts 0–255 alpha values to the 0–1 scale that AlphaAnimation uses. For example, 255
		 * to 0 runs from 1.0 to 0.0 over duration ms. The callback is posted to the activity
		 * handler after the animation ends.
		 */
		@Override
		public void zoomTo(int originAlpha, int destAlpha, float duration, final Runnable callback) {

			LogUtil2.logInfo("kkkk", "fadeInOut - start");

			AlphaAnimation fadeOut = new AlphaAnimation(originAlpha / 255f, destAlpha / 255f);
			fadeOut.setDuration((long) duration);
			fadeOut.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {

					if (callback != null) {
						handler.post(callback);
					}

				}
			});

			getView().startAnimation(fadeOut);

		}

		@Override
		public void onHistoryChanged(boolean canGoBack) {
		}

		@Override
		public boolean shouldNavigateAfterLogin(String url) {
			return true;
		}

		/**
		 * Checks arrow visibility on every draw, so the arrow and viewer UI follow the page as it
		 * scrolls into or out of place.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {

			super.dispatchDraw(canvas);

			updateArrowVisibility();
		}

		/**
		 * Detaches this view from its parent when the viewer recycles the page.
		 */
		@Override
		public void recycle() {
			ViewGroup parent = (ViewGroup) getParent();
			if (parent != null) {
				parent.removeView(this);
			}
		}

		@Override
		public void reset() {
		}

		// Shows the arrow and the viewer UI while this page sits in the visible position
		void updateArrowVisibility() {
			// The local variable named handler is the parent view, not the activity's Handler.
			// Vertical mode counts the page as centered when the parent's top is in [-10, 10).
			// Horizontal mode needs this view's left edge within 5 px of the parent's scrollX; for
			// example, scrollX 720 with left 723 counts as centered.
			if (bookViewer != null) {
				ViewGroup handler = (ViewGroup) getParent();
				boolean inCenter = false;
				if (bookViewer.getViewMode() == ViewMode.Vertical) {
					if (handler != null) {
						int translate = handler.getTop();
						if (-10 <= translate && translate < 10)
							inCenter = true;
					}
				} else if (bookViewer.getViewMode() == ViewMode.Horizontal) {
					if (handler != null) {
						int centerX = handler.getScrollX();
						int left = getLeft();
						if (centerX - 5 <= left && left <= centerX + 5)
							inCenter = true;
					}
				}
				
				// The fade-in starts only when the arrow changes to visible, so repeated draws do
				// not restart it. showUi and hideUi run on every draw.
				if (inCenter) {
					if(arrowButton.getVisibility() != View.VISIBLE) {
						Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
						fadeIn.setDuration(400);
						
						arrowButton.setVisibility(View.VISIBLE);
						arrowButton.startAnimation(fadeIn);
					}
					bookViewer.showUi();
				}
				else {
					// Any running fade is cancelled before hiding, so an unfinished fade-in cannot
					// leave the arrow drawn.
					if(arrowButton.getVisibility() != View.INVISIBLE) {
						Animation anim = arrowButton.getAnimation();
						if(anim != null) anim.cancel();
						arrowButton.setVisibility(View.INVISIBLE);
					}
					bookViewer.hideUi();
				}
			}
		}
		
		@Override
		public Activity getActivity() {
			return ComicViewActivity.this;
		}
		
		@Override
		public RectF getContentsRect() {
			// The content rectangle and the focus rectangle are both the whole view.
			return new RectF(0, 0, getWidth(), getHeight());
		}
		
		@Override
		public RectF getFocusRect() {
			return getContentsRect();
		}
		
		@Override
		public void setRects(RectF contentRect, RectF auxRect, RectF focusRect, int pageIndex) {}
		@Override
		public void setFocusRect(RectF focusRect, int pageIndex) {}
		
		@Override
		public View getView() {
			return this;
		}
	};

	/**
	 * Created in onOpened only for house ads.
	 */
	BannerAdView houseAdView = null;
	/**
	 * Set when horizontal paging reaches the last item. onPageChanged uses it to hide the UI only
	 * when the reader steps back from that item.
	 */
	boolean atLastPage = false;

	/**
	 * The cover thumbnail always loads. A strip item loads when it overlaps the visible window
	 * [scrollX, scrollX + width) and is recycled otherwise. For example, with scrollX 300 and
	 * width 480 the window is 300..780, so an item at 250..350 loads and one at 800..900 is
	 * recycled.
	 */
	void updateThumbnails() {
		
		this.coverThumbnail.loadThumbnail();
		this.coverThumbnail.updateSelection();
		int scrollLeft = this.thumbnailScroller.getScrollX();
		for (int i = 0, count = this.thumbnailContainer.getChildCount(); i < count; i++) {
			int scrollRight = this.thumbnailScroller.getScrollX() + this.thumbnailScroller.getWidth();
			ThumbnailItemView view = (ThumbnailItemView) this.thumbnailContainer.getChildAt(i);
			if (view.getRight() > scrollLeft && view.getLeft() < scrollRight) {
				view.loadThumbnail();
				view.updateSelection();
			} else {
				view.recycle();
				view.updateSelection();
			}
		}
	}

	/**
	 * Page 0 is the separate cover thumbnail, so the strip holds pages 1 to n-1. For n = 5,
	 * right-to-left adds 1, 2, 3, 4 and left-to-right adds 4, 3, 2, 1. Runs once per open; calling
	 * it again would append duplicates.
	 */
	private void buildThumbnails() {

		int pageCount = bookViewer.getPageCount();

		if(rightToLeft)
		{
			for(int i = 1; i<pageCount; i++)
			{
				ThumbnailItemView view = new ThumbnailItemView(this);
				view.setPageIndex(i);
				thumbnailContainer.addView(view);
			}

		}
		else
		{
			for (int i = pageCount-1; i >= 1; i--) {
				ThumbnailItemView view = new ThumbnailItemView(this);
				view.setPageIndex(i);
				thumbnailContainer.addView(view);
			}
		}

		this.coverThumbnail = (ThumbnailItemView) findViewById(R.id.cover_thumbnail);
		this.coverThumbnail.setPageIndex(0);
	}

	
	public void scrollThumbnailsToCurrent() {
		
		if(bookViewer != null)
		{

			// The first call posts a full scroll followed by another call to this method, so the
			// real positioning happens after the strip has been laid out.
			if (!this.initialScrollDone) {
				this.initialScrollDone  = true;
				this.thumbnailScroller.post(new Runnable() {

					@Override
					public void run() {

						thumbnailScroller.fullScroll(View.FOCUS_DOWN);
						scrollThumbnailsToCurrent();
					}
				});
			}

			int scrollX =0;			
			int pageIndex =bookViewer.getCurrentPage();
			// For the cover, right-to-left scrolls to the start. Left-to-right scrolls to the
			// right edge of the last child, which is page 1 in that order.
			if (pageIndex == 0) {
				if(rightToLeft)
					thumbnailScroller.smoothScrollTo(0, 0);
				else {
					ThumbnailItemView view = (ThumbnailItemView) this.thumbnailContainer.getChildAt(thumbnailContainer.getChildCount() - 1);
					int rightPadding = view.getRight();
					thumbnailScroller.smoothScrollTo(rightPadding, 0);					
				}
			} else {

				// Maps the page to a child index. With 5 pages and page 3, right-to-left gives
				// child 2 and left-to-right gives 5 - 3 - 1 = 1. Both hold page 3.
				if(rightToLeft)
					pageIndex --;
				else
					pageIndex = bookViewer.getPageCount() - pageIndex - 1;
				
				ThumbnailItemView view = (ThumbnailItemView) this.thumbnailContainer.getChildAt(pageIndex);
				
				int viewWidth = thumbnailScroller.getWidth();
				int itemRight = view.getRight();
				int itemLeft = view.getLeft();
				int visibleLeft = this.thumbnailScroller.getScrollX();
				int visibleRight = this.thumbnailScroller.getScrollX() + this.thumbnailScroller.getWidth();
				// Scrolls only as far as needed. An item off the left is aligned to the left edge;
				// an item off the right is aligned to the right edge. For example, width 480,
				// scrollX 300 and item 900..1000 scrolls to 520. A fully visible item causes no
				// scroll.
				if(itemLeft < visibleLeft)
				{
					scrollX = itemLeft;
					thumbnailScroller.smoothScrollTo(scrollX, 0);
				}
				else if(itemRight > visibleRight){
					scrollX = itemRight - viewWidth;
					thumbnailScroller.smoothScrollTo(scrollX, 0);
				}
			
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation value 1 is portrait, which clears fullscreen. Any other orientation turns
		// fullscreen on. The shared viewer is then told about the change.
		if (newConfig.orientation == 1) {
			getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		if(bookViewer != null)
			bookViewer.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Copies every saved setting into the viewer, including view mode and four-cut. Without a
	 * viewer it does nothing, and the volume-key flag keeps its old value.
	 */
	void applySettings() {
		if (bookViewer != null) {
			bookViewer.setAutoFlip(SettingActivity.isAutoSceneEnabled(this));
			bookViewer.setAutoFlipInterval(SettingActivity.getAutoSceneIntervalMs(this));
			bookViewer.setAnimated(SettingActivity.isAnimationMoveEnabled(this));
			bookViewer.setViewMode(SettingActivity.isHorizontalMode(this) ? ViewMode.Horizontal : ViewMode.Vertical, SettingActivity.isFourcutMode(this));
			this.volumeKeyPaging = SettingActivity.isVolumeKeyMoveEnabled(this);
		}
	}
	
	boolean finishing = false;
	boolean savedState = false;
	
	/**
	 * Order matters: the current book sets the reading direction, which picks the layout. The ad
	 * key must be set before initViews, because initViews may load ads and open the book.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.savedState = false;
		
		this.handler = new Handler();
		currentComic = BookManager.getInstance().getCurrentBookEntry();
		rightToLeft = true;
		// Without a current book, the screen falls back to right-to-left.
		if(currentComic != null)
			rightToLeft = currentComic.readDirection.equalsIgnoreCase("right");

		if (rightToLeft) {
			setContentView(R.layout.comic_viewer);
		} else {
			setContentView(R.layout.comic_viewer_left);
		}
		
		setAdlibKey(AdConfig.adKey1);
		
		initViews();
		loadAnimations();
		setupErrorButton();
		onReady();
		TapjoyManager.getInstance().setActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		LogUtil2.logInfo("cycle", "onDestroy");
		// Clears BookManager's current book id when this screen is destroyed.
		BookManager.getInstance().setCurrentBookId(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Tracking the menu key lets onKeyLongPress receive it. The toggle itself happens on key
		// up.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			event.startTracking();
			return true;
		} else {
			// With volume-key paging on, volume down goes forward and volume up goes back. Both
			// keys are consumed even when there is no viewer.
			if (this.volumeKeyPaging) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					if (bookViewer != null) {
						bookViewer.nextPage();
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					if (bookViewer != null) {
						bookViewer.previousPage();
					}
					return true;
				}
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (bookViewer != null) {
				bookViewer.toggleUi();
			}
			return true;
		} else {
			// Volume key releases are always consumed here, whether or not volume-key paging is
			// on.
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				return true;
			} else {
				return super.onKeyUp(keyCode, event);
			}
		}
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Despite its name, it makes the banner visible. showBannerDelayed posts it after 1500 ms, and
	 * hideBanner removes any pending copy before hiding the banner immediately.
	 */
	Runnable hideBannerRunnable = new Runnable() {
		@Override
		public void run() {
			if(cpcBannerLayout != null)
				cpcBannerLayout.setVisibility(View.VISIBLE);
		}
	};
	
	void showBannerDelayed() {
		handler.removeCallbacks(hideBannerRunnable);
		if(cpcBannerLayout != null)
			handler.postDelayed(hideBannerRunnable, 1500);
	}
	
	void hideBanner() {
		handler.removeCallbacks(hideBannerRunnable);
		if(cpcBannerLayout != null)
			cpcBannerLayout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Only when finishing: closes the shared viewer, tells BookManager the entry is gone, drops
	 * the current book, unregisters from the download, and clears the banner. In all other cases
	 * it only pauses auto-flip, and onResume turns it back on from the settings.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		LogUtil2.logInfo("cycle", "onPause - " + isFinishing());

		clearTransientState();

		if (this.isFinishing()) {
			this.finishing = true;
			this.closeBook();
			BookManager.getInstance().onBookEntryRemoved(this.currentComic);
			this.currentComic = null;
			if (this.downloadTask != null) {
				this.downloadTask.listeners.remove(this);
			}
			// Only foreground downloads are cancelled. Any other download keeps running after this
			// screen closes.
			if (this.downloadTask != null && this.downloadTask.foreground) {
				BookManager.getInstance().cancelDownload(this.downloadTask.bookEntry, true);
				this.downloadTask = null;
			}

			this.cpcBannerLayout.removeAllViews();
		} else {
			// auto-flip off
			if (bookViewer != null) {
				bookViewer.setAutoFlip(false);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (bookViewer != null) {
			bookViewer.setAutoFlip(SettingActivity.isAutoSceneEnabled(this));
			bookViewer.setAutoFlipInterval(SettingActivity.getAutoSceneIntervalMs(this));
		}
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	this.savedState = true;
    }
    
	@Override 
	public void onBackPressed()
	{
		// When the confirm call returns true, a paused BookManager leads to the dummy main screen
		// starting and the paused flag being cleared, as the back button in the menu does.
		if (ComicoUtils.confirmFinish(this, ComicoUtils.getString(R.string.back_to_list), false)) {
			if (BookManager.getInstance().isPaused()) {
				MainFrame.startDummy(this);
				BookManager.getInstance().setPaused(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reapplies settings after returning from the settings screen, so view mode, auto-flip and
		// volume-key paging reflect any changes.
		if (requestCode == REQUEST_SETTING || requestCode == REQUEST_RESULT) {
			applySettings();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
