/*
 * Receives the impression request's reply and, when its what value is 2, marks the owning ad ready
 * for view reports.
 */
package kr.co.dravibex;

import android.os.Handler;
import android.os.Message;

final class ImpressionHandler extends Handler {
    final DravibexAd owner;

    ImpressionHandler(DravibexAd owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        if(msg.what == 2) {
            this.owner.impressionReady = true;
        }
    }
}
