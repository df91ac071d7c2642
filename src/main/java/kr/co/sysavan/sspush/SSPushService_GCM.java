/*
 * Receives GCM messages and token refreshes. Non-empty message bundles go to PushNotifier. A token
 * refresh re-registers only when the current provider is SSPush_GCM, so other providers are left
 * alone.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceIDListenerService;

import kr.co.sysavan.sspatcher.LogUtil2;

public class SSPushService_GCM extends GcmListenerService {
    static final String SERVICE_TAG = PushManager.LOG_TAG + "_Service_Google";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (!data.isEmpty()) {
            PushNotifier.handlePushMessage(getApplicationContext(), data);
        }
    }

    public static class InstanceIDService extends InstanceIDListenerService {
        @Override
        public void onTokenRefresh() {

            LogUtil2.logDebug(SERVICE_TAG, "onTokentRefresh()");

            Context context = PushManager.resolveContext(this);

            PushProvider provider = PushManager.getProvider(context);
            // This is a class equality check, not instanceof, so subclasses of SSPush_GCM are not
            // re-registered here.
            if (provider != null && provider.getClass().equals(SSPush_GCM.class)) {
                // just re-register
                provider.register(this);

            }
        }
    }
}
