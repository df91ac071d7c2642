/*
 * Sends the friend ids stored as sent to the contact-list URL, marks the ids the server confirms
 * in FriendStore, and reports to one listener. Only one request runs at a time: request is
 * non-null while it is in flight and is cleared at the end of the finish callback. init must be
 * called on the main thread before getInstance returns non-null.
 */
package kr.co.sysavan.comico.control;

import android.app.Application;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.FriendStore;
import kr.co.sysavan.sspatcher.ExecutorHolder;
import kr.co.sysavan.ssutils.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListManager {
	static final String TAG = "FriendListManager";
	
	public interface FriendListListener {
		public void onResult(int statusCode, Boolean timedOut, JSONObject info);	
	}
	
	private static FriendListManager instance = null;
	private static Application application = null;
	public static FriendListManager getInstance() {
		return instance;
	}
	
	public static void init(Application application) {
		instance = new FriendListManager();
		FriendListManager.application = application;
		if (!ComicoUtils.isMainThread()) {
			throw new IllegalStateException("");
		}
	}
	
	FileDownloadTask request = null;
	FriendListListener listener = null;
	
	public void setListener(FriendListListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Does nothing while a request is in flight or when no ids are stored. Example: ids a and b
	 * give "?uuids=a,b", with 5-second timeouts.
	 */
	public void fetchFriends() {
		if (this.request == null) {
			List<String> uuids = FriendStore.getSentFriendIds();
			if (uuids.size() != 0) {		
				String url =  AppConfig.getContactListUrl() + "?uuids=" + AppContext.join(uuids, ",");
				this.request = new FileDownloadTask();
				this.request.configure(url, 5 * 1000, 5 * 1000);
				this.request.setListener(new FileDownloadTask.DownloadListener() {
					
					@Override
					public void onFinished(FileDownloadTask task,
							int statusCode, Boolean completed, Boolean timedOut) {
						JSONObject object = null;
						// A failed, incomplete or non-200 response reaches the listener with a
						// null object.
						if (!completed || statusCode != HttpURLConnection.HTTP_OK) {
						} else {
							String result = request.getDataAsString();
							try {
								JSONObject root = new JSONObject(result);
								// Only a succ of true yields a result. info is assigned before
								// friend_info is parsed, so if that parsing throws, the listener
								// still receives info but no ids are marked.
								if (Boolean.valueOf(root.optBoolean("succ", false))) {
									object = root.getJSONObject("info");
								
									JSONObject friendInfo = object.getJSONObject("friend_info");
									JSONArray list = friendInfo.getJSONArray("list");
									ArrayList<String> friendUuids = new ArrayList<String>();
									for (int i = 0; i < list.length(); i++) {
										friendUuids.add(list.getString(i));
									}
									FriendStore.markConfirmed(friendUuids);
								}
							} catch (Exception e) {
							}
						}
						if (listener != null) {
							listener.onResult(statusCode, timedOut, object);
						}
						// Cleared after the listener runs, so a fetchFriends call made inside
						// onResult is ignored.
						request = null;
					}
				});
				this.request.executeOnExecutor(ExecutorHolder.getDefaultExecutor());
			}
		}
	}
	
	/**
	 * Leaves request set; it is cleared only when onFinished runs.
	 */
	public void cancelFetch() {
		if (this.request != null) {
			try {
				this.request.cancel(true);
			} catch (Exception e) {
			}
		}
	}
}
