// Stand-in for the ad server's native ad requests (the server and its request form are not in
// the project): every request is answered "no ad" (error 200) on the main thread.
package com.rentanix.adlib.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class NativeAdLoader {
    public NativeAdListener listener;
    public int sdkMode;
    public boolean defaultRequest;
    public String adlibKey;

    public NativeAdLoader(Context context) {
    }

    public void request() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onError(200);
        });
    }
}
