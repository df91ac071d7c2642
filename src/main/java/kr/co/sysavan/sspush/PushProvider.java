/*
 * Contract each push backend implements to register, configure, unregister and report its device
 * registration.
 */
package kr.co.sysavan.sspush;

import android.content.Context;

interface PushProvider {
    void register(final Context context);

    void configure(final Context context, PushBuilder builder);

    void unregister(final Context context);

    void syncRegistration(final Context context);
}
