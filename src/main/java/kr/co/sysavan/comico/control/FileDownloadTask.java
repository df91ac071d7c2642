/*
 * Downloads one URL over HttpURLConnection on a background task and keeps the whole body in memory
 * for a listener. configure sets the URL, the timeouts and gzip before the task is executed.
 * doInBackground sends the stored WebView cookies, saves any Set-Cookie it gets back, and reads
 * the body in chunks until the stream ends or the task is cancelled. onPostExecute, or onCancelled
 * after a cancel, then reports responseCode, finished and timedOut to the DownloadListener. After
 * that, getData and getDataAsString return the body.
 */
package kr.co.sysavan.comico.control;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.LogUtil2;

import org.apache.http.util.ByteArrayBuffer;

public class FileDownloadTask extends BackgroundTask<Long, Long, Long> {

	public static final int STATE_IDLE = 0;

	public static final int DEFAULT_CONNECT_TIMEOUT = 30 * 1000;
	public static final int DEFAULT_READ_TIMEOUT = 30 * 1000;

	private String url = null;
	private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
	private int readTimeout = DEFAULT_READ_TIMEOUT;

	private DownloadListener listener = null;

	/**
	 * Stays -1 when no status was received, for example when connecting or the request timed out,
	 * so listeners then see -1 instead of an HTTP status.
	 */
	private int responseCode = -1;
	/**
	 * Set only when the read loop reaches end of stream, so a cancel or a read error leaves it
	 * false and leaves responseBody unset.
	 */
	private Boolean finished = false;
	/**
	 * Set only by a SocketTimeoutException before reading starts; a timeout inside the read loop
	 * is caught and logged there instead, leaving this false.
	 */
	private Boolean timedOut = false;
	private byte[] responseBody = null;

	private StringBuffer textBuffer = null;

	private Boolean acceptGzip = false;

	@Override
	protected Long doInBackground(Long... params) {
		HttpURLConnection conn = null;
		InputStream is = null;
		int contentLength = -1;

		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);

			// for cookie
			String cookieString = CookieManager.getInstance().getCookie(url);
			if (cookieString != null) {
				conn.setRequestProperty("Cookie", cookieString);
			}

			// With gzip requested, the body is unwrapped further down whenever the response's
			// Content-Encoding is gzip.
			if (acceptGzip) {
				conn.setRequestProperty("Accept-Encoding", "gzip");
			}

			conn.setRequestProperty("X-ComicoAgent", AppConfig.gutsName);
			conn.setRequestProperty("X-ComicoAgentVersion", AppConfig.versionName);

			responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				contentLength = conn.getContentLength();
				is = conn.getInputStream();

				// Stores the server cookie in the shared WebView CookieManager and persists it,
				// with flush on API 21 and later and CookieSyncManager below that, so later
				// requests from this class send it again.
				String cookie = conn.getHeaderField("Set-Cookie");
				if (cookie != null) {
					CookieManager.getInstance().setCookie(url, cookie);
					if (Build.VERSION.SDK_INT >= 21) {
						CookieManager.getInstance().flush();
					} else {
						CookieSyncManager.getInstance().sync();
					}
				}
			}

		} catch (java.net.SocketTimeoutException e) {
			timedOut = true;
		} catch (Exception e) {
			// ignore
		}

		if (responseCode == HttpURLConnection.HTTP_OK) {
			if (is == null) {
				return null;
			}

			Boolean useGzip = false;

			// If building the GZIPInputStream throws, is still holds the raw stream, and the
			// undecoded bytes are read as they are.
			String header = conn.getHeaderField("Content-Encoding");
			if (header != null && header.equalsIgnoreCase("gzip")) {
				useGzip = true;

				try {
					InputStream subStream = is;
					is = new GZIPInputStream(subStream);
				} catch (Exception e) {
				}

			}

			byte[] chunk = new byte[8096];
			// getContentLength returns -1 when the length is unknown, so capacity then starts at 0
			// and grows; for a 20000-byte length it starts at 20000 and at least three reads of up
			// to 8096 bytes fill it.
			ByteArrayBuffer buffer = new ByteArrayBuffer(Math.max(contentLength, 0));

			int read;

			// Cancellation is checked once per chunk, so a cancel takes effect after the current
			// read returns and leaves finished false.
			while (!this.isCancelled()) {

				try {
					read = is.read(chunk);

					if (read != -1) {
						buffer.append(chunk, 0, read);

					} else {
						this.finished = true;
						break;
					}

				} catch (Exception e) {
					LogUtil2.logErrorWithThrowable("sspatcher", "LiteFileDownloadManager download error", e);
					break;
				}
			}

			// The body is published only after a complete read, so a partial download never
			// reaches getData.
			if (this.finished) {
				responseBody = buffer.toByteArray();
			}
		}

		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

		if (conn != null) {
			conn.disconnect();
		}

		return null;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// A cancelled request is finished too, so its listener clears what it holds in flight.
		if (this.listener != null) {
			this.listener.onFinished(this, responseCode, false, timedOut);
		}
	}

	public void setAcceptGzip(Boolean acceptGzip) {
		this.acceptGzip = acceptGzip;
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);

		if (this.listener != null) {
			this.listener.onFinished(this, responseCode, finished, timedOut);
		}
	}

	public void configure(String url, int connectTimeout, int readTimeout) {
		this.url = url;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		setAcceptGzip(true);
	}

	public void setListener(DownloadListener lis) {
		this.listener = lis;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
	}

	public interface DownloadListener {

		void onFinished(FileDownloadTask self, int responseCode, Boolean finished, Boolean timedOut);
	}

	public byte[] getData() {
		return responseBody;
	}

	public String getDataAsString() {
		return responseBody != null ? new String(responseBody) : "";
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
