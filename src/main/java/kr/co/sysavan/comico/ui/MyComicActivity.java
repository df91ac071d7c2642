/*
 * Shows the user's purchased comic sets as a grid and, when one is tapped outside edit mode,
 * slides a ViewSwitcher over to a list of that set's books ordered by book number. The activity
 * registers itself with BookManager for shelf-sync and balance callbacks. onResume calls
 * syncBookshelf, which fills the shelf from the database and requests fresh shelf, balance and
 * user data; the callbacks then reload the adapter and the cash and point labels. Edit mode lets
 * the user select sets to delete their downloaded files and hide them, or restore hidden ones. The
 * fields editMode, booksetMode and selectedIds are read by the adapter, the navbar and back
 * handling. onCreate builds the adapter before registering listeners because the sync callback
 * uses it.
 */
package kr.co.sysavan.comico.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import kr.co.sysavan.comico.ActivityRegistry;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.control.BookManager;
import kr.co.sysavan.comico.control.BookManager.BalanceListener;
import kr.co.sysavan.comico.control.BookManager.MyComicsSyncListener;
import kr.co.sysavan.comico.control.BookManager.SyncResult;
import kr.co.sysavan.comico.control.ComicoWebView;
import kr.co.sysavan.comico.control.DownloadManager;
import kr.co.sysavan.comico.control.DownloadManager.DownloadListener;
import kr.co.sysavan.comico.control.DownloadManager.FileInfo;
import kr.co.sysavan.comico.control.DownloadTask;
import kr.co.sysavan.comico.control.DownloadTask.TaskResult;
import kr.co.sysavan.comico.control.DownloadTask.TaskState;
import kr.co.sysavan.comico.control.StoragePaths;
import kr.co.sysavan.comico.control.UserInfoManager;
import kr.co.sysavan.comico.model.Book;
import kr.co.sysavan.comico.model.Bookset;
import kr.co.sysavan.comico.model.PointBalance;
import kr.co.sysavan.halib.GridRowAdapter;
import kr.co.sysavan.halib.SSGridView;
import kr.co.sysavan.halib.BitmapPool;
import kr.co.sysavan.halib.ImageDecoder;
import kr.co.sysavan.sspatcher.LogUtil2;

public class MyComicActivity extends Activity implements MyComicsSyncListener, BalanceListener {
	protected static final String TAG = "Act_MyComic";
	public static final int REQUEST_LOGIN = 10001;
	public static final int REQUEST_CHARGE = 10002;

	/**
	 * While true, the grid adapter also lists hidden sets, and taps select or restore sets instead
	 * of opening them.
	 */
	boolean editMode = false;
	/**
	 * True while the switcher shows one set's book list rather than the grid.
	 */
	boolean booksetMode = false;
	String currentBooksetId = null; /* 보고있는 책정보 */
	ViewSwitcher switcher = null;

	HashSet<String> selectedIds = new HashSet<String>(); /* 선택되어진 시리즈 */
	public ComicListAdapter adapter = null;

	ProgressDialog progressDialog = null;

	/**
	 * Set when a sync reports NeedLogin; while true, syncBookshelf does nothing, so returning from
	 * the login screen through onResume does not start another sync.
	 */
	boolean waitingLogin = false;



