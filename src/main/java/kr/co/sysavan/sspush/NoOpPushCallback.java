/*
 * Push provider that registers, unregisters and syncs nothing; its configure step only stores an
 * empty sender id through PushManager, using the application context.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

public class NoOpPushCallback implements PushProvider {
    @Override
    public void register(Context context) {
    }

    @Override
    public void configure(Context context, PushBuilder builder) {
        PushManager.setSenderId(context.getApplicationContext(), "");
    }

    @Override
    public void unregister(Context context) {
    }

    @Override
    public void syncRegistration(Context context) {
    }
}
