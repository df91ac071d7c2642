/*
 * Singleton client for a remote event service, set up like the counter client: init stores the
 * application context and initializes ServiceApi, and the executor is chosen when the instance is
 * first built. Applying an event comes in two forms. One is a POST form that can name a target by
 * public or name key, and the other is a GET with the keys in the query. Checking and listing use
 * the public key. The apply and list calls send the device's standard-time offset, and every call
 * reports any failure as false.
 */
package kr.co.sysavan.api;

import android.content.Context;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.StoragePaths;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventApi {
	private static final String LOG_TAG = "sssapi_event";
	public static final String BASE_URL_HTTP = "http://api.vendor.example";
	public static final String BASE_URL_HTTPS = "https://api.vendor.example";
	private static final int DEFAULT_VALUE = 1;
	private static EventApi instance = null;
	private static Context appContext = null;
	private String baseUrl = BASE_URL_HTTPS;
	ThreadPoolExecutor executor; 

	public interface EventListCallback
	{
		public void onResult(boolean success, JSONArray result);
	}
	
	public interface EventCheckCallback
	{
		public void onResult(boolean success, int value);
	}
	
	public interface EventCountCallback
	{
		public void onResult(boolean success, int count);
	}
			
	public EventApi() {
		if(ServiceApi.initialized)
			setExecutor(new StoragePaths(LOG_TAG));
		else
			setExecutor(ServiceApi.executor);
	}
	
	public synchronized static EventApi getInstance() {
		if (instance == null) {
			instance = new EventApi();
		}
		return instance;
	}

	/**
	 * Only the first call has effect; the "event" version is raised to DEFAULT_VALUE if it is
	 * lower.
	 */
	public static void init(final Context context)
	{
		if (appContext == null)
		{
			appContext = context.getApplicationContext();
			ServiceApi.init(appContext);
        	if (ServiceApi.getSavedVersion("event") < DEFAULT_VALUE)
        	{
        		ServiceApi.saveVersion("event", DEFAULT_VALUE);
        	}
		}

	}
	
	public synchronized void setBaseUrl(String baseUrl) 
	{
		this.baseUrl = baseUrl;
	}
	
	synchronized void setExecutor(ThreadPoolExecutor exec)
	{
		this.executor = exec;
	}
	
	public void applyEvent(final PlayerClient client, final int eventNum, String forPublicKey, String forNameKey, final EventCountCallback callback)
	{
		String url = String.format("%s/event/apply/", baseUrl);
		// The raw offset ignores DST and carries its sign, so UTC-5 gives "-18000" and UTC+9 gives "+32400".
		int offset = TimeZone.getDefault().getRawOffset() / 1000;
		String tzOffset = String.format(Locale.US, "%+d", offset);
		FormEncodingBuilder formBuilder = new FormEncodingBuilder();
		formBuilder.add("tz_offset", tzOffset);
		// The private key travels in the form body here, while the GET overload puts it in the
		// URL.
		formBuilder.add("private_key", client.getPrivateKey());
		formBuilder.add("event_id", String.format(Locale.US, "%d", eventNum));
		if (forPublicKey != null) {
			formBuilder.add("for_public_key", forPublicKey);
		}
		if (forNameKey != null) {
			formBuilder.add("for_name_key", forNameKey);
		}
		RequestBody formBody = formBuilder.build();
		
		ServiceApi.createRequest(appContext, url, formBody, new HttpTask.ResponseCallback() 
		{			
			@Override
			public void onResponse(boolean success, String responseBody) 
			{
				// Success needs a body that parses and has "success" true. A failed request is
				// turned into an exception, so every bad case falls through to (false, 0). A
				// missing "count" gives 0 even on success.
				try 
				{
					if (success == false || responseBody == null)
						throw new NullPointerException();
					JSONObject jsonResult =  new JSONObject(responseBody);
					if (jsonResult.optBoolean("success", false))
					{
						int count= jsonResult.optInt("count");
						callback.onResult(true, count);
						return;
					}
				} catch (Exception e) {}
				callback.onResult(false, 0);
			}
		}).executeOnExecutor(executor);	
	}
	
	/**
	 * Same request as the form overload, without target keys; the key and the offset go into the
	 * query string unencoded, and the response is read the same way.
	 */
	public void applyEvent(final PlayerClient client, final int eventNum, final EventCountCallback callback)
	{
		
		int offset = TimeZone.getDefault().getRawOffset() / 1000;
		String tzOffset = String.format(Locale.US, "%+d", offset);
		String url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s", baseUrl, client.getPrivateKey(), eventNum, tzOffset);
		ServiceApi.createRequest(appContext, url, null, new HttpTask.ResponseCallback() 
		{			
			@Override
			public void onResponse(boolean success, String responseBody) 
			{
				try 
				{
					if (success == false || responseBody == null)
						throw new NullPointerException();
					JSONObject jsonResult =  new JSONObject(responseBody);
					if (jsonResult.optBoolean("success", false))
					{
						int count= jsonResult.optInt("count");
						callback.onResult(true, count);
						return;
					}
				} catch (Exception e) {}
				callback.onResult(false, 0);
			}
		}).executeOnExecutor(executor);	
	}
	
	public void checkEvent(final PlayerClient client, final int eventNum, final EventCheckCallback callback)
	{
		// The check result is the response's "count" field, delivered as the callback's value; no
		// time zone offset is sent.
		String url = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", baseUrl, eventNum, client.getPublicKey());
		ServiceApi.createRequest(appContext, url, null, new HttpTask.ResponseCallback() 
		{			
			@Override
			public void onResponse(boolean success, String responseBody) 
			{
				try 
				{
					if (success == false || responseBody == null)
						throw new NullPointerException();
					JSONObject jsonResult =  new JSONObject(responseBody);
					if (jsonResult.optBoolean("success", false))
					{
						int count= jsonResult.optInt("count");
						callback.onResult(true, count);
						return;
					}
				} catch (Exception e) {}
				callback.onResult(false, 0);
			}
		}).executeOnExecutor(executor);	
	}
	
    public void listEvents(final PlayerClient client, final boolean includeApplied, final EventListCallback callback) {
    	int offset = TimeZone.getDefault().getRawOffset() / 1000;
		String tzOffset = String.format(Locale.US, "%+d", offset);
        // includeApplied is sent as "true" or "false" in the all parameter.
        String url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s", baseUrl, client.getPublicKey(), client.getRealm(), tzOffset, String.valueOf(includeApplied));    
        ServiceApi.createRequest(appContext, url, null, new HttpTask.ResponseCallback() {

            @Override
            public void onResponse(boolean bSuccess, String body) {
                // Only a top-level JSON array is accepted; a JSON object or an unreadable body
                // gives (false, null).
                if (bSuccess == true && body != null) {
                    try {
                        JSONArray objJson = new JSONArray(body);
                        JSONArray objNewJson = new JSONArray();
                        if (objJson != null) {
                            for (int i = 0; i < objJson.length(); i++) {
                                JSONObject event = objJson.optJSONObject(i);
                                if (event != null) {
                                    // Events are kept when they allow multiple applications or
                                    // have not been applied. {allow_multiple:false,
                                    // applied_count:1} is dropped even though the server returned
                                    // it, while {allow_multiple:true, applied_count:3} is kept.
                                    // Non-object entries are skipped, and a list where every entry
                                    // is filtered out still reports success with an empty array.
                                    if (event.optBoolean("allow_multiple", false)
                                            || event.optInt("applied_count", 0) == 0) {
                                        objNewJson.put(event);
                                    }
                                }
                            }
                            callback.onResult(true, objNewJson);
                            return;
                        }
                    } catch (Exception e) {

                    }
                }
                callback.onResult(false, null);
            }
        }).executeOnExecutor(executor);
    }

}
