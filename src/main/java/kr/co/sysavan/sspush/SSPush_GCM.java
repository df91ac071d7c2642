/*
 * Implements PushProvider over Google Cloud Messaging instance IDs. configure records this class
 * as the provider and stores the sender id, then, if Play Services is available, registers or
 * unregisters according to the push-on setting. Registration and unregistration get or delete the
 * token on PushManager.EXECUTOR, update the stored token and the dirty flag in SharedPrefsHelper,
 * and then call syncRegistration. syncRegistration sends the token to the server through
 * SubscribeTask whenever the dirty flag is set.
 */
package kr.co.sysavan.sspush;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.File;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.FileUtils;
import kr.co.sysavan.sspatcher.LogUtil2;

public class SSPush_GCM extends Activity implements PushProvider {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String PROVIDER_TYPE = "gcm";
    private static final String LOG_TAG = PushManager.LOG_TAG + "_Google";

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private static boolean isPlayServicesAvailable(Context context) {
        // Below API 9 the device is treated as lacking Play Services, so register, unregister and
        // configure all stop early.
        if (Build.VERSION.SDK_INT < 9) {
            return false;
        }
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        return (resultCode == ConnectionResult.SUCCESS);
    }

    private void registerInBackground(final Context context) {
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Locking on the class keeps concurrent registrations from interleaving the
                    // token fetch, store and sync.
                    synchronized (SSPush_GCM.class) {
                        InstanceID gcm = InstanceID.getInstance(context.getApplicationContext());
                        if (gcm != null) {
                            // The token is requested for the sender id stored by configure, so
                            // configure must run before register.
                            String registrationId = gcm.getToken(SharedPrefsHelper.getString(context, SharedPrefsHelper.SENDER_ID_KEY),
                                    "GCM", null);
                            LogUtil2.logDebug(LOG_TAG, "Device registered, registration ID=" + registrationId);
                            // The dirty flag is raised only when the token differs from the stored
                            // one. An unchanged token is not resent unless the counter in
                            // syncRegistration forces it.
                            if (SharedPrefsHelper.setStringIfChanged(context, SharedPrefsHelper.DEVICE_TOKEN_KEY, registrationId)) {
                                SharedPrefsHelper.setBoolean(context, SharedPrefsHelper.DIRTY_KEY, true);
                            }
                            syncRegistration(context);
                        }
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "", e);
                }

                return null;
            }
        }.executeOnExecutor(PushManager.EXECUTOR);
    }

    private void unregisterInBackground(final Context context) {
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    InstanceID gcm = InstanceID.getInstance(context.getApplicationContext());
                    if (gcm != null) {
                        gcm.deleteToken(SharedPrefsHelper.getString(context, SharedPrefsHelper.SENDER_ID_KEY), "GCM");
                        Log.d(LOG_TAG, "Device unregistered");
                        // dirty is always set, so the server is told about the unregistration; the
                        // token is cleared once it has been told (SubscribeTask, push off).
                        SharedPrefsHelper.setBoolean(context, SharedPrefsHelper.DIRTY_KEY, true);
                        syncRegistration(context);
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, "", e);
                }
                return null;
            }
        }.executeOnExecutor(PushManager.EXECUTOR);
    }

    @Override
    public void register(final Context context) {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (isPlayServicesAvailable(context)) {
            // Token work runs off the caller's thread, so register returns before the token
            // exists.
            registerInBackground(context);
        } else {
            Log.i(LOG_TAG, "No valid Google Play Services APK found.");
        }
    }

    @Override
    public void configure(final Context context, PushBuilder builder) {
        Context li_context = context.getApplicationContext();
        // This placeholder sender id is swapped for the builder's sender id before it is stored.
        if ("__default__sender__id__".equals(builder.defaultSenderId)) {
            builder.defaultSenderId = builder.senderId;
        }

        // set provider
        PushManager.setProvider(li_context, SSPush_GCM.class.getName());

        // set sender ID
        SharedPrefsHelper.setStringIfChanged(li_context, SharedPrefsHelper.SENDER_ID_KEY, builder.defaultSenderId);

        // check google play service
        if (!isPlayServicesAvailable(li_context)) {
            // The provider and sender id were already stored above, so they persist even when this
            // returns early.
            LogUtil2.logError(LOG_TAG, "Google Play Service not available");
            return;
        }

        // register (if enabled)
        if (PushManager.isPushOn(li_context)) {
            // With push off, configure unregisters, which deletes the token and marks the
            // registration dirty for the server.
            register(li_context);
        } else {
            unregister(li_context);
        }
    }

    @Override
    public void unregister(final Context context) {
        // Check device for Play Services APK.
        if (isPlayServicesAvailable(context)) {
            unregisterInBackground(context);
        } else {
            Log.i(LOG_TAG, "No valid Google Play Services APK found.");
        }
    }

    @Override
    public void syncRegistration(final Context context) {
        // The stored count starts at -1, so the first call yields 0 and sets the dirty flag, as do
        // counts 5, 10 and so on. Counts 1 to 4 leave the flag as it was.
        int registerCnt = SharedPrefsHelper.getInt(context, SharedPrefsHelper.REGISTER_COUNT_KEY, -1) + 1;
        SharedPrefsHelper.setIntIfChanged(context, SharedPrefsHelper.REGISTER_COUNT_KEY, registerCnt);
        if (registerCnt % 5 == 0) {
            SharedPrefsHelper.setBoolean(context, SharedPrefsHelper.DIRTY_KEY, true);
        }

        // in debug mode the device token is also written to a test file
        if (LogUtil2.enabled) {
            boolean suc = false;
            // The runtime permission is checked only from API 23. Without the permission the write
            // is skipped through the catch, which logs at debug level only.
            boolean isManDenied = (Build.VERSION.SDK_INT >= 23)
                    && (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
            try {
                if (isManDenied) {
                    throw new Exception("Permission is not granted.");
                }

                suc = FileUtils.writeText(new File("/mnt/sdcard/devicetoken_gcm.test"),
                        SharedPrefsHelper.getString(context, SharedPrefsHelper.DEVICE_TOKEN_KEY));
                if (suc == false) {
                    throw new Exception("FileWrite failed");
                }

                LogUtil2.logInfo(LOG_TAG, "DeviceToken save succ");
            } catch (Exception e) {
                LogUtil2.logDebug(LOG_TAG, "DeviceToken save fail for testing. Don't worry about this log.");
            }
        }

        // Nothing is sent unless the counter above or an earlier register or unregister set the
        // dirty flag.
        if (SharedPrefsHelper.getBoolean(context, SharedPrefsHelper.DIRTY_KEY, false)) {
            SubscribeTask.sendToServer(context, PROVIDER_TYPE, "device_token");
        }
    }

}
