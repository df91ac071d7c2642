/*
 * Singleton client for a video service: it looks up an IP's country and fetches the playable files
 * of an episode. URLs are built from baseUrl with HttpUrl, which encodes the path segments and
 * query values. Episode replies go through parseVideoFiles, which reads the "episode_files" array
 * or, failing that, a single "signed_url". Callbacks get null on a transport or parse failure and
 * an empty list when neither key is present. init must run first, and the executor is chosen when
 * the instance is first built.
 */
package kr.co.sysavan.api;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import kr.co.sysavan.sspatcher.StoragePaths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VidApi {
	private static final String LOG_TAG = "sssapi_vid";
	public static final String BASE_URL_HTTP = "http://video.vendor.example";
	public static final String BASE_URL_HTTPS = "https://video.vendor.example";
	private static final int DEFAULT_VALUE = 1;
	private static VidApi instance = null;
	private static Context appContext = null;
	private String baseUrl = null;
	ThreadPoolExecutor executor; 

	/**
	 * Query for the deprecated episode lookup; the five-argument constructor leaves device null,
	 * which omits the device parameter.
	 */
	public static class EpisodeQuery {
		private final String category;
		private final String groupId;
		private final String lang;
		private final String seasonNo;
		private final String episodeNo;
		private final String device;
		
		public EpisodeQuery(String category, String groupId, String lang, String seasonNo, String episodeNo) {
			this.category = category;
			this.groupId = groupId;
			this.lang = lang;
			this.seasonNo = seasonNo;
			this.episodeNo = episodeNo;
			this.device = null;
		}		
		
		public EpisodeQuery(String category, String groupId, String lang, String seasonNo, String episodeNo, String device) {
			this.category = category;
			this.groupId = groupId;
			this.lang = lang;
			this.seasonNo = seasonNo;
			this.episodeNo = episodeNo;
			this.device = device;
		}
	}
	
	/**
	 * Built only by parseVideoFiles; mbPerMin is 0 for a file taken from a signed URL.
	 */
	public static class VideoFile {
		public final String url;
		public final String key;
		public final boolean isDefault;
		public final double mbPerMin; // mega-bytes per 1 minutes
		VideoFile(String url, String key, boolean isDefault, double mbPerMin) {
			this.url = url;
			this.key = key;
			this.isDefault = isDefault;
			this.mbPerMin = mbPerMin;
		}
	}
	
	public interface VideoFilesCallback
	{
		public void onResult(ArrayList<VideoFile> files);
	}

	public interface IpLookupCallback
	{
		public void onResult(boolean success, String ip, String country);
	}
	
	private VidApi() {
		baseUrl = BASE_URL_HTTPS;
		if(ServiceApi.initialized)
			setExecutor(new StoragePaths(LOG_TAG));
		else
			setExecutor(ServiceApi.executor);
	}	
	
	public synchronized static VidApi getInstance() {
		if (instance == null) {
			instance = new VidApi();
		}
		return instance;
	}

	/**
	 * Synchronized and effective only once; later contexts are ignored.
	 */
	public synchronized static void init(final Context context)
	{
		if (appContext != null)
			return;
		
		appContext = context.getApplicationContext();
		ServiceApi.init(appContext);
		if (ServiceApi.getSavedVersion("vid") < DEFAULT_VALUE)
		{
			ServiceApi.saveVersion("vid", DEFAULT_VALUE);
		}
	}
	
	/**
	 * The new value must parse as an http or https URL. Every request calls HttpUrl.parse on it,
	 * which returns null for anything else and makes newBuilder throw NullPointerException in the
	 * caller.
	 */
	public synchronized void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	synchronized void setExecutor(ThreadPoolExecutor exec) 
	{
		this.executor = exec;
	}
	
	public void lookupIp(String ip, final IpLookupCallback callback) {
		HttpUrl.Builder builder = HttpUrl.parse(baseUrl).newBuilder();
		builder.addPathSegment("ip");
		// A null or empty ip leaves the parameter out, and the overload without an ip relies on
		// this.
		if (!TextUtils.isEmpty(ip))
			builder.addQueryParameter("ip", ip);
		String url = builder.build().toString();
		
		ServiceApi.createRequest(appContext, url, (RequestBody)null, new HttpTask.ResponseCallback() 
		{			
			@Override
			public void onResponse(boolean success, String responseBody) 
			{		
				if (success == false || responseBody == null) {
					callback.onResult(false, null, null);
					return;			
				}
				try 
				{							
					JSONObject json;
					json = new JSONObject(responseBody);
					// A missing "ip" or "country" throws and reports (false, null, null); a
					// country of "NOT FOUND", in any letter case, still succeeds but with a null
					// country.
					String ip = json.getString("ip");
					String country = json.getString("country");
					if (country == null || country.equalsIgnoreCase("NOT FOUND")) {
						callback.onResult(true, ip, null);
					} else {
						callback.onResult(true, ip, country);
					}
				} catch (Exception e) {
					callback.onResult(false, null, null);
				}												
			}
		}).executeOnExecutor(executor);		
	}
	
	public void lookupIp(IpLookupCallback callback) {
		lookupIp(null, callback);
	}
	
	public static ArrayList<VideoFile> parseVideoFiles(JSONObject episodeJson) throws JSONException {
		ArrayList<VideoFile> videoFiles = new ArrayList<VideoFile>();
		
		// The file list wins when both keys are present; isNull also treats an absent key as null.
		if (hasEpisodeFiles(episodeJson)) {
			JSONArray episodeFiles = episodeJson.getJSONArray("episode_files");
			for (int i=0; i<episodeFiles.length(); ++i) {
				// Each entry must have url, key, default and mb_per_min. One missing field throws
				// JSONException for the whole list, which the request callbacks turn into null.
				JSONObject episodeFile = episodeFiles.getJSONObject(i);
				String url = episodeFile.getString("url");
				String key = episodeFile.getString("key");
				boolean isDefault = episodeFile.getBoolean("default");
				double mbPerMin = episodeFile.getDouble("mb_per_min");
			
				videoFiles.add(new VideoFile(url, key, isDefault, mbPerMin));			
			}
		} else if (hasSignedUrl(episodeJson)) {
			// A single signed URL stands for the only video file.
			String url = episodeJson.getString("signed_url");
			// Example: {"signed_url":"u","key":"k"} yields one default file with mbPerMin 0, while
			// a missing "key" throws.
			String key = episodeJson.getString("key");
			videoFiles.add(new VideoFile(url, key, true, 0));
		}  
		
		return videoFiles;
	}
	
	public static ArrayList<VideoFile> parseVideoFilesFromJson(String json) throws JSONException {
		return parseVideoFiles(new JSONObject(json));
	}	
	
	private static boolean hasEpisodeFiles(JSONObject episodeJson) {
		return episodeJson != null && !episodeJson.isNull("episode_files");
	}
	
	private static boolean hasSignedUrl(JSONObject episodeJson) {
		return episodeJson != null && !episodeJson.isNull("signed_url");
	}	
	
	@Deprecated
	public void getEpisodeFiles(EpisodeQuery query, final VideoFilesCallback callback) {
		HttpUrl.Builder builder = HttpUrl.parse(baseUrl).newBuilder();
		builder.addPathSegment("episode").addPathSegment("url")
				.addQueryParameter("category", query.category)
				.addQueryParameter("group_id", query.groupId)
				.addQueryParameter("lang", query.lang)
				.addQueryParameter("season_no", query.seasonNo)
				.addQueryParameter("episode_no", query.episodeNo);		
		// device is added only when it is non-empty; the other five values are passed to
		// addQueryParameter unconditionally.
		if (!TextUtils.isEmpty(query.device))
			builder.addQueryParameter("device", query.device);
		String url = builder.build().toString();
		
		ServiceApi.createRequest(appContext, url, (RequestBody)null, new HttpTask.ResponseCallback() 
		{			
			@Override
			public void onResponse(boolean success, String responseBody) 
			{
				if (success == false || responseBody == null) {
					callback.onResult(null);
					return;					
				}
				try {
					callback.onResult(parseVideoFilesFromJson(responseBody));
				} catch (Exception e) {
					callback.onResult(null);
				}
			}
		}).executeOnExecutor(executor);		
	}	
	
	public void getEpisodeFiles(String uid, final VideoFilesCallback callback) {
		// Looks the episode up by uid alone; the reply is handled exactly as in the deprecated
		// query form.
		String url = HttpUrl.parse(baseUrl).newBuilder().addPathSegment("episode").addPathSegment("url").addQueryParameter("uid", uid).build().toString();

		ServiceApi.createRequest(appContext, url, (RequestBody)null, new HttpTask.ResponseCallback()
		{
			@Override
			public void onResponse(boolean success, String responseBody)
			{
				if (success == false || responseBody == null) {
					callback.onResult(null);
					return;
				}
				try {
					callback.onResult(parseVideoFilesFromJson(responseBody));
				} catch (Exception e) {
					callback.onResult(null);
				}
			}
		}).executeOnExecutor(executor);
	}
}
