/*
 * Runs one resumable HTTP download of url into path on a DownloadWorker, reporting each state
 * change to a single ProgressListener. start creates a worker. The worker opens the file, sends a
 * Range request from the existing length when the expected size is known, checks the size and the
 * free space, streams the bytes, and finally computes the MD5. When a run ends in ConnectionFailed
 * and retries remain, the worker detaches itself and start is posted again on the main looper
 * after retryCount seconds; otherwise Done is published. getResult reads the outcome back without
 * blocking.
 */
package kr.co.sysavan.comico.control;

import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.LogUtil2;

/**
 * Task to download file in background.
 */
public class DownloadTask {
	
	static final String TAG = "DownloadTask";
	
	/**
	 * The ordinal travels through publishProgress as a Long and is decoded with values(), so both
	 * ends rely on this order.
	 */
	public enum TaskState {
		None,
		Pending,
		Connecting,
		Done_GetfileSize,
		DownloadingNow,
		GettingMD5,
		Done,
		Retrying,
	}
	
	public enum TaskResult {
		/** task is incomplete. */
		NotFinished,
		/**
		 * file size differs from original.
		 */
		DifferentFileSize,
		ConnectionFailed,
		StorageFailed,
		UnknownFailed,
		Canceled,
		Ok,
	}
	
	/**
	 * Progress is measured in ten-thousandths. A state is published only when this rate changes;
	 * for a 1,000,000-byte file the rate steps every 100 bytes, so almost every 16 KB read
	 * publishes.
	 */
	public static final int PROGRESS_SCALE = 10000;

	/** default buffer size for input stream buffer */
	static final int BUFFER_SIZE =  16 * 1024; 
	
	private final String key;
	private final String url;
	private final String path;
	/**
	 * A value above 0 allows the skip-if-complete check, resuming and the DifferentFileSize check;
	 * 0 or less always downloads the whole file.
	 */
	private final long expectedSize;
	/**
	 * Counts retries across successive workers; only reset sets it back to 0.
	 */
	private int retryCount;
	private final int maxRetries;
	private final Executor executor;
	/**
	 * Bound to the main looper; the delayed retry is posted here, and cancel clears it while
	 * Retrying.
	 */
	private Handler handler; // handler for delayed message
	
