/*
 * Renders one book row in a list and keeps its buttons, progress bar and status text in step with
 * the book's purchase, push, review and download situation. The constructor builds the views and
 * ends in refreshState. refreshState derives an ItemState from BookManager's download queue and
 * the local NPK file, then hands it to setCurState, which switches the buttons on and off. While
 * the book is queued, the row is registered as a DownloadListener on the queue item, so onProgress
 * and onFinished drive later state changes; onDetachedFromWindow removes that registration. Taps
 * go through one shared listener that starts, cancels or opens downloads via BookManager, or sends
 * unpurchased books to a free-comic or store tab.
 */
package kr.co.sysavan.comico.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.control.BookManager;
import kr.co.sysavan.comico.control.DownloadManager;
import kr.co.sysavan.comico.control.DownloadTask;
import kr.co.sysavan.comico.model.Book;
import kr.co.sysavan.comico.model.ReviewInfo;
import kr.co.sysavan.comico.widget.AnimationFlipper;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.ssutils.Prefs;

/** 책 목록에서 아이템 하나를 표시 */
public class BookListItemView
extends LinearLayout
implements DownloadManager.DownloadListener
{
	public static final String LOG_TAG = "DetailBookList_Item";
	/**
	 * Preference flag set once the review link has been opened; while it is true, initViews clears
	 * a book's reviewComic flag and refreshState never picks ReviewComic.
	 */
	public static final String PREF_REVIEW_COMIC_KEY = "register_reviewcomic";

	/** 아이템의 상태 */
	enum ItemState {
		None,  //!< 미구매 상태.
		Downloadable, //!< 다운로드하기 상태
		DownloadCancelable, //!< 다운로드 중단하기 상태
		VisibleUnderDownload, //!< 다운받는 중에도 열람가능한 상태
		Visible, //!< NPK 다운로드 완료. 열람가능 상태
		PushItemWait, //!< 푸시아이템 대기 상태
		ReviewComic,  //!< 리뷰코믹
	};
	
	public TextView titleText_ = null;
	public Book book_ = null;
	public Activity	activity_ = null;
	public ImageButton viewButton_ = null; 
	public ImageButton downloadButton_ = null;
	public ImageButton buyButton_ = null;
	public ImageButton cancelButton_ = null;
	public ImageButton reviewButton_ = null;
	
	public Button waitButton_ = null; //!< 살 수 없고 대기만 해야 하는 버튼(푸시아이템 전용)
	public ImageButton pushDownloadButton_ = null; //!< 푸시아이템 다운로드 버튼
	public ImageView effectView_ = null; //!< progress bar 위에 깔려서 다운로드 전에도 책을 볼 수 있어요를 표시
	public TextView statusText_ = null;
	public LinearLayout downloadBar_ = null;
	
	/**
	 * Current row state, written only in setCurState; onProgress reads it so that only a
	 * DownloadCancelable row can move to VisibleUnderDownload.
	 */
	public ItemState state_ = ItemState.None;
	public AlertDialog dialog = null;
	/**
	 * Set only while the row is in VisibleUnderDownload; it is cancelled and cleared when the row
	 * leaves that state or the view button is pressed.
	 */
	public AnimationFlipper fadeAnimator_ = null;
	/**
	 * Byte counts behind the progress bar; totalBytes_ starts at 1 and is reset to 1, so
	 * updateProgressBar has a nonzero divisor before real sizes arrive.
	 */
	public long downloadedBytes_ = 0;
	public long totalBytes_ = 1;

	/** 생성자 */
	public BookListItemView(Context context, Book book, Activity activity) {
		super(context);
		this.book_ = book;
		this.activity_ = activity;
		initViews();
	}

	/**
	 * Does nothing when the book has no ReviewInfo; the dialog's message, button labels and target
	 * link all come from that object.
	 */
	public void showNoticeDialog() {
		if (null != book_.reviewInfo) {
			final ReviewInfo ri = book_.reviewInfo;
			new AlertDialog.Builder(activity_)
					.setTitle(ComicoUtils.getString(R.string.app_name))
					.setMessage(ri.message)
					.setPositiveButton(ri.yesButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							try {
								String url = ri.url;
								activity_.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								// Written after startActivity, so if the launch throws, the
								// exception is swallowed below, the flag stays unset and the row
								// remains a review comic.
								Prefs.putBoolean(PREF_REVIEW_COMIC_KEY, true);
							} catch (Exception e) { 
							}
						}
					}).setNegativeButton(ri.noButton, null).show();
		}
	}

	@Override
	public void onProgress(DownloadTask task, String packageId, String targetFileName,
			DownloadTask.TaskState state, int downloadedSize, int totalSize) 
	{
		// Only DownloadingNow carries sizes; the other states just relabel the status text.
		if (state == DownloadTask.TaskState.DownloadingNow) {
			downloadedBytes_ = downloadedSize;
			totalBytes_ = totalSize;
			
			// Progress in tenths of a percent, so the NPK check runs only on whole percents: 2500
			// of 10000 bytes gives 250, and 250 % 10 is 0, so it checks; 2512 gives 251 and skips.
			int perOne = (int) (downloadedSize * 1000L / totalSize);
			if (0 == perOne % 10) {
				// Only a row still offering cancel switches to VisibleUnderDownload, once
				// BookManager reports the partly downloaded NPK as ready; this brings up the view
				// button and the fade effect.
				if ( state_ == ItemState.DownloadCancelable ) {
					if (BookManager.getInstance().isNpkReady(book_.projectId, book_.packageId, targetFileName)) {
						setCurState(ItemState.VisibleUnderDownload);							
					}						
				}
			}
			updateProgressBar();
		} else if (state == DownloadTask.TaskState.Connecting) {
			statusText_.setText(ComicoUtils.getString(R.string.connecting));
		} else if (state == DownloadTask.TaskState.GettingMD5) {
			statusText_.setText(ComicoUtils.getString(R.string.confirming));
		} else if (state == DownloadTask.TaskState.Retrying) {
			statusText_.setText(ComicoUtils.getString(R.string.reconnecting));
		}
	}

	@Override
	public void onFinished(DownloadTask task, String packageId, String targetFileName, DownloadTask.TaskResult result) 
	{
		LogUtil2.logInfo(LOG_TAG, "downloadComplete - " + result);
		// The retry dialog appears only when BookManager has no current book entry; Yes resumes
		// the queue through processQueue, and No cancels every download.
		if (result == DownloadTask.TaskResult.ConnectionFailed) {
			if (! BookManager.getInstance().hasCurrentBookEntry() ) {
				// 계속(or 마저) 받을 것인지 다이얼로그를 띄운다.
				new AlertDialog.Builder( getContext() ).setCancelable(false)
				.setMessage(ComicoUtils.getString(R.string.network_problem_retry))
				.setPositiveButton(ComicoUtils.getString(R.string.yes), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						BookManager.getInstance().processQueue();
					}
				} ).setNegativeButton(ComicoUtils.getString(R.string.no), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						BookManager.getInstance().cancelAllDownloads();
					}
				} )
				.show()
				;
			}
		} else if (result == DownloadTask.TaskResult.StorageFailed) {
			if (! BookManager.getInstance().hasCurrentBookEntry() ) {
				// 저장 공간 부족 안내 다이얼로그를 띄운다.
				new AlertDialog.Builder( getContext() ).setCancelable(false)
				.setMessage(ComicoUtils.getString(R.string.nospace_please))
				.setPositiveButton(ComicoUtils.getString(R.string.confirm), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				} )
				.show()
				;								
			}

			// Runs whether or not the notice was shown, so a storage failure always cancels all
			// downloads.
			BookManager.getInstance().cancelAllDownloads();
		} else if (result == DownloadTask.TaskResult.Canceled) {
			// Canceled and Ok map straight to Downloadable and Visible; any other result leaves
			// the state unchanged.
			setCurState(ItemState.Downloadable);
		} else if (result == DownloadTask.TaskResult.Ok) {
			setCurState(ItemState.Visible);
		}
	}

	/** SharedPreference에 review를 인증한 경우 */
	public boolean isReviewRegistered() {
		return Prefs.getBoolean(PREF_REVIEW_COMIC_KEY, false);
	}

	/** UI 생성 */
	public void initViews() {
		// review인증이 되었다면 리뷰코믹 상태를 해제한다.
		if (book_.reviewComic && isReviewRegistered()) {
			// Cleared on the Book object itself, so refreshState later sees it as an ordinary
			// book.
			book_.reviewComic = false;
		}

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// With attachToRoot true the returned view is this row itself, so the layout branch of the
		// shared listener handles taps on the row outside the buttons.
		View layout = inflater.inflate(R.layout.detailbooklist_item, this, true);
		
		((ImageView)findViewById(R.id.img_downloadbar)).setImageResource(
				AppConfig.useGuts19 ?
						R.drawable.act_mycomic_downloadbar19 : R.drawable.act_mycomic_downloadbar);
		((ImageView)findViewById(R.id.effect_viewable)).setImageResource(
				AppConfig.useGuts19 ?
						R.drawable.effect_viewable19 : R.drawable.effect_viewable);
		((TextView)findViewById(R.id.text_downloadstat)).setTextColor(
				AppConfig.useGuts19 ?
						Color.parseColor("#FF011A") : Color.parseColor("#FED500")								
		);

		// 1. 서적의 제목을 표시
		titleText_ = (TextView)findViewById(R.id.text_book_title);
		// The title reads "number. title"; for example, bookNo 7 and title "Foo" give "7. Foo".
		titleText_.setText(String.format("%d. %s", book_.bookNo, book_.title));
		
		// The local class only groups the lookups. All of these fields must be set before
		// refreshState, because setCurState touches every button, statusText_, downloadBar_ and
		// effectView_.
		class FindViews {
			public void exec() {
				//! 각각의 뷰 객체와 button ID를 얻는다.
				viewButton_ = (ImageButton) findViewById(R.id.btn_view);
				reviewButton_ = (ImageButton) findViewById(R.id.btn_reviewcomic);
				downloadButton_ = (ImageButton) findViewById(R.id.btn_download);
				cancelButton_ = (ImageButton) findViewById(R.id.btn_download_cancel);
				waitButton_ = (Button) findViewById(R.id.btn_pushbook_wait);
				pushDownloadButton_ = (ImageButton) findViewById(R.id.btn_pushbook_downlaod);
				statusText_ = (TextView) findViewById(R.id.text_downloadstat);
				downloadBar_ = (LinearLayout) findViewById(R.id.layout_downloadbar);
				effectView_ = (ImageView) findViewById(R.id.effect_viewable);
			}
		}
		(new FindViews()).exec();

		// 구매버튼
		buyButton_ = (ImageButton) findViewById(R.id.btn_buy);

		// new아이콘 및 배경색
		boolean read = book_.npk != null && BookManager.getInstance().hasLastReadCutNo(book_.id);
		// The new icon shows for a book that has an NPK but no recorded last-read cut; a book
		// without an NPK never shows it.
		boolean showNew = book_.npk != null && ! read;
		((ImageView)findViewById(R.id.icon_new)).setVisibility(showNew ? View.VISIBLE : View.INVISIBLE);
		boolean purchased = book_.purchased;
		((RelativeLayout)findViewById(R.id.layout_bg)).setBackgroundResource(
				purchased ? R.drawable.pattern_bg_diagonal 
						: (AppConfig.useGuts19 ? R.drawable.pattern_bg_diagonal_white : R.drawable.pattern_bg_diagonal_yellow)
		);
		
		boolean showView = false;
		if (purchased) {
			showView = true;
		}
		// This first visibility is overridden by refreshState, because setCurState hides every
		// button before showing those of the chosen state.
		findViewById(R.id.btn_view).setVisibility(showView ? View.VISIBLE : View.INVISIBLE);
		
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) { 
				int id = v.getId();
				// Both download buttons share one path. A purchased book switches to
				// DownloadCancelable before downloadAndRead is called, so the cancel button and
				// waiting text are already up; an unpurchased book opens the move dialog instead.
				if ((id == downloadButton_.getId()) || (id == pushDownloadButton_.getId())) {
					// 구매전 일 때는 결제 창으로.
					if (book_.purchased) {
						setCurState(ItemState.DownloadCancelable);
						BookManager.getInstance().setPaused(false);
						BookManager.getInstance().downloadAndRead(activity_, book_.id, true, BookListItemView.this, false);
					} else {
						showMoveDialog();
					}
				} else if (id == reviewButton_.getId()) {
					showNoticeDialog();
				} else if (id == buyButton_.getId()) {
					showMoveDialog();
				} else if (id == cancelButton_.getId()) {
					// The row switches to Downloadable before BookManager cancels, so the buttons
					// change without waiting for a Canceled callback.
					if (book_.purchased) {
						setCurState(ItemState.Downloadable);
						BookManager.getInstance().cancelDownload(book_, true);
					}
				} else if (id == viewButton_.getId()) {
					// Opening the book stops and hides the fade effect, then calls downloadAndRead
					// with false as the third argument, where the download buttons pass true.
					if (fadeAnimator_ != null) {
						fadeAnimator_.cancel();
					}
					fadeAnimator_ = null;
					effectView_.setVisibility(View.INVISIBLE);
					BookManager.getInstance().setPaused(false);
					BookManager.getInstance().downloadAndRead(
							activity_, book_.id, false, BookListItemView.this, false);
				} else if (id == layout.getId()) {
					if (! book_.purchased) {
						showMoveDialog();
					}
				}
			}
		};
		downloadButton_.setOnClickListener(listener);
		buyButton_.setOnClickListener(listener);
		cancelButton_.setOnClickListener(listener);
		viewButton_.setOnClickListener(listener);
		pushDownloadButton_.setOnClickListener(listener);
		reviewButton_.setOnClickListener(listener);
		layout.setOnClickListener(listener);
		
		// Must come after the lookups and listener setup above; it picks the row's first state.
		refreshState();
	}

	public void showMoveDialog() {
		// Skips when this row's previous dialog is still showing, so repeated taps don't stack
		// dialogs.
		if (dialog == null || !dialog.isShowing()) {
			if (book_.freeComic) {
				// 무료열람 소장하러 이동
				dialog = new AlertDialog.Builder(activity_)
						.setTitle(ComicoUtils.getString(R.string.notice))
						.setMessage(ComicoUtils.getString(R.string.move_freecomic))
						.setPositiveButton(ComicoUtils.getString(R.string.move), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainFrame.startWithTab(activity_, "tab2", null);
							}
						}).setNegativeButton(ComicoUtils.getString(R.string.close), null).show();
			} else {
				dialog = new AlertDialog.Builder(activity_)
						.setTitle(ComicoUtils.getString(R.string.notice))
						.setMessage(ComicoUtils.getString(R.string.move_store))
						.setPositiveButton(ComicoUtils.getString(R.string.move), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								// Opens tab3 at the bookset detail URL with the id appended; for
								// example, booksetId 42 gives "<detail url>/42".
								MainFrame.startWithTab(activity_, "tab3", 
										String.format("%s/%d", AppConfig.getBooksetDetailUrl(), book_.booksetId));
							}
						}).setNegativeButton(ComicoUtils.getString(R.string.close), null).show();
			}
		}		
	}
	
	/**
	 * Starts from Downloadable and upgrades it only from the queue or a verified local file. The
	 * result is then overridden by the review and push rules, and becomes None for an unpurchased
	 * book.
	 */
	void refreshState() {
		ItemState newState = ItemState.Downloadable;
		
		if (book_.npk != null) {
			// 다운로드 중인가?
			BookManager.DownloadItem downloadItem = BookManager.getInstance().findDownloadItemByBookId(book_.id);
			// A queued book becomes DownloadCancelable, and the row joins the item's listeners,
			// which routes onProgress and onFinished here.
			if (downloadItem != null) {
				newState = ItemState.DownloadCancelable;
				statusText_.setText(ComicoUtils.getString(R.string.waiting));
				downloadItem.listeners.add(this);
			} else {
				// 다운로드 큐에 있지 않다면, 이미 다운로드가 되었는지 확인해야 한다.
				DownloadManager.FileInfo fileInfo = DownloadManager.getInstance().getFileInfo(book_.npk.localPath);
				if (fileInfo != null) {
					downloadedBytes_ = fileInfo.getFileSize();
					// Counts are loaded even when the file later proves invalid, so a Downloadable
					// row can still show partial progress; max keeps the divisor at least 1.
					totalBytes_ = Math.max(1, fileInfo.getOriginalSize());
					if (ComicoUtils.fileExists(fileInfo.filePath) && fileInfo.isValid()) {
						// Visible needs an existing, valid file whose stored checksum matches the
						// NPK md5, ignoring case; an empty checksum leaves the state Downloadable
						// and deletes nothing.
						if (! ComicoUtils.isEmpty(fileInfo.checksum)) {
							if ( ! book_.npk.md5.equalsIgnoreCase(fileInfo.checksum) ) {
								// md5가 다르면 오류. 처음부터 다시 다운받게 하자.
								LogUtil2.logInfo(LOG_TAG, "Md5 is different. delete file.. " + fileInfo.checksum );
								// A mismatch deletes the file and resets the counts, so the
								// progress bar shows zero.
								fileInfo.deleteFile();
								downloadedBytes_ = 0;
								totalBytes_ = 1;
							} else {
								newState = ItemState.Visible;
							}
						}
					}
				}
			}
		}
		
		// Precedence: an opened push comic still needing a review gets ReviewComic; an unopened
		// push comic waits; otherwise an unpurchased book gets None and a purchased one the state
		// found above.
		boolean pushComicWait = book_.pushComic && !book_.pushComicOpened;
		if ( book_.pushComic && book_.pushComicOpened && book_.reviewComic && ! isReviewRegistered() ) {
			setCurState(ItemState.ReviewComic);
		} else if (pushComicWait) {
			setCurState(ItemState.PushItemWait); 
		} else {
			setCurState(book_.purchased ? newState: ItemState.None);
		}
	}

	void updateProgressBar() {
		// Example: 250 of 1000 bytes on a 400 px bar gives 25.0, a right padding of 300 px and the
		// text "25.0%"; before layout the width is 0, so the padding stays 0 until onLayout
		// recomputes it.
		float perOne = downloadedBytes_ * 100.0f / totalBytes_;
		int margin = (int) (downloadBar_.getWidth() * (100 - perOne) / 100);
		downloadBar_.setPadding(0, 0, margin, 0);
		downloadBar_.requestLayout();
		downloadBar_.invalidate();
		
        statusText_.setText( String.format("%.1f%%", perOne));
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes this row from the queue item's listeners so a detached view gets no more
		// callbacks; nothing happens if the book is no longer queued.
		BookManager.DownloadItem item = BookManager.getInstance().findDownloadItemByBookId(book_.id);
		if (item != null) {
			item.listeners.remove(this);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Recomputes the bar once the width is known, because it is 0 before layout. Only when the
		// size changed: the bar's own requestLayout would otherwise lay the row out again for ever.
		if (changed) {
			updateProgressBar();
		}
	}
	
	/** 현재 상태를 인자로 전달받은 상태로 변경시킨다. */
	void setCurState(ItemState newState) {
		ItemState oldState = state_;
		state_ = newState;
		
		// Only the Downloadable case uses this, to decide whether a partial file's progress is
		// shown.
		DownloadManager.FileInfo fileInfo = book_.npk != null ? DownloadManager.getInstance().getFileInfo(book_.npk.localPath) : null;

		// 1. 오른쪽 버튼 초기화한다.
		downloadButton_.setVisibility(View.INVISIBLE);
		cancelButton_.setVisibility(View.INVISIBLE);
		viewButton_.setVisibility(View.INVISIBLE);
		buyButton_.setVisibility(View.INVISIBLE);
		waitButton_.setVisibility(View.INVISIBLE);
		pushDownloadButton_.setVisibility(View.INVISIBLE);
		reviewButton_.setVisibility(View.INVISIBLE);
		boolean showDownloadBar = false;
		
		// 현재 상태에 따라, 버튼 세팅
		switch (state_) {
		case None:
			// 오픈이 시간이 안되었어도, 다운로드 버튼은 표시되어야 한다.
			
			// 푸시아이템이 아니라면, 구매버튼 표시.
			if (book_.pushComic && book_.pushComicOpened) {
				pushDownloadButton_.setVisibility(View.VISIBLE);
			} else if (book_.freeComic) {
				downloadButton_.setVisibility(View.VISIBLE);
			} else {
				buyButton_.setVisibility(View.VISIBLE);
			}
			// 이어서 Downloadable 처리도 한다.
		case Downloadable:
			// 푸시아이템이면 푸시아이템 다운로드 버튼을 표시한다.
			if (book_.pushComic) {
				pushDownloadButton_.setVisibility(View.VISIBLE);
			} else {
				downloadButton_.setVisibility(View.VISIBLE);
			}
			// The bar shows only when the local file exists with at least one byte, so a partial
			// download keeps its progress visible.
			showDownloadBar = fileInfo != null && new File(fileInfo.filePath).length() > 0;
			break;
		case Visible:
			viewButton_.setVisibility(View.VISIBLE);
			break;
		case DownloadCancelable:
			// 다운로드 취소 버튼. 다운로드 상태바 표시.
			cancelButton_.setVisibility(View.VISIBLE);
			showDownloadBar = true;
			break;
		case VisibleUnderDownload:
			// 다운로드 받고 있지만, 볼 수 있다.
			cancelButton_.setVisibility(View.INVISIBLE);
			viewButton_.setVisibility(View.VISIBLE);
			showDownloadBar = true;
			// Starts the fade on the effect image, and the end action hides the image again; the
			// check after the switch cancels it once the row leaves this state.
			fadeAnimator_ = new AnimationFlipper(getContext(), android.R.anim.fade_in, android.R.anim.fade_out);
			fadeAnimator_.setPendingCount(5000);
			fadeAnimator_.setEndAction(new Runnable() {
				@Override
				public void run() {
					effectView_.setVisibility(View.INVISIBLE);
				}
			});
			fadeAnimator_.flip(effectView_, effectView_);
			break;
		case PushItemWait:
			// 보여야 할 푸시아이템을 위해 책의 오픈시간을 표시한다.
			waitButton_.setVisibility(View.VISIBLE);
			String openDate = book_.openDate;
			// openDate must have at least 14 characters; characters 4–5 are read as the month and
			// 6–7 as the day, and the button shows them as "month/day " plus the open label.
			// Otherwise the button keeps its layout text.
			if (! ComicoUtils.isEmpty(openDate) && openDate.length() >= 14) {
				int month = Integer.parseInt(openDate.substring(4, 6));
				int day = Integer.parseInt(openDate.substring(6, 8));
				
				String openDatetime = 
						String.format("%d/%d ", month, day) + 
						ComicoUtils.getString(R.string.open);
				
				waitButton_.setText(openDatetime);				
			}
			
			// 새로취급안함.
			((ImageView)findViewById(R.id.icon_new)).setVisibility(View.INVISIBLE);
			break;
		case ReviewComic:
			reviewButton_.setVisibility(View.VISIBLE);
			((ImageView)findViewById(R.id.icon_new)).setVisibility(View.INVISIBLE);
			break;
		}
		
		// fade animation 중지
		if (state_ != ItemState.VisibleUnderDownload) {
			if (fadeAnimator_ != null) {
				fadeAnimator_.cancel();
				fadeAnimator_ = null;
				effectView_.setVisibility(View.INVISIBLE);
			}
		}

		downloadBar_.setVisibility( showDownloadBar ? View.VISIBLE : View.INVISIBLE );
		statusText_.setVisibility( ! showDownloadBar ? View.INVISIBLE : View.VISIBLE );
		if ( showDownloadBar ) {
			updateProgressBar();
		}
		
		// updateProgressBar has just written a percentage into statusText_, so a queued row
		// overwrites it here with the waiting label.
		if (state_ == ItemState.DownloadCancelable) {
			statusText_.setText( ComicoUtils.getString(R.string.waiting) );
		}
	}
	
}
