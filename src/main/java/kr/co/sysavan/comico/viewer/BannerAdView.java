/*
 * Loads a banner image from the ad's image URL and shows it inside a caller-supplied
 * RelativeLayout. When the download ends with HTTP 200, the data is decoded and an ImageView is
 * added whose height is a tenth of the longer screen side. Tapping the banner opens the ad's link,
 * after a confirm dialog when the ad has a message. The decoded bitmap stays in a field until
 * recycle is called.
 */
package kr.co.sysavan.comico.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.model.Book.AdInfo;
import kr.co.sysavan.sspatcher.DownloadTask;
import kr.co.sysavan.sspatcher.ExecutorHolder;
import java.net.HttpURLConnection;

public class BannerAdView {

	// params
	private Activity activity = null;
	private RelativeLayout bannerLayout = null;
	private AdInfo bannerInfo = null;

	// private
	private Bitmap bannerBitmap = null;

	/**
	 * Clears the field after freeing, so a second call, or a call before any banner loaded, does
	 * nothing.
	 */
	public void recycle() {
		if (bannerBitmap != null) {
			bannerBitmap.recycle();
			bannerBitmap = null;
		}
	}

	public void init(Activity activity, RelativeLayout bannerLayout,
			AdInfo bannerInfo) {
		this.activity = activity;
		this.bannerLayout = bannerLayout;
		this.bannerInfo = bannerInfo;
		loadBanner();
	}

	private void loadBanner() {
		// Clears earlier banners first, so calling again does not stack image views.
		bannerLayout.removeAllViews();

		final DownloadTask task = new DownloadTask();
		task.downloadWithTimeouts(this.bannerInfo.imageUrl, 10 * 1000,
				10 * 1000);
		// The listener is attached before executeOnExecutor, so the completion cannot be missed. A
		// timeout, a failure or any status other than 200 leaves the layout empty.
		task.setListener(new DownloadTask.DownloadListener() {
			@Override
			public void onComplete(int responseCode, Boolean ok,
					Boolean timeout) {
				if (!timeout) {
					if (ok && responseCode == HttpURLConnection.HTTP_OK) {
						showBanner(task.getData());
					}
				}
			}
		});
		task.executeOnExecutor(ExecutorHolder.getExecutor(), new Long[0]);

	}

	@SuppressWarnings("deprecation")
	private void showBanner(byte[] data) {
		if (data != null && data.length > 0) {
			// Example: a 1080 x 1920 screen gives max(1080, 1920) / 10 = 192 pixels of height.
			// Width fills the parent, and FIT_CENTER keeps the image's aspect ratio inside that
			// box.
			DisplayMetrics metrics = this.getDisplayMetrics();
			// 비율 유지 하면서 resize
			int height = Math.max(metrics.widthPixels,
					metrics.heightPixels) / 10;

			bannerBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bannerBitmap != null) {

				ImageView bannerImageView = new ImageView(activity);
				bannerImageView.setImageBitmap(bannerBitmap);
				bannerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

				bannerLayout.addView(bannerImageView);

				// Layout params are read only after addView, which gives the view RelativeLayout
				// params; that is why the cast holds.
				RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) bannerImageView
						.getLayoutParams();
				layout.width = RelativeLayout.LayoutParams.FILL_PARENT;
				layout.height = height;
				bannerImageView.setLayoutParams(layout);

				ViewGroup.LayoutParams my_layout = bannerLayout
						.getLayoutParams();
				my_layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				bannerLayout.setLayoutParams(my_layout);

				bannerImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A non-empty trimmed message asks first, and only the positive button
						// opens the link. An empty message opens the link at once.
						String msg = bannerInfo.message.trim();
						if (msg.length() > 0) {
							new AlertDialog.Builder(activity)
									.setMessage(msg)
									.setPositiveButton(
											ComicoUtils
													.getString(R.string.confirm),
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													openLink();
												}
											})
									.setNegativeButton(
											ComicoUtils
													.getString(R.string.cancel),
											null).show();
						} else {
							openLink();
						}
					}
				});
			}
		}
	}

	private void openLink() {
		String url = bannerInfo.link.trim();
		if (url.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			activity.startActivity(intent);
		}
	}
	
	 /**
	  * Prefers the activity's resource metrics and falls back to the default display. Any
	  * exception is swallowed. Returns null when there is no activity or the width is not
	  * positive.
	  */
	 public DisplayMetrics getDisplayMetrics() {
			DisplayMetrics dm = null;
			try {
				if (activity != null) {
					Resources resource = activity.getResources();
					if (resource != null) {
						dm = resource.getDisplayMetrics();
					}
				}

				if ((dm == null) && (activity != null)) {
					dm = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				}
			} catch (Exception e) {
			}

			if (dm != null && dm.widthPixels <= 0) {
				dm = null;
			}

			return dm;
		}

}