	private ProgressListener listener = null;
	private TaskState state = TaskState.Pending;
	private String md5 = "";
	/**
	 * Non-null from start until a retry or reset clears it; while it is set, start refuses to run
	 * again and getResult polls it.
	 */
	private DownloadWorker worker = null; // worker class instance > should be recreated.
	private boolean started = false;
	/**
	 * -1 when not known; otherwise the number of bytes the storage was short.
	 */
	private int storageShortfall = -1;
	
	
	public String getKey() {
		return key;
	}
	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}
	public String getPath() {
		return path;
	}
	public String getMd5() {
		return md5;
	}
	public TaskState getState() {
		return state;
	}
	public boolean isStarted() {
		return started;
	}
	public int getShortfall() {
		return storageShortfall;
	}
	public int getMaxRetries() {
		return maxRetries;
	}
	public int getRetryCount() {
		return retryCount;
	}
	
	public DownloadTask(String key, String url, String path, long expectedSize, int maxRetries, Executor executor) {
		this.key = key;
		this.url = url;
		this.path = path;
		this.expectedSize = expectedSize;
		this.retryCount = 0;
		this.maxRetries = maxRetries;
		this.executor  = executor;
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * A second call while a worker exists only logs; reset must come first.
	 */
	public void start() {
		if (worker == null) {
			started = true;
			worker = new DownloadWorker();
			worker.executeOnExecutor(executor);
		} else {
			LogUtil2.logError(TAG, "run() is called twice!!!!! cleanForReuse is required.");
		}
	}
	
	/**
	 * Cancels first, so a task waiting to retry also ends in Done, then clears the worker and
	 * counters so start can run again.
	 */
	public void reset() {
		cancel();
		worker = null;
		started = false;
		retryCount = 0;
		storageShortfall = -1;
	}
	
	/**
	 * A running worker is interrupted, and its onCancelled then publishes Done. While Retrying
	 * there is no worker, so the pending retry is dropped here and Done is reported directly.
	 */
	public void cancel() {
		if (worker != null) {
			LogUtil2.logInfo(TAG, "DownloadTask is canceled -" + url + " -> " + path);
			worker.cancel(true);
		} else if (state == TaskState.Retrying) {
			// waiting to retry: the retry is dropped and the task is done
			handler.removeCallbacksAndMessages(null);
			state = TaskState.Done;
			listener.onProgress(this, state, 0, 0);
		}
	}
	
	/**
	 * NotFinished while there is no worker, which includes the wait before a retry. In the finish
	 * path the worker is kept, so a listener handling Done still reads the real result.
	 */
	public TaskResult getResult() {
		TaskResult res = TaskResult.NotFinished; 
		if (worker != null) {
			res = worker.pollResult();
		}
		return res;
	}

	public interface ProgressListener {
		public void onProgress(DownloadTask task, TaskState state, long current, long progress);
	}
	
	
	class DownloadWorker extends BackgroundTask<Long, Long, TaskResult> {
		private long downloadedBytes = 0;
		private HttpURLConnection connection = null;
		private InputStream inputStream = null;
		private RandomAccessFile output = null;
		/**
		 * The full file length: bytes kept on disk plus the server's Content-Length.
		 */
		private long totalSize = 0; // total size after download if download continues

		private void publishState(TaskState state, long current, long total) {
			// Packs the state ordinal, current and total into the three Longs that
			// onProgressUpdate unpacks.
			publishProgress((long)state.ordinal(), current, total);
		}
		
		/**
		 * Only ConnectionFailed is retried, with a linear delay: the first retry waits 1000 ms,
		 * the second 2000 ms, the third 3000 ms. The worker is set to null before posting so that
		 * start can build a new one. The bytes already written stay on disk for the next run to
		 * resume from.
		 */
		private void retryOrFinish() {
			TaskResult res = pollResult();
			if (retryCount < maxRetries && res == TaskResult.ConnectionFailed) {
				retryCount++;
				int delay = retryCount * 1000;
				LogUtil2.logInfo(TAG, String.format("retry downloading after %d seconds. count: %d/%d", delay / 1000, retryCount, maxRetries));
				// retry after few seconds.
				state = TaskState.Retrying;
				publishState(state, downloadedBytes, totalSize);
				worker = null;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						DownloadTask.this.start();
					}
				}, delay);
			} else {
				state = TaskState.Done;
				publishState(state, downloadedBytes, totalSize);
			}
		}
		
		private void closeStreams() {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (output != null) {
					output.close();
					output = null;
				}
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		protected TaskResult doInBackground(Long... params) {
			LogUtil2.logDebug(TAG, "download start in background");
			TaskResult result = TaskResult.Ok;
			File destFile = new File(path);
			
			if (isCancelled()) {
				LogUtil2.logInfo(TAG, "downloadtask is already canceled");
				result = TaskResult.Canceled;
			} else if (expectedSize > 0 && destFile.length() == expectedSize) { // already downloaded
				// no downloading
			} else {
				try {
					// Mode "rw" creates a missing file and keeps existing bytes, so the current
					// length is the resume point.
					output = new RandomAccessFile(path, "rw");
					downloadedBytes = output.length();
					// Without a known size the download restarts at position 0. Leftover bytes
					// beyond the new length are cut off once the total is known.
					if (expectedSize <= 0) { // old file, try download whole file.
						downloadedBytes = 0;
					}
					LogUtil2.logDebug(TAG, "file info : " + String.format("%s : %s range:%d", key, path, downloadedBytes));
					state = TaskState.Connecting;
					publishState(state, 0, 0);
					connection = (HttpURLConnection)new URL(url).openConnection();
					// A 5-second connect or read timeout raises IOException and so becomes
					// ConnectionFailed, which can be retried.
					connection.setConnectTimeout(5 * 1000);
					connection.setReadTimeout(5 * 1000);
					if (downloadedBytes > 0) { // in case of resume or retry.
						// seek file position to fill in range
						output.seek(downloadedBytes);
						// Example: 15000 bytes on disk sends "bytes=15000-".
						connection.addRequestProperty("Range", String.format("bytes=%d-", downloadedBytes));
					}

					String cookie = CookieManager.getInstance().getCookie(url);
					if (cookie != null) {
						connection.setRequestProperty("Cookie", cookie);
					}
					
					// Any other code, such as 416, is turned into IOException below and becomes a
					// retriable ConnectionFailed.
					int rcode = connection.getResponseCode();
					LogUtil2.logDebug(TAG, "Response Code : " + rcode );
					// expects 200 (whole file) or 206 (Range ranges)
					if (rcode == HttpURLConnection.HTTP_OK || rcode == HttpURLConnection.HTTP_PARTIAL) {
						// in case of invalid range returned by server, downloadedBytes will fall back to 0
						
						// Content-Range: bytes 15000-21234/21235
						String contentRange = connection.getHeaderField("Content-Range");
						// A plain 200 to a Range request carries the whole file, so the local copy
						// is truncated and writing restarts at 0.
						if (contentRange == null && downloadedBytes > 0) {
							LogUtil2.logError(TAG, "Server couldn't process range header request.");
							// start downloading at 0
							output.seek(0);
							output.setLength(0);
							downloadedBytes = 0;
						} else if(contentRange != null){
							// Example: "bytes 15000-21234/21235" gives start 15000. With 16000
							// bytes on disk, writing moves back to 15000. A header that does not
							// match leaves the position unchanged, and a start too big for int
							// throws and ends as UnknownFailed.
							Pattern pt = Pattern.compile("bytes\\s+(\\d+)\\-(\\d+)/(\\d+)");
							Matcher m = pt.matcher(contentRange);
							if (m.find()) {
								int start = Integer.parseInt(m.group(1));
								LogUtil2.logInfo(
									TAG,
									"range - " + m.group(1) + " "
											+ m.group(2) + " " + m.group(3));
								if (start <= downloadedBytes) {
									// continue correctly
									output.seek(start);
									downloadedBytes = start;
								} else {
									LogUtil2.logError(TAG, "Server responsed different Range..");
									// start downloading at 0
									output.seek(0);
									output.setLength(0);
									downloadedBytes = 0;
								}
							}
						}
						
						// Cookie 수집
						String cookies = connection.getHeaderField("Set-Cookie");
						if (null != cookies)
							CookieManager.getInstance().setCookie(url, cookies);

						
						// -1 when the length is unknown or beyond int range; that becomes
						// IOException and so a retriable ConnectionFailed.
						int contentsLength = connection.getContentLength();

						if (contentsLength < 0) {
							throw new IOException("Getting contents length failed");
						} else {
							// Example: 15000 kept plus 6235 remaining gives 21235.
							totalSize = downloadedBytes + contentsLength;
							// An older, longer file keeps no bytes past the new end.
							if (output.length() > totalSize) {
								output.setLength(totalSize);
							}
						}

						// in case of wrong expected file,
						if (expectedSize > 0 && totalSize != expectedSize) {
							// A mismatch is not retried, and no body bytes are read.
							result = TaskResult.DifferentFileSize;
						} else {
							state = TaskState.Done_GetfileSize;
							// DownloadManager stores this total as the file's original size.
							publishState(state, downloadedBytes, totalSize);
							
							// Free space is available blocks times block size, for example 1000
							// blocks of 4096 bytes gives 4,096,000. Only the bytes still to fetch
							// are compared against it, and the shortfall for 5,000,000 remaining
							// would be 904,000.
							StatFs stat = new StatFs(StoragePaths.getParentPath(path));
							long avail = stat.getAvailableBlocks();
							avail = stat.getBlockSize() * avail;
							if (contentsLength > avail) { // 다운로드 받을 NPK 크기가 가용 용량 초함
								storageShortfall = (int) (contentsLength - avail);
								result = TaskResult.StorageFailed;
							} else {
								// Get the data
								inputStream = connection.getInputStream();
							}
						}
					} else {
						throw new IOException("http connection failed : response Code :" + rcode);
					}
				} catch (IOException e) {
					// IOException is the only failure mapped to ConnectionFailed here, and so the
					// only kind that retryOrFinish retries.
					result = TaskResult.ConnectionFailed;
					LogUtil2.logErrorWithThrowable(TAG, "IOException - doInBackground", e);
				} catch (Exception e) {
					result = TaskResult.UnknownFailed;
					LogUtil2.logErrorWithThrowable(TAG, "exception - doInBackground", e);
				}
				
				// once result has error, don't go on.
				if (result == TaskResult.Ok && !isCancelled()) {
					byte[] buf = new byte[BUFFER_SIZE];
					int prevRate = -1;
					while (!isCancelled()) { // loop until this thread is canceled.
						try {
							// A failed read is a network error (outer catch, ConnectionFailed),
							// while a failed write is a storage error (inner catch,
							// StorageFailed).
							int readCount = inputStream.read(buf, 0, BUFFER_SIZE);
							// read ran successfully. even if read 0 bytes,
							if (readCount == -1) { // download finished.
								break;
							}
							try { // write to file!
								output.write(buf, 0, readCount);
								downloadedBytes += readCount;
								// The fallback divisor avoids dividing by zero when the total is
								// 0. Example: 5000 of 20000 bytes gives 5000*10000/20000 = 2500.
								int value = totalSize <= 0 ? 10 * 1024 : (int)totalSize;
								int rate = (int)(downloadedBytes * PROGRESS_SCALE / (long)value);
								if (rate != prevRate) {
									state = TaskState.DownloadingNow;
									publishState(state, downloadedBytes, totalSize);
									prevRate = rate;
								}
								@SuppressWarnings("unused")
								int dispPercent = (int)(downloadedBytes * 100 / totalSize) % 10;
							} catch (IOException e) {
								result = TaskResult.StorageFailed;
								// Estimated as the bytes still missing plus one, for example 21235
								// - 20000 + 1 = 1236.
								storageShortfall = (int)(totalSize - downloadedBytes + 1);
								LogUtil2.logErrorWithThrowable(TAG, "IOException - doInBackground3", e);
								break; // no need to continue
							} catch (Exception e) {
								result = TaskResult.UnknownFailed;
								LogUtil2.logErrorWithThrowable(TAG, "exception - doInBackground2", e);
								break; // no need to continue
							}
						} catch (IOException e) {
							result = TaskResult.ConnectionFailed;
							LogUtil2.logErrorWithThrowable(TAG, "IOException - doInBackground2", e);
							break;
						}
					}
				}
			}
			
			// Streams are closed before hashing, so the MD5 reads the finished file.
			closeStreams();
			
			// set cancel result
			if (isCancelled()) {
				// Cancellation overrides any other result, so a cancelled run is never retried.
				result = TaskResult.Canceled;
			} // else result has been set here
			
			if (result == TaskResult.Ok && !isCancelled()) {
				state = TaskState.GettingMD5;
				publishState(state, downloadedBytes, totalSize);
				md5 = ComicoUtils.getFileMd5(path);
			}
			
			LogUtil2.logError(TAG, "download end : " + path + "result : " + result);
			return result;
		}

		@Override
		protected void onCancelled() {
			// same post-processing as onPostExecute()
			super.onCancelled();
			// Goes through the same retry-or-finish step as a normal end, so listeners still
			// receive Done.
			retryOrFinish();
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			// The state and listener callbacks happen before the base class finishes.
			retryOrFinish();
			super.onPostExecute(result);
		}
		
		public TaskResult pollResult() {
			TaskResult res = TaskResult.NotFinished;
			try {
				// A zero timeout never waits. It returns NotFinished while the run is still going
				// or on any other failure, and Canceled when the run was cancelled.
				res = super.getWithTimeout(0, TimeUnit.MICROSECONDS);
			}  catch (CancellationException e) {
				res = TaskResult.Canceled;
			} catch (Exception e) {
				res = TaskResult.NotFinished;
			}
			return res;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			super.onProgressUpdate(progress);
			if (listener != null) {
				// Turns the ordinal back into a TaskState; the listener is read at callback time,
				// so setListener can be called after start.
				listener.onProgress(DownloadTask.this, TaskState.values()[progress[0].intValue()], progress[1], progress[2]);
			}
		}
	}
}
