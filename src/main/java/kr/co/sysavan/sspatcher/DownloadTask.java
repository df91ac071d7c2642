package kr.co.sysavan.sspatcher;

import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Runs one blocking HTTP GET with retries on a worker thread and reports the result on the main
 * thread; the Long type parameters are not used for progress or results.
 */
public class DownloadTask extends BackgroundTask<Long, Long, Long> {
    public static final int NONE = 0;
    public static final int DEFAULT_CONNECT_TIMEOUT = 10 * 1000;
    public static final int DEFAULT_READ_TIMEOUT = 10 * 1000;
    public static final int DEFAULT_RETRY_COUNT = 1;
    public static interface DownloadListener {
        /**
         * 다운로드가 완료되면 UI 스레드에서 호출됩니다.
         *
         * @param responseCode 응답 코드입니다. 응답을 받지 못한 경우 -1 입니다.
         * @param succeeded 응답 본문을 모두 수신한 경우 true 를, 나머지의 경우 false 를 줍니다.
         * @param closeSucceeded 마지막 시도가 소켓 타임아웃으로 실패한 경우 true 입니다.
         */
        void onComplete(int responseCode, final Boolean succeeded, final Boolean closeSucceeded);
    }

    /* @Nullable */
    private String url = null;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int readTimeout = DEFAULT_READ_TIMEOUT;
    private DownloadListener listener = null;

    private int responseCode = -1;
    private boolean succeeded = false;
    // 마지막 시도가 소켓 타임아웃으로 끝났을 때 true
    private boolean closeSucceeded = false;
    private byte[] data = null;

    private boolean acceptGzip = false;
    private int maxRetries = DEFAULT_RETRY_COUNT;
    private int attempt = 0;

    /**
     * 다운로드 시간 측정을 위한 클래스
     */
    public static class DownloadTimes {
        public long fetchMillis = 0; /* 서버로부터 응답까지 걸린시간 */
        public long readMillis = 0; /* 응답으로 받은 데이터 읽는 시간*/

        public long totalMillis() {
            return fetchMillis + readMillis;
        }
    }

    private DownloadTimes timings = new DownloadTimes();

