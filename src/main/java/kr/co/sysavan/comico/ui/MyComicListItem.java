/*
 * Shows one bookset row in the my-comic list: title, cover thumbnail, a count of unpurchased
 * episodes, and edit-mode markers for hidden or selected entries. setBooksetID binds the row to an
 * id and calls updateItem, which rereads the bookset from BookManager and rebuilds every view, so
 * a row can be reused for another bookset. When the cover file is absent or its checksum differs,
 * updateItem asks DownloadManager for it with this row as listener. onFinished then redraws on the
 * UI thread, or records the id in the shared failure set so later redraws skip it.
 */
package kr.co.sysavan.comico.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashSet;

import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.control.BookManager;
import kr.co.sysavan.comico.control.DownloadManager;
import kr.co.sysavan.comico.control.DownloadManager.DownloadListener;
import kr.co.sysavan.comico.control.DownloadManager.FileInfo;
import kr.co.sysavan.comico.control.DownloadTask;
import kr.co.sysavan.comico.control.DownloadTask.TaskResult;
import kr.co.sysavan.comico.control.DownloadTask.TaskState;
import kr.co.sysavan.comico.control.StoragePaths;
import kr.co.sysavan.comico.model.Bookset;
import kr.co.sysavan.halib.BitmapPool;
import kr.co.sysavan.halib.ImageDecoder;
import kr.co.sysavan.halib.SSImageView;

public class MyComicListItem extends LinearLayout implements DownloadListener {

	View blackSelectedHelper = null;
	View whiteSelectedHelper = null;
	SSImageView thumbnail = null;
	ImageView checkIcon = null;
	TextView titleText = null;
	RelativeLayout notReadLayout = null;
	TextView notReadCountText = null;
	TextView filesSizeSumText = null;

	MyComicActivity activity = null;
	/**
	 * Shared with the owning adapter; holds cover file ids whose download failed so that redraws
	 * do not start the same download again.
	 */
	HashSet<String> failedCoverIds = null;

	/**
	 * Created in initViews on the constructing thread; onFinished posts through it so view updates
	 * run there rather than on whatever thread reports the download.
	 */
	Handler handler = null;
	/**
	 * Null until setBooksetID is called; while null, clicks are ignored and the updateItem run
	 * from initViews finds no id to show.
	 */
	String booksetId = null;

	public MyComicListItem(MyComicActivity activity,
			HashSet<String> failedCoverIds) {
		super(activity);
		this.activity = activity;
		this.failedCoverIds = failedCoverIds;
		initViews();
	}

	void initViews() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rootView = inflater.inflate(R.layout.mycomiclist_item, this, true);

		blackSelectedHelper = findViewById(R.id.helper_selected_b);
		whiteSelectedHelper = findViewById(R.id.helper_selected_w);
		thumbnail = (SSImageView) findViewById(R.id.img_thumb);
		checkIcon = (ImageView) findViewById(R.id.icon_check);
		titleText = (TextView) findViewById(R.id.text_book_title);
		filesSizeSumText = (TextView) findViewById(R.id.text_files_size_sum);
		notReadLayout = (RelativeLayout) findViewById(R.id.layout_icon_notreadcount);
		notReadCountText = (TextView) findViewById(R.id.icon_notreadcount);

		handler = new Handler();

