/*
 * Singleton client that writes and reads named counters on a remote service. init must run before
 * any request, because it stores the application context passed to every request and initializes
 * ServiceApi. update posts a form and fetch sends no body. Both parse the reply as a JSONObject
 * and report it with the counter id, or report false with null on any failure.
 */
package kr.co.sysavan.api;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.StoragePaths;

import org.json.JSONObject;

public class CounterApi {
	private static final String LOG_TAG = "sssapi_counter";
	public static final String BASE_URL_HTTP = "http://api.vendor.example";
	public static final String BASE_URL_HTTPS = "https://api.vendor.example";
	private static final int DEFAULT_VALUE = 1;
	private static CounterApi instance = null;
	private static Context appContext = null;
	private String baseUrl = BASE_URL_HTTPS;
	ThreadPoolExecutor executor; 
	
	public interface CounterCallback
	{
		public void onResult(boolean success, String counterId, JSONObject result);
	}
	
	public interface CounterResultCallback
	{
		public void onResult(boolean success, String counterId, JSONObject result);
	}
	
	/**
	 * The executor is chosen when getInstance first builds the instance. It is a new StoragePaths
	 * executor tagged with LOG_TAG if ServiceApi is initialized at that moment, and otherwise the
	 * shared ServiceApi.executor.
	 */
	public CounterApi() {
		if(ServiceApi.initialized)
			setExecutor(new StoragePaths(LOG_TAG));
		else
			setExecutor(ServiceApi.executor);
	} 
	
	public synchronized static CounterApi getInstance() {
		if (instance == null) {
			instance = new CounterApi();
		}
		return instance;
	}
	

	public static void init(Context context)
	{
		// Only the first call has effect; later contexts are ignored.
		if (appContext == null)
		{
			appContext = context.getApplicationContext();
			ServiceApi.init(appContext);
        	// The stored version is only ever raised to DEFAULT_VALUE, never lowered.
        	if (ServiceApi.getSavedVersion("counter") < DEFAULT_VALUE)
        	{
        		ServiceApi.saveVersion("counter", DEFAULT_VALUE);
        	}
		}

	}
	
	public synchronized void setBaseUrl(String baseUrl)
	{
		this.baseUrl = baseUrl;
	}
	
	public void update(final String counterId, int value, String title, String password, final CounterCallback callback)
	{
		// counterId is inserted into the path as it is, without URL encoding.
		String url = String.format("%s/counter/%s", baseUrl, counterId);
		
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		// Locale.US keeps the digits ASCII whatever the device locale is; a null title or password
		// leaves that field out.
		formBuilder.add("value", String.format(Locale.US, "%d", value));
		if (title != null) {
			formBuilder.add("title", title);
		}
		if (password != null) {
			formBuilder.add("password", password);
		}
		RequestBody formBody = formBuilder.build();
		
		ServiceApi.createRequest(appContext, url, formBody, new HttpTask.ResponseCallback() 
		{			
			@Override
			public void onResponse(boolean success, String responseBody) 
			{
				// The callback is run from HttpTask.doInBackground; a transport failure or a body
				// that is not a JSON object yields (false, counterId, null).
				if (success == false || responseBody == null)
				{
					callback.onResult(false, counterId, null);
					return;
				}
				try 
				{
					JSONObject result = new JSONObject(responseBody);
					callback.onResult(true, counterId, result);
				} catch (Exception e) {
					LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
					callback.onResult(false, counterId, null);
				}
			}
		}).executeOnExecutor(executor);		
	}
	
	public void fetch(final String counterId, final CounterResultCallback callback)
	{
		String url = String.format("%s/counter/%s", baseUrl, counterId);
		
		// A null body makes HttpTask build a GET request.
		ServiceApi.createRequest(appContext, url, null, new HttpTask.ResponseCallback() 
		{			
			@Override
			public void onResponse(boolean success, String responseBody) 
			{
				if (success == false || responseBody == null)
				{
					callback.onResult(false, counterId, null);
					return;
				}
				try 
				{
					JSONObject result = new JSONObject(responseBody);
					callback.onResult(true, counterId, result);
				} catch (Exception e) {
					LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
					callback.onResult(false, counterId, null);
				}
			}
		}).executeOnExecutor(executor);		
	}
	
	synchronized void setExecutor(ThreadPoolExecutor exec) 
	{
		this.executor = exec;
	}

}