    @Override
    /**
     * 현재 스레드에서 다운로드를 실행합니다.
     * 블로킹되므로 주의해야합니다.
     */
    protected Long doInBackground(final Long... totalSize) {
        // Runs once and then repeats while unsuccessful; attempt is never reset, so a task
        // instance only supports one download.
        do {
            boolean success = false;
            boolean closeSucceeded = false;
            int responseCode = -1;
            ResponseBody body = null;
            InputStream in = null;
            try {
                long startedAt = System.currentTimeMillis();
                // A new client is built on every attempt so the current timeouts apply each time.
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
                client.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);

                final Request.Builder builder = new Request.Builder()
                                            .url(url)
                                            .cacheControl(CacheControl.FORCE_NETWORK);
                if (acceptGzip) {
                    builder.header("Accept-Encoding", "gzip");
                }
                Response resp = client.newCall(builder.build()).execute();
                responseCode = resp.code();
                // Measures the time until the status line and headers arrive; it is overwritten on
                // each attempt, so only the last attempt's timings remain.
                timings.fetchMillis = System.currentTimeMillis() - startedAt;

                // Only a successful response reads the body; for any other status, success stays
                // false and the response code is still recorded.
                if (resp.isSuccessful()) {
                    startedAt = System.currentTimeMillis();
                    body = resp.body();
                    in = body.byteStream();

                    // 응답이 gzip 으로 인코딩된 경우 압축을 풀어서 읽음
                    String enc = resp.header("Content-Encoding");
                    if (enc != null && enc.equalsIgnoreCase("gzip")) {
                        // If the gzip header cannot be parsed, the error is logged and the raw
                        // stream is read as-is.
                        try {
                            in = new GZIPInputStream(in);
                        } catch (Exception e) {
                            LogUtil2.logErrorWithThrowable("sspatcher", "", e);
                        }
                    }

                    byte[] b = readFully(in);
                    // data is set only on success, so a failed retry leaves any earlier data in
                    // place.
                    data = b;
                    timings.readMillis = System.currentTimeMillis() - startedAt;
                    success = true;
                }
            } catch (SocketTimeoutException se) {
                // 타임아웃은 로그를 남기지 않고 플래그로만 알림.
                closeSucceeded = true;
            } catch (Exception e) {
                LogUtil2.logErrorWithThrowable("sspatcher", "", e);
            } finally {
                // The stream is closed before the body, and a failure closing either one is only
                // logged.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        LogUtil2.logErrorWithThrowable("sspatcher", "", e);
                    }
                }
                if (body != null) {
                    try {
                        body.close();
                    } catch (Exception e) {
                        LogUtil2.logErrorWithThrowable("sspatcher", "", e);
                    }
                }
            }
            // Results are copied to the fields after every attempt, so the listener sees the last
            // attempt's outcome.
            ++attempt;
            this.succeeded = success;
            this.closeSucceeded = closeSucceeded;
            this.responseCode = responseCode;

            // With maxRetries = 1, there are at most two attempts in total: the first plus one
            // retry.
            if (!this.succeeded && attempt <= maxRetries) {
                LogUtil2.logError("sspatcher",
                    String.format(Locale.US, "Retry donwload. (%d/%d) url: %s", attempt, maxRetries, url));
            }
        } while (!succeeded && attempt <= maxRetries);
        //여기서 실패한 건 최종 실패임.

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Cancelling a running download throws on the main thread when the cancellation is
        // delivered.
        throw new IllegalStateException("Don't use cancel! Yet implemented ");
    }

    @Override
    /**
     * doInBackground() finishes execution in the UI thread.
     */
    protected void onPostExecute(final Long result) {
        super.onPostExecute(result);

        if (listener != null) {
            // Runs on the main thread; the Boolean arguments are autoboxed and never null.
            listener.onComplete(this.responseCode, this.succeeded, this.closeSucceeded);
        }
    }

    /**
     * 기본 타임아웃과 재시도 횟수로 다운로드를 설정합니다.
     *
     * @param url 다운로드할 URL 주소입니다.
     */
    public void download(final String url) {
        configure(url, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT, DEFAULT_RETRY_COUNT);
    }

    /**
     *
     * 주어진 타임아웃으로 다운로드를 설정합니다.
     *
     * @param url 다운로드할 URL 주소입니다.
     * @param connectTimeout Socket Connect Timeout 값을 유저가 셋팅합니다.
     * @param readTimeout Socket Read Timeout 값을 유저가 셋팅합니다.
     */
    public void downloadWithTimeouts(final String url, final int connectTimeout, final int readTimeout) {
        configure(url, connectTimeout, readTimeout, DEFAULT_RETRY_COUNT);
    }

    /**
     * Always turns on gzip negotiation, overriding any earlier setAcceptGzip(false); call
     * setAcceptGzip afterwards to turn it off.
     */
    public void configure(final String url, final int connectTimeout, final int readTimeout, final int maxRetries) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;

        setAcceptGzip(true);

        this.maxRetries = maxRetries;
    }

    public void setListener(final DownloadListener listener) {
        this.listener = listener;
    }

    public void setAcceptGzip(final boolean enabled) {
        acceptGzip = enabled;
    }

    /**
     * inputstream 에 있는 데이터를 모두 읽어서 byte[] 데이터로 만듭니다.
     * @param in the input stream to read from
     * @return the requested byte array
     * @throws IOException if read error happened
     */
    byte[] readFully(final InputStream in) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n = 0;
        // Reads in 4 KB chunks until end of stream; the whole body is kept in memory.
        while ((n = in.read(b)) != -1) {
            bos.write(b, 0, n);
        }
        return bos.toByteArray();
    }

    public DownloadTimes getTimings() {
        return timings;
    }

    @Override
    protected void onProgressUpdate(final Long... values) {
        super.onProgressUpdate(values);
    }

    public byte[] getData() {
        return data;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public String getText() {
        // Decodes with the platform default charset.
        return (data != null) ? new String(data) : "";
    }
}
