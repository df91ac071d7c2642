/*
 * Background task that runs one OkHttp request and hands the result to a ResponseCallback.
 * configure must set the URL, body and callback before the task runs; a body makes it a POST, and
 * no body makes it a GET.
 */
package kr.co.sysavan.api;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.UpdatePatcher;

class HttpTask extends BackgroundTask<Long, Long, Long> {
	private Context context;
	private String requestUrl = "";
	private RequestBody requestBody = null; 
	private ResponseCallback resultCallback = null; 
	private OkHttpClient requestHeaders = null;
	
	public interface ResponseCallback {
		public void onResponse(boolean bSuccess, String response);
	}
	
	public HttpTask(Context context, OkHttpClient requestHeaders) {
		this.context = context;
		this.requestHeaders = requestHeaders;
	}
	
	@Override
	protected Long doInBackground(Long... params) {
		try {
			// The connectivity check is skipped when no context was given.
			if (context != null && UpdatePatcher.isNetworkConnected(context) == false) {
				throw new IllegalStateException("Network is not available");
			}
			
			Request.Builder builder = new Request.Builder().url(requestUrl);
			if (requestBody != null) {
				builder.post(requestBody);
			}
			
			// requestHeaders is the OkHttpClient that executes the call synchronously on the
			// thread running doInBackground.
			Response response = requestHeaders.newCall(builder.build()).execute();
			if (!response.isSuccessful()) {
				throw new IOException("Unexpected HTTP response: " + response.code() + " " + response.message());
			}
			
			// If onResponse itself throws here, the catch below calls it again with (false, null),
			// so one callback can see both outcomes.
			resultCallback.onResponse(true, response.body().string());
			
			return null; 
		} catch (Exception e) {
			// Any failure, including no network or a non-2xx status such as 404, ends as
			// onResponse(false, null); an exception from that call is swallowed.
			LogUtil2.logDebug("ssapi", String.format("httpRequest exception : %s", e.getMessage()));

			try {
				resultCallback.onResponse(false, null);

			} catch (Exception e2) {
				// do nothing; use of resultCallback inside catch(Exception e) can cause exception...
			}
		}
		
		return null;
	}
	
	public void configure(String url, RequestBody body, ResponseCallback callback)
	{
		requestUrl = url;
		requestBody = body;
		resultCallback = callback;
	}
}
