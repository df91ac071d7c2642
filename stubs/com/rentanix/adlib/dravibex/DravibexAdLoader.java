// Stand-in for the ad server's dravibex 3D ad requests (the server and its request form are not
// in the project): every request is answered "no ad" (error 200) on the main thread.
package com.rentanix.adlib.dravibex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DravibexAdLoader {
    public AdListener listener;
    public int sdkMode;
    public boolean defaultRequest;
    public String adlibKey;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public DravibexAdLoader(Context context) {
    }

    public void request(int adType) {
        handler.post(() -> {
            if (listener != null) listener.onError(200);
        });
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
