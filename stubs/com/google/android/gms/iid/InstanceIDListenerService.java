// Stand-in for Google Play services' InstanceID listener service (GCM can't be reached here): an InstanceID
// intent started at this service is a token refresh; with extra CMD=RST the service has reset the InstanceID
// first, so every token is new.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.gms.iid.InstanceID".equals(intent.getAction())) {
            if ("RST".equals(intent.getStringExtra("CMD"))) {
                InstanceID.getInstance(this).reset();
            }
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
