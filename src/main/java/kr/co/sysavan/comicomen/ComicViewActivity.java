/*
 * Adds previous/next book navigation on top of the shared comic viewer. onReady wires two buttons
 * to moveBook. moveBook takes currentComic's prevBook or nextBook link and acts by its type: a
 * server lookup of the book to read, a jump to a main tab, or a direct read prompt. initViews
 * fetches those links when either is missing; onResume starts it through setupErrorButton, and
 * onPause cancels it through loadAnimations. Each request field also marks a running request: it
 * is non-null while the task runs, and the listener sets it back to null.
 */
package kr.co.sysavan.comicomen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.control.BookManager;
import kr.co.sysavan.comico.control.FileDownloadTask;
import kr.co.sysavan.comico.model.Book.BookLink;
import kr.co.sysavan.sspatcher.ExecutorHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.net.HttpURLConnection;

public class ComicViewActivity extends kr.co.sysavan.comico.viewer.ComicViewActivity {

	FileDownloadTask nextBookRequest = null;
	FileDownloadTask bookInfoRequest = null;
	View prevBookButton = null;
	View nextBookButton = null;
	/**
	 * Link last chosen by moveBook; after a server lookup, its name titles the read-now dialog.
	 */
	BookLink currentBook = null;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Dismisses any progress dialog held in the inherited field.
		showProgress(false);
	}

	@SuppressWarnings("deprecation")
	private void showReadNowDialog(final String book_id, String book_title) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The id arrives as text, either from link.id or from the server's books array.
				// Only positive ids start download-and-read.
				int bookID = Integer.parseInt(book_id);
				if (bookID > 0) {
					BookManager.getInstance().downloadAndRead(
							ComicViewActivity.this, bookID, false,
							null, false);
				}
			}
		};

		String msg = book_title
				+ ComicoUtils.getString(R.string.want_to_read_rightnow);
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(
						ComicoUtils.getString(R.string.read_rightnow), ok)
				.setNegativeButton(
						ComicoUtils.getString(kr.co.sysavan.comicomen.googlemarket.R.string.close), null).show();
	}

	@SuppressWarnings("deprecation")
	private void showMoveDialog(final BookLink link) {
		String msg = "";
		String tab = "";
		// Only freecomic and store set a message and a tab (tab1 and tab2). Any other type leaves
		// both empty.
		if (link.type.equalsIgnoreCase("freecomic")) {
			msg = link.name
					+ ComicoUtils.getString(R.string.move_to_freecomic_in_comicview);
			tab = "tab1";
		} else if (link.type.equalsIgnoreCase("store")) {
			msg = link.name
					+ ComicoUtils.getString(R.string.move_to_store_in_comicview);
			tab = "tab2";
		}

		final String tabTitle = tab;
		
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Finishes this viewer, then opens the main frame on the chosen tab with the base
				// URL plus the link's path.
				finish();
				kr.co.sysavan.comico.ui.MainFrame.startWithTab(ComicViewActivity.this, tabTitle,
						AppConfig.baseUrl + link.url);
			}
		};

		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(ComicoUtils.getString(kr.co.sysavan.comicomen.googlemarket.R.string.move_and_read), ok)
				.setNegativeButton(
						ComicoUtils.getString(kr.co.sysavan.comicomen.googlemarket.R.string.close), null).show();
	}

	/**
	 * true shows an indeterminate progress dialog. false dismisses it and clears the field, or
	 * does nothing when none is showing.
	 */
	private void showProgress(boolean value) {
		if (value) {
			progressDialog = ProgressDialog.show(this, "",
					ComicoUtils.getString(kr.co.sysavan.comicomen.googlemarket.R.string.wait), true);
		} else if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onReady() {
		this.prevBookButton = findViewById(kr.co.sysavan.comicomen.googlemarket.R.id.btn_prevbook);
		this.nextBookButton = findViewById(kr.co.sysavan.comicomen.googlemarket.R.id.btn_nextbook);

		View.OnClickListener buttonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == prevBookButton.getId()) {
					moveBook(false);
				} else if (id == nextBookButton.getId()) {
					moveBook(true);
				}
			}
		};

		if (this.prevBookButton != null) {
			this.prevBookButton.setOnClickListener(buttonClick);
		}

		if (this.nextBookButton != null) {
			this.nextBookButton.setOnClickListener(buttonClick);
		}
	}

	public void fetchBookInfo(String url) {
		// Ignored while a lookup is running. The progress dialog is shown after the task starts
		// and is dismissed first thing in onFinished, whatever the outcome.
		if (this.bookInfoRequest == null) {
			final String url2 = AppConfig.baseUrl + url;
			this.bookInfoRequest = new FileDownloadTask();
			this.bookInfoRequest.configure(url2, 5 * 1000, 5 * 1000);
			this.bookInfoRequest
					.setListener(new FileDownloadTask.DownloadListener() {

						@Override
						public void onFinished(FileDownloadTask task,
								int responseCode, Boolean completed,
								Boolean canceled) {
							showProgress(false);

							// Only a 200 response with parseable JSON reaches the dialog step;
							// other failures just close the progress dialog.
							if (completed && responseCode == HttpURLConnection.HTTP_OK) {
								String jsonTxt = task.getDataAsString();
								try {
									JSONObject json = new JSONObject(
											jsonTxt);
									final boolean succ = json
											.getBoolean("succ");
									final JSONArray books = json
											.getJSONArray("books");

									Handler h = new Handler();
									h.post(new Runnable() {
										@Override
										public void run() {
											// Example: {"succ": true, "books": [123]} offers to
											// read book "123" under currentBook's name. A false
											// succ or an empty array shows cannot_get_info
											// instead. A JSON error while reading the first
											// element shows nothing, because hadProcessed is
											// already true.
											boolean hadProcessed = false;
											if (succ && books != null
													&& books.length() > 0) {
												hadProcessed = true;
												try {
													String book_id = String
															.valueOf(books
																	.get(0));
													String book_title = (currentBook != null) ? currentBook.name
															: "";
													showReadNowDialog(
															book_id,
															book_title);
												} catch (JSONException e) {
												}
											}

											if (hadProcessed == false) {
												new AlertDialog.Builder(
														ComicViewActivity.this)
														.setMessage(
																ComicoUtils
																		.getString(R.string.cannot_get_info))
														.setPositiveButton(
																ComicoUtils.getString(kr.co.sysavan.comicomen.googlemarket.R.string.confirm),
																null)
														.show();
											}
										}
									});
								} catch (JSONException e) {
								}
							}

							// Cleared on every outcome, so the next tap can start a new lookup.
							bookInfoRequest = null;
						}
					});

			this.bookInfoRequest.executeOnExecutor(
					ExecutorHolder.getExecutor(), new Long[0]);
			showProgress(true);
		} // end of request
	}

	public void moveBook(boolean isNext) {
		if (currentComic == null) {
			return;
		}
		BookLink link = null;
		if (isNext) {
			link = currentComic.nextBook;
		} else {
			link = currentComic.prevBook;
		}
		if (link == null) {
			// A null link gives the get_nextbookinfo toast and stops.
			ComicoUtils.showToast(R.string.get_nextbookinfo);
			return;
		}

		// Set before the type checks, so a later fetchBookInfo result can use its name.
		currentBook = link;

		if (link.type.equalsIgnoreCase("none") || link.type.length() == 0) {
			ComicoUtils.showToast(R.string.cannot_move);
			return;
		}

		// dailycomic with an empty url does nothing, and types other than those handled here are
		// ignored.
		if (link.type.equalsIgnoreCase("dailycomic")) {
			if (link.url.length() > 0) {
				this.fetchBookInfo(link.url);
			}
			return;
		} else if (link.type.equalsIgnoreCase("freecomic")
				|| link.type.equalsIgnoreCase("store")) {
			showMoveDialog(link);
			return;
		} else if (link.type.equalsIgnoreCase("userbook")) {
			showReadNowDialog(link.id, link.name);
			return;
		}
	}

	public void setupErrorButton() {
		// Refetches only when at least one direction is missing. With both links present, nothing
		// is requested.
		if (this.currentComic != null && (this.currentComic.prevBook == null || this.currentComic.nextBook == null)) {
			initViews();
		}
	}

	public void initViews() {
		// A pending request makes this a no-op. The path ends with the comic's id; for example, id
		// 42 requests /api/next_book_info/gals/42 under the base URL.
		if (this.nextBookRequest == null) {
			if (this.currentComic == null) {
				return;
			}
			int comico_id = this.currentComic.id;
			String url = AppConfig.baseUrl + "/api/next_book_info/gals/"
					+ String.valueOf(comico_id);

			this.nextBookRequest = new FileDownloadTask();
			this.nextBookRequest.configure(url, 5 * 1000, 5 * 1000);
			this.nextBookRequest
					.setListener(new FileDownloadTask.DownloadListener() {

						@Override
						public void onFinished(FileDownloadTask task,
								int responseCode, Boolean completed,
								Boolean canceled) {
							if (completed && responseCode == HttpURLConnection.HTTP_OK) {
								String jsonTxt = nextBookRequest.getDataAsString();
								try {
									final JSONObject json = new JSONObject(jsonTxt);
									final boolean succ = json.getBoolean("succ");
									// On success, the whole JSON goes to
									// currentComic.parseBookLinks through a posted Runnable. A
									// false succ or bad JSON leaves the current links as they are.
									if (succ) {
										Handler handler = new Handler();
										handler.post(new Runnable() {
											@Override
											public void run() {
												currentComic.parseBookLinks(json);
											}
										});
									}
								} catch (JSONException e) {
								} // end of try ~ catch
							} // end of if succ

							nextBookRequest = null;
						} // end of onFinished
					});
			this.nextBookRequest.executeOnExecutor(
					ExecutorHolder.getExecutor(), new Long[0]);
		}
	}

	public void loadAnimations() {
		// Cancels any pending link request and clears the field, so a later initViews can start
		// again. Exceptions from cancel are ignored.
		if (nextBookRequest != null) {
			try {
				nextBookRequest.cancel(true);
			} catch (Exception err) {
			}
			nextBookRequest = null;
		}
	} // end of loadAnimation

	@Override
	protected void onPause() {
		super.onPause();
		loadAnimations();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setupErrorButton();
	}

} // end of class