		rootView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (MyComicListItem.this.booksetId != null) {
					Log.d("AWDAW", "OnClickItem");
					activity.openBookset(MyComicListItem.this.booksetId);
				}
			}
		});

		updateItem();

	}

	@Override
	public void onFinished(DownloadTask task, String id, String path,
			TaskResult result) {
		Bookset bookset = BookManager.getInstance().getBookSet(booksetId);
		if (bookset == null)
			return;

		// A row can be rebound to another bookset before an earlier cover download ends; comparing
		// against the current cover id drops results for covers this row no longer shows.
		if (!bookset.cover.localPath.equals(id))
			return;

		if (result == TaskResult.Ok) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateItem();
					invalidate();
				}
			});
		} else if (result == TaskResult.ConnectionFailed
				|| result == TaskResult.StorageFailed
				|| result == TaskResult.UnknownFailed) {
			// Recorded so updateItem stops requesting this cover; results other than Ok and these
			// three failures change nothing.
			failedCoverIds.add(id);
		}
	}

	@Override
	public void onProgress(DownloadTask task, String id, String path,
			TaskState state, int done, int total) {
	}

	/**
	 * Every indicator is reset before anything is shown, because the same row is redrawn for
	 * edit-mode changes and for other booksets, and each branch below only turns things on.
	 */
	public void updateItem() {
		blackSelectedHelper.setVisibility(View.INVISIBLE);
		whiteSelectedHelper.setVisibility(View.INVISIBLE);
		checkIcon.setVisibility(View.INVISIBLE);

		notReadLayout.setVisibility(View.INVISIBLE);
		notReadCountText.getBackground().clearColorFilter();
		titleText.setText("");
		filesSizeSumText.setVisibility(View.INVISIBLE);

		Bookset bookset = BookManager.getInstance().getBookSet(booksetId);

		if (activity.isEditMode()) {
			if (BookManager.getInstance().isHidden(booksetId)) {
				blackSelectedHelper.setVisibility(View.VISIBLE);
			} else if (bookset != null) {
				filesSizeSumText.setVisibility(View.VISIBLE);
				// Divides by 1024 twice, so 5,242,880 becomes 5 and the label reads "5M " plus the
				// using string; anything below 1,048,576 shows 0M.
				long res = bookset.timestamp / 1024 / 1024;

				filesSizeSumText.setText(String.format("%dM ", res)
						+ ComicoUtils.getString(R.string.using));
			}

			// The gray multiply filter is cleared at the top of each call, so it does not stay on
			// the badge after edit mode ends.
			notReadCountText
					.getBackground()
					.setColorFilter(Color.argb(255, 128, 128, 128),
							PorterDuff.Mode.MULTIPLY);

			if (activity.isSelected(booksetId)) {
				whiteSelectedHelper.setVisibility(View.VISIBLE);
				checkIcon.setVisibility(View.VISIBLE);
			}
		}

		if (bookset != null) {
			titleText.setText(bookset.title);

			String id = bookset.cover.localPath;
			FileInfo fileInfo = DownloadManager.getInstance().getFileInfo(id);
			// The cover is decoded from disk only when the stored checksum matches the bookset's
			// md5; a missing file record also falls to the download branch.
			if (fileInfo != null
					&& bookset.cover.md5.equals(fileInfo.checksum)) {
				ImageDecoder decoder = ImageDecoder.createFromFile(BitmapPool.getInstance(),
						fileInfo.filePath, true, true);
				thumbnail.setImageDrawable(decoder);
			} else {
				if (!failedCoverIds.contains(id)) {
					// A record whose non-empty checksum did not match is a stale file and is
					// deleted before the new download writes under the same id.
					if (fileInfo != null
							&& !ComicoUtils.isEmpty(fileInfo.checksum)) {
						fileInfo.deleteFile();
					}

					DownloadManager.getInstance().download(bookset.cover.url, id,
							StoragePaths.getFilesPath(id), false, this,
							DownloadManager.getInstance().getHelper(), 2, true,
							ComicoUtils.toJson(ComicoUtils.makeMap("type", "cover",
									"booksetid", bookset.id)).toString());
				}

				// The thumbnail stays empty until onFinished posts a redraw after a successful
				// download.
				thumbnail.setImageDrawable(null);
			}

			// For example totalCount 10 and purchasedCount 7 give a badge of 3; zero or negative
			// counts, and edit mode, leave the badge hidden.
			int notReadCount = bookset.totalCount - bookset.purchasedCount;
			if (notReadCount > 0 && !activity.isEditMode()) {
				notReadLayout.setVisibility(View.VISIBLE);
				notReadCountText.setText(String.format("%d", notReadCount));
			}
		}
	}

	public void setBooksetID(String id) {
		booksetId = id;
		updateItem();
	}

}
