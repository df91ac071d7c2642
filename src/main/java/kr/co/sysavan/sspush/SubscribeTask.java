/*
 * Reports the device's push subscription state to a notification server as a form POST.
 * sendToServer reads the registration token and app id from SharedPrefsHelper, builds the fields
 * with buildRequestParams and hands them to a new task through setRequest, then posts a delayed
 * start on PushManager.MAIN_HANDLER that runs the task on PushManager.EXECUTOR. doInBackground
 * makes the blocking OkHttp call off the main thread and reports the outcome to the callback.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.HashMap;
import java.util.Set;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.LogUtil2;

class SubscribeTask extends BackgroundTask<Long, Long, Long> {
    static final String LOG_TAG = PushManager.LOG_TAG;
    private static final String SERVER_URL = "https://notify-server.example";

    /**
     * Shared by all sendToServer calls: holds the last posted start runnable so the next call can
     * cancel it; read and written only inside the synchronized sendToServer.
     */
    private static Runnable pendingRunnable = null;

    private HashMap<String, String> params = null;
    private String requestUrl = "";
    private ResponseCallback responseCallback = null;

    /**
     * Each field comes from SharedPrefsHelper, so a value never stored is sent as an empty string,
     * except playerkey, which is left out when empty.
     */
    static HashMap<String, String> buildRequestParams( Context context, String method, String regId) {

        final String language = SharedPrefsHelper.getString( context, SharedPrefsHelper.LANGUAGE_KEY);
        final String country = SharedPrefsHelper.getString( context, SharedPrefsHelper.COUNTRY_KEY);
        final String timezone = SharedPrefsHelper.getString( context, SharedPrefsHelper.TIMEZONE_KEY);


        final String playerKey = SharedPrefsHelper.getString( context, SharedPrefsHelper.PLAYER_KEY);

        final HashMap<String, String> params = new HashMap<>();
        params.put("method", method);
        params.put("language", language);
        params.put("country", country);
        params.put("timezone", timezone);
        params.put("devicetoken", regId);
        params.put("deviceuid", SharedPrefsHelper.getString( context, SharedPrefsHelper.DEVICE_UID_KEY));
        if (!TextUtils.isEmpty(playerKey)) {
            params.put("playerkey", playerKey);
        }
        params.put("appversion", SharedPrefsHelper.getString( context, SharedPrefsHelper.APP_VERSION_KEY));

        params.put("devicename", SharedPrefsHelper.getString( context, SharedPrefsHelper.DEVICE_NAME_KEY));
        params.put("devicemodel", SharedPrefsHelper.getString( context, SharedPrefsHelper.DEVICE_MODEL_KEY));
        params.put("deviceversion", SharedPrefsHelper.getString( context, SharedPrefsHelper.DEVICE_VERSION_KEY));

        // status reflects the push switch when the fields are built, not when the request is sent
        // at least 100 ms later.
        if (PushManager.isPushOn( context)) {
            params.put("status", "active");
        } else {
            params.put("status", "uninstalled");
        }

        // Topics are joined with commas in the set's iteration order, e.g. {news, sports} becomes
        // "news,sports"; an empty set omits the field.
        Set<String> topics = PushManager.getTopics( context);
        if (!topics.isEmpty()) {
            String agetopics = TextUtils.join(",", topics);
            params.put("topics", agetopics);
        }

        return params;
    }

    /**
     * sspushRegKey is the preferences key under which the token is stored, not the token itself;
     * synchronized so replacing pendingRunnable cannot interleave between callers.
     */
    public static synchronized void sendToServer( final Context context, String method, final String sspushRegKey) {

        String regId = SharedPrefsHelper.getString( context, sspushRegKey);
        String appId = SharedPrefsHelper.getString( context, SharedPrefsHelper.OLD_APP_ID_KEY);
        if (TextUtils.isEmpty(appId)) {
            appId = SharedPrefsHelper.getString( context, SharedPrefsHelper.APP_NAME_KEY);
        }

        // Without a token or app id nothing is sent or scheduled; the empty token the callback
        // writes when push is off keeps later calls stopping here.
        if (TextUtils.isEmpty(regId) || TextUtils.isEmpty(appId)) {
            LogUtil2.logError(LOG_TAG, "sendToSSPushServer : deviceToken or appid is empty");
            return;
        }

        HashMap<String, String> params = buildRequestParams(context, method, regId);
        // e.g. appId "myapp" gives SERVER_URL + "/myapp/subscribe/".
        final String requestUrl = SERVER_URL + "/" + appId + "/subscribe/";

        final SubscribeTask task = new SubscribeTask();

        task.setRequest(requestUrl, params, new ResponseCallback() {
                @Override
                public void onResult(boolean success, Response response) {
                    // Runs on the executor thread inside doInBackground; success means an HTTP 2xx
                    // reply, after which the dirty flag is cleared and, if push is off, the stored
                    // token is blanked.
                    if (success) {
                        LogUtil2.logError(LOG_TAG, "sendToSSPushServer request success");
                        SharedPrefsHelper.setBoolean( context, SharedPrefsHelper.DIRTY_KEY, false);
                        if (!PushManager.isPushOn( context)) {
                            SharedPrefsHelper.setStringIfChanged( context, sspushRegKey, "");
                        }
                    } else if (response != null) {
                        int errorCode = response.code();
                        LogUtil2.logError(LOG_TAG, "sendToSSPushServer request error: errorCode = " + errorCode);
                    }
                }
            });

        // Only the latest request posted within 100 ms is executed.
        PushManager.MAIN_HANDLER.removeCallbacks(pendingRunnable);
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                task.executeOnExecutor(PushManager.EXECUTOR);
            }
        };
        PushManager.MAIN_HANDLER.postDelayed(pendingRunnable, 100);



    }


    @Override
    protected Long doInBackground(Long... longs) {

        // Without a prior setRequest the task does nothing and the callback is never called.
        if(params != null) {
            try {
                FormEncodingBuilder formBuilder = new FormEncodingBuilder();
                for (String key : params.keySet()) {
                    formBuilder.add(key, params.get(key));
                }

                OkHttpClient httpClient = new OkHttpClient();
                Request.Builder requestBuilder = new Request.Builder().url(requestUrl);
                requestBuilder.post(formBuilder.build());
                Request request = requestBuilder.build();

                Response res = httpClient.newCall(request).execute();
                responseCallback.onResult(res.isSuccessful(), res);
            } catch (Exception e) {
                LogUtil2.logErrorWithThrowable( LOG_TAG, "", e);
                try {
                    responseCallback.onResult(false, null);
                } catch(Exception SuppressWarnings) {}
            }
        }
        return null;
    }

    /**
     * Must be called before the task is executed; doInBackground reads these fields on the worker
     * thread.
     */
    public void setRequest( String url, HashMap<String,String> newParams, ResponseCallback callback) {
        params = newParams;
        requestUrl = url;
        responseCallback = callback;
    }

    public interface ResponseCallback {
        void onResult(boolean success, Response response);
    }
}
