/*
 * Receives the outcome of one ad request: what 2 carries the response body as a String and what 1
 * signals a connection failure. A good response has its data and ads parsed, one ad chosen and
 * passed to DravibexManager.parseContents, which then reports to the listener. Every failure is
 * reported through the AdListener stored in the request JSON. Parse and connection failures are
 * also recorded against the request URL through updateCacheEntry.
 */
package com.rentanix.adlib.dravibex;

import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.util.LogUtil;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DravibexResponseHandler extends Handler {
    final DravibexManager agent;
    private final String url;
    private final JSONObject request;
    DravibexResponseHandler(DravibexManager dravibexManager, JSONObject json,
                          String urlStr) {
        this.agent = dravibexManager;
        this.request = json;
        this.url = urlStr;
    }

    @Override
    public final void handleMessage(Message msg) {
        // 0 means no error has been reported yet; it becomes 200 for a non-"0" result or an empty
        // ads array.
        int errorCode = 0;
        AdListener adListener = null;
        try {
            // A missing "adListener" key leaves this null, which is why every callback below
            // checks for null.
            adListener = (AdListener) request.get("adListener");
        } catch (JSONException ignore) {
        }
        switch (msg.what) {
            case 2:
                LogUtil.getInstance().debug(getClass(), "HTTP Connection : Success");
                String response = (String) msg.obj;
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.getString("result").equals("0")) {
                        JSONObject data = responseJson.getJSONObject("data");
                        // The value is not used, but a missing "interval" key still throws and
                        // ends in error 400.
                        int interval = data.getInt("interval");
                        boolean isDemo = request.isNull("isDemo")?false:request.getBoolean("isDemo");
                        int prod = request.getInt("prod");

                        JSONArray ads = data.getJSONArray("ads");
                        if (ads == null || ads.length() == 0) {
                            errorCode = 200;
                        } else {
                            JSONObject ad = null;
                            // demo requests pick a random ad instead of the first one
                            if(isDemo) {
                                // nextInt(n) returns a value from 0 to n-1, and ads is known to be
                                // non-empty here, so the index is always valid.
                                int adIndex = new Random().nextInt(ads.length());
                                ad = ads.getJSONObject(adIndex);
                            } else{
                                ad = ads.getJSONObject(0);
                            }
                            // parseContents reports its own outcome and errorCode stays 0, so no
                            // second callback follows from this path.
                            DravibexManager.parseContents(agent, ad, adListener, prod);

                        }
                    } else {
                        errorCode = 200;
                    }
                    if (errorCode != 0) {
                        if (adListener != null)
                            adListener.onError(errorCode);
                    }
                } catch (Exception e) {
                    // This catches failures from parseContents and from listener callbacks raised
                    // inside it, as well as JSON errors.
                    LogUtil.getInstance().error(getClass(),
                            "[Receive Data Parsing Error] e:" + e.toString() + ", msg:" + e.getMessage());
                    DravibexManager.updateCacheEntry(agent, url, 400);
                    if (adListener != null)
                        adListener.onError(400);
                }
                break;
            case 1:
                LogUtil.getInstance().error(
                        getClass(),
                        "HTTP Connection : Error - "
                                + (msg.obj != null ? msg.obj.toString() : ""));
                // Code 300 advances the retry index kept for this URL.
                DravibexManager.updateCacheEntry(agent, url, 300);
                if (adListener != null)
                    adListener.onError(300);
                break;
            default:
                break;
        }
    }
}