	/**
	 * Replaces the caller with this screen: clears activities above it, finishes the caller and
	 * fades between them.
	 */
	public static void start(Activity parentActivity) {
		Class myComicActivity = ActivityRegistry.getInstance().getScreen("mycomic");
		Intent intent = new Intent(parentActivity, myComicActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		parentActivity.startActivity(intent);
		parentActivity.finish();
		parentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	private void registerListeners() {
		BookManager.getInstance().addMyComicsSyncListener(this);
		BookManager.getInstance().addBalanceListener(this);
	}

	/**
	 * If the database has no shelf yet, a non-cancelable progress dialog blocks the screen until
	 * onMyComicsSync dismisses it. Otherwise the stored shelf is shown and only the small sync
	 * indicator appears.
	 */
	private void syncBookshelf() {
		if (!waitingLogin) {
			if (!BookManager.getInstance().loadMyComicsListFromDb()) {
				// Any earlier dialog is dismissed first, so repeated resumes never stack dialogs.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				progressDialog = ProgressDialog.show(MyComicActivity.this, "", ComicoUtils.getString(R.string.wait_initlist), true, false);
			} else {
				findViewById(R.id.layout_sync_bookshelf).setVisibility(View.VISIBLE);
			}

			BookManager.getInstance().syncMyComicsList();
			BookManager.getInstance().syncMyBalance();
			UserInfoManager.getInstance().syncUserInfo();
		}
	}

	/**
	 * 하나의 결제 완료된 북세트정보를 표시하기 위한 뷰를 만든다 Override시킬수 있다.
	 */
	public BookListItemView createBookItemView(Context context, Book bookset, Activity parentActivity) {
		return new BookListItemView(this, bookset, parentActivity);
	}

	// / BookManagerListener
	@Override
	public void onBalanceChanged() {
		// A null balance shows dashes in both labels rather than stale numbers.
		TextView tvCash = (TextView) findViewById(R.id.text_cash);
		TextView tvPoint = (TextView) findViewById(R.id.text_point);

		PointBalance balance = BookManager.getInstance().getBalance();
		if (balance != null) {
			tvCash.setText(String.valueOf(balance.cash));
			tvPoint.setText(String.valueOf(balance.point));
		} else {
			tvCash.setText("-----");
			tvPoint.setText("-----");
		}
	}

	/**
	 * The delete button stays enabled only while at least one set is selected.
	 */
	public void setBookSelected(String booksetstringid, boolean selected) {
		if (selected) {
			selectedIds.add(booksetstringid);
		} else {
			selectedIds.remove(booksetstringid);
		}
		findViewById(R.id.btn_delete).setEnabled(!selectedIds.isEmpty());

		// Invalidating the adapter redraws every grid item so that its selection mark follows
		// selectedIds.
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Uses the cached cover file when its checksum matches the set's cover md5; otherwise it
	 * downloads the cover and sets the image when the download finishes.
	 */
	public void loadBackCover(Bookset bookset) {
		FileInfo fi = DownloadManager.getInstance().getFileInfo(bookset.cover.localPath);
		if (fi != null && bookset.cover.md5.equals(fi.checksum)) {
			ImageDecoder drawable = ImageDecoder.createFromFile(BitmapPool.getInstance(), fi.filePath, true, true);
			ImageView bc = (ImageView) findViewById(R.id.img_backcover);

			bc.setImageDrawable(drawable);
		} else {
			DownloadListener task = new DownloadManager.DownloadListener() {
				@Override
				public void onFinished(DownloadTask task, String fileID, String url, TaskResult downloadResult) {
					// The download can finish after the user has left or opened another set, so
					// the image is set only if a set is still open and its cover path matches this
					// file id.
					if (currentBooksetId != null && downloadResult == TaskResult.Ok) {
						Bookset bookset = BookManager.getInstance().getBookSet(currentBooksetId);
						if (bookset != null && bookset.cover.localPath.equals(fileID)) {
							ImageDecoder drawable = ImageDecoder.createFromFile(BitmapPool.getInstance(), url, true, true);
							ImageView bc = (ImageView) findViewById(R.id.img_backcover);

							bc.setImageDrawable(drawable);
						}
					}
				}

				@Override
				public void onProgress(DownloadTask task, String fileID, String url, TaskState state, int iProgressValue, int iTotalValue) {
				}
			};
			
			// The last argument is JSON metadata marking the download as the cover of this set id.
			DownloadManager.getInstance().download(bookset.cover.url, bookset.cover.localPath, StoragePaths.getFilesPath(bookset.cover.localPath), false, task, DownloadManager.getInstance().getHelper(), 2, true, ComicoUtils.toJson(ComicoUtils.makeMap("type","cover","booksetid",bookset.id)).toString());
		}
	}

	// /MyComicsSyncListener
	@Override
	public void onMyComicsSync(SyncResult syncResult) {
		LogUtil2.logDebug(TAG,"OnMyComicsListSyncComplete(): " + syncResult);

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		findViewById(R.id.layout_sync_bookshelf).setVisibility(View.INVISIBLE);
		
		if (syncResult == SyncResult.Success) {
			adapter.reload();
			adapter.notifyDataSetChanged();
			// An open book list is rebuilt from the freshly synced set data.
			if(booksetMode){
				openBookset(currentBooksetId);
			}
		} else if (syncResult == SyncResult.NeedLogin) {
			// onActivityResult clears waitingLogin and syncs again only when the result code is
			// REQUEST_LOGIN_BACK.
			startActivityForResult(WebViewActivity.loginIntent(this, true, false), REQUEST_LOGIN);
			waitingLogin = true;
		}
		

		// getBookCount includes hidden sets, so the empty-shelf panel appears only when the user
		// owns no sets at all. It fades in only while still INVISIBLE, the state initButtons
		// leaves it in.
		if(adapter.getBookCount() == 0){
			View emptyBookSelf = findViewById(R.id.layout_emptybookshelf);
			if(emptyBookSelf.getVisibility() == View.INVISIBLE){
				emptyBookSelf.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				emptyBookSelf.startAnimation(anim);
			}
		}else{
			findViewById(R.id.layout_emptybookshelf).setVisibility(View.GONE);
		}
	}

	// / -- end of listeners ----------------------------------------------------

	/** Edit모드 설정에 따라 UI를 업데이트한다. */
	public void setEditMode(boolean isEdit) {
		selectedIds.clear();
		editMode = isEdit;
		if (editMode) {
			findViewById(R.id.btn_delete).setEnabled(false);
		}
		updateNavbar();

		adapter.notifyDataSetInvalidated();
	}

	public boolean isSelected(String comicseriesId) {
		return selectedIds.contains(comicseriesId);
	}

	/**
	 * GridRowAdapter lays the items of ComicListAdapter out in rows with 19 spacing and automatic
	 * column width.
	 */
	public void initBooksetList() {
		adapter = new ComicListAdapter(this);
		SSGridView asyncGrid = (SSGridView) findViewById(R.id.gridview_mycomiclist);
		GridRowAdapter gridAdapter = new GridRowAdapter(this, asyncGrid, adapter);
		gridAdapter.setColumnSpacing(19);
		gridAdapter.setColumnWidth(GridRowAdapter.AUTO_SIZE);
		asyncGrid.setAdapter(gridAdapter);
		// booksetMode starts false, so on first creation this call changes no view.
		setBooksetMode(false);
	}

	/**
	 * 편집모드에서는 시리즈를 선택하거나 숨김을 복원하고, 아니면 전체화면을 시리즈화면으로 전환하고 내부에 중첩되는 책정보목록을 설정한다.
	 */
	public void openBookset(final String booksetID) {
		if (isEditMode()) {
			if (booksetID != null) {
				/* 숨김 상태이면 복원할지 묻는다. */
				if (BookManager.getInstance().isHidden(booksetID)) {
					new AlertDialog.Builder(this).setMessage(ComicoUtils.getString(R.string.want_restore)).setPositiveButton(ComicoUtils.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							BookManager.getInstance().unhideBookId(booksetID);
							adapter.reload();
							adapter.notifyDataSetChanged();
						}
					}).setNegativeButton(ComicoUtils.getString(R.string.no), null).show();
				} else {
					setBookSelected(booksetID, !isSelected(booksetID));
				}
			}
		} else {
			// Stored so that the sync callback and the cover download listener can find the open
			// set later.
			currentBooksetId = booksetID;
			Bookset bookset = BookManager.getInstance().getBookSet(booksetID);
			LinearLayout booklist = (LinearLayout) findViewById(R.id.layout_booklist);
			booklist.removeAllViews();

			/* 책번호별로 순서를 지켜주기 위하여 TreeMap을 리용한다. */
			SortedMap<Integer, Book> bookmap = new TreeMap<Integer, Book>();
			for (Book book : bookset.books) {
				// Books with the same bookNo overwrite each other, so only the last such book gets
				// a row.
				bookmap.put(book.bookNo, book);
			}
			Iterator<Integer> iterator = new TreeSet<Integer>(bookmap.keySet()).iterator();
			while (iterator.hasNext()) {
				Integer key = iterator.next();
				Book bookitem = bookmap.get(key);
				booklist.addView(createBookItemView(this, bookitem, this));
			}

			loadBackCover(bookset);

			setBooksetMode(true);
		}
	}

	/**
	 * Selecting all takes only sets that are not hidden. For example, three sets with one hidden
	 * gives two selected ids.
	 */
	public void selectAll(boolean isSelected) {
		if (isSelected) {
			selectedIds.clear();
			ArrayList<Bookset> booksetlist = BookManager.getInstance().getBookSets();
			for (Bookset bookset : booksetlist) {
				if (!BookManager.getInstance().isHidden(bookset.getIdString())) {
					selectedIds.add(bookset.getIdString());
				}
			}
		} else {
			selectedIds.clear();
		}
		findViewById(R.id.btn_delete).setEnabled(!selectedIds.isEmpty());
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * Wires the navbar buttons. It also caches the switcher, which setBooksetMode needs.
	 */
	public void initButtons() {
		((ImageView) findViewById(R.id.bg)).setImageResource(AppConfig.useGuts19 ? R.drawable.navbar_bg19 : R.drawable.navbar_bg);

		View view_home = findViewById(R.id.btn_home);
		if (view_home instanceof ImageButton) {
			ImageButton imgbtn = (ImageButton) view_home;
			imgbtn.setImageResource(AppConfig.useGuts19 ? R.drawable.btn_home19 : R.drawable.btn_home);
		}
		
		findViewById(R.id.layout_emptybookshelf).setVisibility(View.INVISIBLE);

		switcher = (ViewSwitcher) findViewById(R.id.switcher_mycomiclist2booklist);

		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Leaving with downloads still queued first asks whether to cancel all of them.
				if (BookManager.getInstance().isQueueEmpty()) {
					finish();
					MainFrame.startDummy(MyComicActivity.this);
				} else {
					new AlertDialog.Builder(MyComicActivity.this).setMessage(ComicoUtils.getString(R.string.cancel_download)).setNegativeButton(ComicoUtils.getString(R.string.no), null).setPositiveButton(ComicoUtils.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							BookManager.getInstance().cancelAllDownloads();
							finish();
							MainFrame.startDummy(MyComicActivity.this);
						}
					}).show();
				}
			}
		});
		findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(true);
			}
		});
		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setEditMode(false);
			}
		});
		findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MyComicActivity.this).setMessage(ComicoUtils.getString(R.string.delete_in_list)).setPositiveButton(ComicoUtils.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* 한책서에 있는 모든 책들의 다운로드된 파일들을 삭제한다. */
						for (String booksetid : selectedIds) {
							Bookset b = BookManager.getInstance().getBookSet(booksetid);
							if (b != null) {
								for (Book book : b.books) {
									if (book.npk != null) {
										FileInfo fi = DownloadManager.getInstance().getFileInfo(book.npk.localPath);
										if (fi != null) {
											fi.deleteFile();
										}
									}
								}
							}
						}

						// 선택된 시리즈를 숨김 목록에 추가한다
						BookManager.getInstance().addHiddenBookIds(selectedIds);
						// 즉시 화면으로 바로 적용
						selectAll(false);
						// Set sizes are recomputed after the files are removed, then the grid is
						// rebuilt without the now-hidden sets.
						BookManager.getInstance().updateBookSetSizes();
						adapter.reload();
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton(ComicoUtils.getString(R.string.no), null).show();

			}
		});
		findViewById(R.id.btn_charge).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = WebViewActivity.startIntent(MyComicActivity.this, AppConfig.getChargeUrl(), null, R.drawable.navbar_title_charge_cash, true, false);
				startActivityForResult(i, REQUEST_CHARGE);

				// The toast appears only when the web view holds restore history.
				if(ComicoWebView.getRestoreHistory().size() > 0) {
					ComicoUtils.showToast(R.string.check_charge_state);
				}
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * 현재 전체화면이 만화목록과 시리즈목록중에 어디서인가를 반영하며 전환 애니메이션을 진행한다.
	 */
	public void setBooksetMode(boolean isBooksetMode) {
		if (booksetMode != isBooksetMode) {
			booksetMode = isBooksetMode;
			if (booksetMode) {
				switcher.setOutAnimation(this, R.anim.slide_out_left);
				switcher.setInAnimation(this, R.anim.slide_in_left);
				switcher.showNext();
			} else {
				switcher.setOutAnimation(this, R.anim.slide_out_right);
				switcher.setInAnimation(this, R.anim.slide_in_right);
				switcher.showPrevious();
				BookManager.getInstance().updateBookSetSizes();
			}
			updateNavbar();
		}
	}

	/**
	 * The edit navbar appears only while editing the grid. Inside a set, the normal navbar shows
	 * back instead of edit.
	 */
	public void updateNavbar() {
		if (editMode && !booksetMode) {
			findViewById(R.id.navbar_edit_mode).setVisibility(View.VISIBLE);
			findViewById(R.id.navbar_normal_mode).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.navbar_edit_mode).setVisibility(View.INVISIBLE);
			findViewById(R.id.navbar_normal_mode).setVisibility(View.VISIBLE);
			if (booksetMode) {
				findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
				findViewById(R.id.btn_edit).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.btn_back).setVisibility(View.INVISIBLE);
				findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
			}
		}
	}

	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onBackPressed() {
		if (booksetMode) {
			if (BookManager.getInstance().isQueueEmpty()) {
				setBooksetMode(false);
			} else {
				new AlertDialog.Builder(MyComicActivity.this).setMessage(ComicoUtils.getString(R.string.cancel_download)).setNegativeButton(ComicoUtils.getString(R.string.no), null).setPositiveButton(ComicoUtils.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						BookManager.getInstance().cancelAllDownloads();
						setBooksetMode(false);
					}
				}).show();
			}
		} else if (editMode) {
			setEditMode(false);
		} else {
			finish();
			MainFrame.startDummy(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_mycomic);
		initButtons();
		initBooksetList();
		registerListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the REQUEST_LOGIN_BACK result clears waitingLogin and syncs again. Any other result
		// keeps syncing blocked.
		if (requestCode == REQUEST_LOGIN) {
			if (resultCode == WebViewActivity.REQUEST_LOGIN_BACK) {
				waitingLogin = false;
				syncBookshelf();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Only a finishing activity drops its listeners and cancels all downloads. A pause for
		// another screen, such as login or charge, keeps them running.
		if (isFinishing()) {
			BookManager.getInstance().removeMyComicsSyncListener(this);
			BookManager.getInstance().removeBalanceListener(this);

			BookManager.getInstance().cancelAllDownloads();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		syncBookshelf();
	}

	@Override
	protected void onDestroy() {
		BookManager.getInstance().removeMyComicsSyncListener(this);
		BookManager.getInstance().removeBalanceListener(this);
		super.onDestroy();
	}
	
	/**
	 * Positions run through shelfIds first and then hiddenIds. Hidden sets are counted only in
	 * edit mode. For example, with three shelf and two hidden sets, edit mode gives five items and
	 * position 4 maps to hiddenIds[1]; otherwise the count is three.
	 */
	public class ComicListAdapter extends BaseAdapter {

		public ArrayList<String> shelfIds = new ArrayList<String>();
		public ArrayList<String> hiddenIds = new ArrayList<String>();
		public MyComicActivity outer = null;
		/**
		 * Passed to every item view, so all items share one set of cover ids.
		 */
		public HashSet<String> failedCoverIds = new HashSet<String>();

		public ComicListAdapter(MyComicActivity myComicActivity) {
			outer = myComicActivity;
			reload();
		}

		/**
		 * Sorts every BookManager set into shelf or hidden lists; call notifyDataSetChanged
		 * afterwards for the grid to see the change.
		 */
		public void reload() {
			shelfIds.clear();
			hiddenIds.clear();
			ArrayList<Bookset> booksetlist = BookManager.getInstance().getBookSets();
			for (Bookset bookset : booksetlist) {
				if (BookManager.getInstance().isHidden(bookset.getIdString())) {
					hiddenIds.add(bookset.getIdString());
				} else {
					shelfIds.add(bookset.getIdString());
				}
			}
		}

		public int getBookCount() {
			return shelfIds.size() + hiddenIds.size();
		}

		@Override
		public int getCount() {
			return shelfIds.size() + (isEditMode() ? hiddenIds.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			if (position < shelfIds.size()) {
				return shelfIds.get(position);
			} else {
				return hiddenIds.get(position - shelfIds.size());
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused after a new set id is applied; only a missing convertView
			// creates a new item.
			MyComicListItem listItem = (MyComicListItem) convertView;
			if (listItem == null) {
				listItem = new MyComicListItem(outer, failedCoverIds);
			}
			listItem.setBooksetID((String) getItem(position));
			return listItem;
		}
	}

}
