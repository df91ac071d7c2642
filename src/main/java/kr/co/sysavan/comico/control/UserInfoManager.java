/*
 * Holds one UserInfoManager, created by init on the main thread, and uses it to fetch user info
 * and turn its push list into scheduled local notifications. syncUserInfo runs a FileDownloadTask
 * whose listener parses the JSON, passes the user_info object to applyPushSettings and clears
 * syncTask. syncTask also serves as the guard that stops a second sync from starting while one is
 * in flight.
 */
package kr.co.sysavan.comico.control;

import android.app.Application;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.PushItem;
import kr.co.sysavan.comico.PushScheduler;
import kr.co.sysavan.sspatcher.ExecutorHolder;
import kr.co.sysavan.sspatcher.LogUtil2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoManager {

    final static String LOG_TAG = "UserInfoManager";
    private static UserInfoManager instance = null;
    private static Application application = null;
    FileDownloadTask syncTask = null;

    public UserInfoManager() {
    }

    /**
     * Returns null until init has been called.
     */
    public static UserInfoManager getInstance() {
        return instance;
    }

    /**
     * Throws IllegalStateException when called from any thread other than the main thread.
     */
    public static void init(Application application) {
        instance = new UserInfoManager();
        UserInfoManager.application = application;

        if (!ComicoUtils.isMainThread()) {
            throw new IllegalStateException("");
        }
    }

    public void applyPushSettings(JSONObject item) {
        if (item == null) {
            return;
        }
        try {
            // Items are collected first and scheduled together, so a malformed element or a
            // missing "push" array throws JSONException before scheduleAll, and nothing is
            // scheduled.
            ArrayList<PushItem> pushItems = new ArrayList<PushItem>();

            JSONArray pushArray = item.getJSONArray("push");
            for (int i = 0; i < pushArray.length(); i++) {
                JSONObject pushJson = pushArray.getJSONObject(i);
                PushItem pushItem = new PushItem();
                // Missing fields become type 0 and empty strings, since optString defaults to ""
                // here.
                pushItem.type = pushJson.optInt("type", 0);
                pushItem.fireTime = pushJson.optString("firetime");
                pushItem.message = pushJson.optString("msg");
                pushItem.action = pushJson.optString("action", "");

                pushItems.add(pushItem);
            }

            PushScheduler.scheduleAll(application, pushItems);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void syncUserInfo() {
        if (syncTask != null) {
            LogUtil2.logDebug(LOG_TAG, "syncUserInfo is processing now. so rejected");
        } else {
            syncTask = new FileDownloadTask();

            // Both timeouts are 5000 ms instead of FileDownloadTask's 30-second defaults.
            syncTask.configure(AppConfig.getUserInfoUrl(), 5000, 5000);
            syncTask.setListener(new FileDownloadTask.DownloadListener() {

                @Override
                public void onFinished(FileDownloadTask self, int responseCode, Boolean finished, Boolean timedOut) {
                    if (finished) {
                        if (responseCode == HttpURLConnection.HTTP_OK) {

                            JSONObject json;

                            String string = syncTask.getDataAsString();

                            try {
                                json = new JSONObject(string);

                                Boolean succ = json.optBoolean("succ", false);

                                JSONObject item = json.getJSONObject("user_info");

                                if (item != null) {
                                    applyPushSettings(item);
                                }

                            } catch (Exception e) {
                                LogUtil2.logDebugWithThrowable(LOG_TAG, "syncMyBalance parsing error", e);
                            }
                        }
                    }
                    // Runs for success, failure and cancellation alike, because FileDownloadTask
                    // also calls onFinished from onCancelled; without this reset every later
                    // syncUserInfo would be rejected.
                    syncTask = null;
                }
            });
            syncTask.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }

    public void cancelSync() {
        if (syncTask != null) {
            try {
                // syncTask is not cleared here; the listener clears it when the cancellation is
                // reported.
                syncTask.cancel(true);
            } catch (Exception e) {
                LogUtil2.logErrorWithThrowable(LOG_TAG, "cancel Sync", e);
            }
        }
    }

}
