package kr.co.sysavan.api;

import android.content.Context;

import com.a.a.v;
import com.a.a.x;
import com.a.a.y;
import com.a.a.z;

import java.io.IOException;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.UpdatePatcher;

/**
 * Runs a single HTTP request in the background. configure() must be called before execution, or
 * the callback is null.
 */
class HttpTask extends BackgroundTask<Long, Long, Long> {
	private Context context;
	private String requestUrl = "";
	private y requestBody = null; 
	private ResponseCallback resultCallback = null; 
	private v requestHeaders = null;
	
	public interface ResponseCallback {
		public void onResponse(boolean bSuccess, String response);
	}
	
	public HttpTask(Context context, v requestHeaders) {
		this.context = context;
		this.requestHeaders = requestHeaders;
	}
	
	@Override
	protected Long doInBackground2(Long... params) {
		try {
			// Offline is only detected when a context is given; with a null context the request is
			// attempted anyway.
			if (context != null && UpdatePatcher.isNetworkConnected(context) == false) {
				throw new IllegalStateException("Network is not available");
			}
			
			x.a_2 builder = new x.a_2().a(requestUrl);
			if (requestBody != null) {
				builder.a(requestBody);
			}
			
			// Executes synchronously on the background thread. Any status outside the success
			// range goes to the failure path.
			z response = requestHeaders.a(builder.d()).a();
			if (!response.d()) {
				throw new IOException("Unexpected HTTP response: " + response.c() + " " + response.e());
			}
			
			// If the callback itself throws, it is called a second time with failure.
			resultCallback.onResponse(true, response.h().g());
			
			return null; 
		} catch (Exception e) {
			LogUtil2.logDebug("ssapi", String.format("httpRequest exception : %s", e.getMessage()));

			try {
				// The failure callback's own exceptions are swallowed so the task still completes.
				resultCallback.onResponse(false, null);

			} catch (Exception e2) {
				// do nothing; use of resultCallback inside catch(Exception e) can cause exception...
			}
		}
		
		return null;
	}
	
	public void configure(String url, y body, ResponseCallback callback)
	{
		requestUrl = url;
		requestBody = body;
		resultCallback = callback;
	}
}
