/*
 * Hosts a 3D ad inside this layout. start() reads the engine and content paths from a parameter
 * map, creates the root layout and two main-looper handlers, builds a TriDLoader to check device
 * support, and seeds the sound state from the ringer mode. Message 0 on mainHandler runs
 * goToAsync, which resolves the engine directory, builds the contents view and menu, and starts
 * the content. Content notifications then drive readyState, playback (message 100), menu setup and
 * the rotation sensor. Every outcome reaches the ViewOnDravibexListener as a result code plus a
 * string, and release clears the listener, the sensor and any queued message 0.
 */
package kr.co.dravibex;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.dravibex.util.DravibexConfig;
import com.rentanix.adlib.dravibex.util.DravibexLogger;
import com.rentanix.adlib.dravibex.util.StringDefaults;
import com.rentanix.adlib.dravibex.view.IntCallback;
import com.rentanix.adlib.dravibex.view.ViewDravibexMenu;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.dravibex.view.ViewTriDContentsView;
import kr.co.dravibex.sensor.OrientationListener;
import kr.co.dravibex.sensor.OrientationSensor;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * goToAsync passes this loader to the ViewDravibexMenu constructor as its IntCallback. onResult
 * handles codes 0, 1 and 2.
 */
public class DravibexViewLoader extends LinearLayout implements IntCallback{
    Context context;
    /**
     * Set by start or setActivity. goToAsync and start post view changes through its
     * runOnUiThread, so it must be set before message 0 is handled.
     */
    Activity activity;

    /**
     * Built anew in isDeviceSupported on each start, and in goToAsync only when still null.
     * stateHandler reads its state on every message, so it must exist before a state message
     * arrives.
     */
    TriDLoader tridLoader;
    ViewTriDContentsView contentsView;
    ViewDravibexMenu dravibexMenu;

    /**
     * Both handlers are created in start on the main looper before isDeviceSupported runs, because
     * that method passes them to the TriDLoader constructor. mainHandler handles what 0 (show
     * content), 100 (play) and 200 (menu setup).
     */
    Handler stateHandler;
    Handler mainHandler;

    /**
     * Filled from ENGINE_VERSION and ENGINE_PATH by start. goToAsync then replaces enginePath with
     * the loader's path, or with a fallback under the app's files directory.
     */
    String engineVersion = "";
    String enginePath = "";
    /**
     * Content address handed to goToApp. If it contains "banner", both views are added with
     * MATCH_PARENT instead of WRAP_CONTENT.
     */
    private String contentsPath = "";
    /**
     * vibrateMode only changes which sound icon is shown. soundOff decides the "sound" value,
     * "off" or "on", sent to the content. start seeds both from the ringer mode, and onResult 2
     * toggles soundOff and clears vibrateMode.
     */
    private boolean vibrateMode = false;
    boolean soundOff = false;

    /**
     * Set to true by the content's play "tap" or "ready" notification. The 4-second timer in
     * goToAsync reports (100, "7") if it is still false.
     */
    boolean readyState = false;

    /**
     * Last values passed to updateScreenLayout. Play (message 100) and replay (onResult 1) send
     * them again, so the content gets the view's current size.
     */
    String screenType = "FULL";
    String screenParam = "";
    String dataPath = "";
    /**
     * Becomes true once the menu is disabled or a close or replay button is configured. After
     * that, later showButton notifications and message 200 leave the menu alone.
     */
    boolean menuDisabled = false;
    PrefStore.MenuState menuState = PrefStore.MenuState.ALL;
    PrefStore.AdType dravibexType = PrefStore.AdType.INTERSTITIAL;
    /**
     * Second value of the last four-part "layout" notification, passed to layoutMenu. It stays 0
     * until such a notification arrives.
     */
    float touchRatio = 0;
    ViewOnDravibexListener dravibexListener;
    /**
     * Child of this view that holds the contents view and the menu. Both are added with the one
     * layoutParams object chosen in goToAsync.
     */
    RelativeLayout rootLayout;
    RelativeLayout.LayoutParams layoutParams;
    /**
     * Receives every content notification before the loader handles it, with a null key or value
     * already turned into "".
     */
    OnNotifyListener notifyListener;
    /**
     * Passed to the ViewTriDContentsView constructor. It is false whenever the fallback engine
     * path is used.
     */
    static boolean localEngine = false;
    /**
     * Non-null only while a "vr" on notification holds a sensor. stopSensor unregisters it and
     * sets it back to null.
     */
    OrientationSensor sensorHelper;

    // 지정된 View를 비동기로 화면에 표시
    private void goToAsync() {
        String path = this.contentsPath;
        DravibexLogger.logVerbose("{");
        DravibexLogger.logInfo("path : " + path);

        final DravibexViewLoader loader = this;
        // A new Timer is made on each call. After 4000 ms its task runs once on the timer's own
        // thread, not the UI thread, and reports (100, "7") if the content has not yet sent play
        // "tap" or "ready". Nothing is reported when release has already cleared dravibexListener.
        Timer checkReady = new Timer();
        checkReady.schedule(new TimerTask() {
            @Override
            public void run() {
                if (loader.dravibexListener != null) {
                    if(!loader.readyState) {
                        if(loader.dravibexListener != null)
                            loader.dravibexListener.onTrigger(100, "7");
                    }
                    DravibexLogger.logWarning("readyState : " + String.valueOf(loader.readyState));
                }
            }
        }, 4000);


        // For example, a path such as "ad/banner1" fills the root layout, while any other path
        // sizes the two views to their content.
        if(path.contains("banner")) {
            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
        }

        // Handles notifications from the contents view and returns 0 on every path. The listener
        // codes are: play ready gives (100, "2"), play end gives (100, "4"), actn close gives
        // (300, "0"), any other actn value gives (200, value), expend start or complete gives
        // (100, "10") or (100, "11"), and gyro, mic and vr on/off give (500, "1") to (500, "6").
        OnNotifyListener contentsListener = new OnNotifyListener() {

            @Override
            public int onNotify(String key, String value) {
                if (key == null) {
                	key = "";
                }
                // A null value becomes "" as well, so value.equals can be used below.
                if (value == null) {
                	value = "";
                }
                if (loader.notifyListener != null) {
                	loader.notifyListener.onNotify(key, value);
                }

                DravibexLogger.logInfo("key : " + key);
                DravibexLogger.logInfo("value : " + value);

                if (key.equals("play")) {
                    if(value.equals("tap")) {
                        // "tap" marks the content ready and sends the current sound state again,
                        // but does not start playback.
                        loader.readyState = true;
                        if(loader.contentsView != null) {
                            loader.contentsView.notify("sound", loader.soundOff ? "off" : "on");
                        }
                    } else if(value.equals("ready")) {
                        // "ready" starts playback at once through message 100. It also schedules
                        // menu setup as message 200 after 3200 ms, which does nothing if
                        // showButton has already configured the menu.
                        loader.readyState = true;
                        if(loader.dravibexListener!= null) {
                            loader.dravibexListener.onTrigger(100, "2");
                        }
                        loader.mainHandler.sendEmptyMessage(100);
                        loader.mainHandler.sendEmptyMessageDelayed(200, 3200);

                        DravibexLogger.logWarning("ready");
                    } else if(value.equals("end")) {
                        if(loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(100, "4");
                        }
                        DravibexLogger.logWarning("end");
                    } else if(value.equals("getDataPath")) {
                        // Replies under the "getData" key. This needs contentsView, which
                        // goToAsync sets before it calls goToApp.
                        loader.contentsView.notify("getData", loader.dataPath);
                    } else if(value.equals("showButton")) {
                        // Same menu setup as message 200 in mainHandler. INTERSTITIAL with ALL
                        // gets close and replay buttons plus the sound icon. HOME_SECTION gets
                        // only close. INTERSTITIAL with CLOSE_ONLY gets only close. INTERSTITIAL
                        // with CLOSE_EXCEPT gets replay and sound but no close.
                        if (!loader.menuDisabled && loader.dravibexMenu != null) {
                            if (loader.menuState == PrefStore.MenuState.DISABLE) {
                                loader.menuDisabled = true;

                            } else {
                                if (loader.menuState != PrefStore.MenuState.CLOSE_EXCEPT
                                        && (loader.dravibexType == PrefStore.AdType.INTERSTITIAL || loader.dravibexType == PrefStore.AdType.HOME_SECTION
                                )) {
                                    loader.dravibexMenu.setClosePath("adlib/dravibex_btn_close.png");
                                    loader.menuDisabled = true;
                                }
                                if (loader.menuState != PrefStore.MenuState.CLOSE_ONLY && loader.dravibexType == PrefStore.AdType.INTERSTITIAL) {

                                    loader.dravibexMenu.setReplayPath("adlib/dravibex_btn_replay.png");
                                    loader.updateSoundIcon();
                                    loader.menuDisabled = true;
                                }
                                // layoutMenu also runs when neither button was configured, for
                                // example HOME_SECTION with CLOSE_EXCEPT. In that case
                                // menuDisabled stays false, so a later showButton or message 200
                                // lays the menu out again.
                                if (loader.dravibexMenu != null) {
                                    loader.dravibexMenu.layoutMenu(loader.touchRatio);
                                }
                            }

                        }
                    }

                } else if (key.equals("actn")) {
                    // An empty action is only logged. "close" and every other non-empty value are
                    // forwarded.
                    if (value.equals("")) {
                        DravibexLogger.logError("value does not exist");
                    } else if (value.equals("close")) {
                        if(loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(300, "0");
                        }
                    } else {
                        if(loader.dravibexListener != null) {
                            // The action value is passed on unchanged as the message string.
                            loader.dravibexListener.onTrigger(200, value + "");
                        }
                    }
                } else if (key.equals("expend")) {

                    // Values other than start and complete are ignored without logging.
                    if (value.equals("")) {
                        DravibexLogger.logError("value does not exist");
                    } else if (value.equals("start")) {
                        if(loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(100, "10");
                        }
                    } else if (value.equals("complete")) {
                        if(loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(100, "11");
                        }
                    }
                } else if(key.equals("layout")) {
                    if (!value.equals("")) {
                        // Needs exactly four comma-separated numbers. For example, "0,0.75,1,0.25"
                        // turns touch-ad mode on with those four floats and sets touchRatio to
                        // 0.75. Other part counts are ignored, and a non-numeric part makes
                        // Float.valueOf throw NumberFormatException out of onNotify.
                        String[] rects = value.split(",");
                        if(rects.length == 4) {
                            loader.contentsView.setTouchAdMode(true, Float.valueOf(rects[0]), Float.valueOf(rects[1]), Float.valueOf(rects[2]), Float.valueOf(rects[3]));
                            loader.touchRatio = Float.valueOf(rects[1]);
                        }
                    }
                } else if (key.equals("point")) {

                } else if (key.equals("gyro")) {
                    // gyro and mic only report to the listener, and an unrecognised non-empty
                    // value is ignored without logging.
                    if (value.equals("")) {
                        DravibexLogger.logError("value does not exist");
                    } else if (value.equals("on")) {
                        if (loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(500, "1");
                        }
                    } else if (value.equals("off")) {
                        if (loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(500, "2");
                        }
                    }
                } else if (key.equals("mic")) {
                    if (value.equals("")) {
                        DravibexLogger.logError("value does not exist");
                    } else if (value.equals("on")) {
                        if (loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(500, "3");
                        }
                    } else if (value.equals("off")) {
                        if (loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(500, "4");
                        }
                    }
                } else if (key.equals("vr")) {
                    if (value.equals("")) {
                        DravibexLogger.logError("value does not exist");
                    } else if (value.equals("on")) {
                        // Any earlier sensor is unregistered before the field is replaced, so a
                        // repeated "on" does not leave the previous listener registered.
                        loader.stopSensor();
                        loader.sensorHelper = new OrientationSensor(loader.context, "ROTATION_VECTOR", loader.sensorCallback);
                        OrientationSensor sensor = loader.sensorHelper;
                        if (sensor.sensorManager != null && sensor.sensor != null) {
                            // A rate of 0 is SensorManager.SENSOR_DELAY_FASTEST. When the manager
                            // or the rotation-vector sensor is missing, nothing is registered, but
                            // (500, "5") is still reported.
                            sensor.sensorManager.registerListener(sensor, sensor.sensor, 0);
                        }
                        // Like the other branches, this one checks dravibexListener for null.
                        if (loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(500, "5");
                        }
                    } else if (value.equals("off")) {
                        loader.stopSensor();
                        if (loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(500, "6");
                        }
                    }
                } else {
                    // Keys that no branch handles are only logged, and onNotify still returns 0.
                    DravibexLogger.logError("Unknown key : " + key + " (value : " + value + ")");
                }
                return 0;
            }
        };

        // The loader built in isDeviceSupported is normally reused. A new one is built here only
        // when that one is null, and a constructor exception just leaves it null.
        if (loader.tridLoader == null) {
            DravibexLogger.logDebug("tridloader is null");
            try {
                DravibexConfig.getInstance();
                loader.tridLoader = new TriDLoader(context, loader.mainHandler, loader.engineVersion, loader.enginePath,
                        loader.stateHandler, DravibexConfig.isLocalMode());
            } catch (Exception e) {
                DravibexLogger.logDebug("Exception : " + e.toString());
            }
        }
        if (loader.tridLoader == null) {
            DravibexLogger.logError("tridloader is null");
        } else {
            // The loader's own path replaces the value from start. If it is empty, the fallback
            // below takes over.
            loader.enginePath = loader.tridLoader.getEnginePath();
            // The static localEngine field is written through an instance reference. Every
            // DravibexViewLoader shares this value.
            loader.localEngine = loader.tridLoader.isLocalEngine();
        }

        // Fallback example: an engineVersion of "3" gives <filesDir>/tridadrra3, and localEngine
        // is forced to false.
        if (loader.enginePath.equals("")) {
            DravibexLogger.logInfo("tridloader is none : try set value...");
            String innerPath = loader.context.getFilesDir().getPath();
            loader.enginePath = innerPath + "/tridadrra" + loader.engineVersion;
            loader.localEngine = false;
        }
        DravibexLogger.logWarning("engine_path : " + loader.enginePath);
        DravibexLogger.logWarning("is_local_engine : " + String.valueOf(loader.localEngine));

        boolean viewReady = false;
        try {
            File enginePath = new File(loader.enginePath);
            // When the engine directory is missing, no view is built and the listener gets (100,
            // "6").
            if (enginePath.exists()) {

                // The previous contents view is released before its reference is overwritten by
                // the new one.
                if (loader.contentsView != null) {
                    loader.contentsView.release();
                }
                loader.dravibexMenu = new ViewDravibexMenu(loader.context, loader);
                loader.dravibexMenu.setZOrderOnTop(true);
                loader.contentsView = new ViewTriDContentsView(
                        loader.context, contentsListener, loader.enginePath,
                        loader.localEngine);
                loader.contentsView.setFocusable(true);
                loader.contentsView.setFocusableInTouchMode(true);
                loader.contentsView.setZOrderOnTop(true);
                loader.contentsView.setLayoutParams(new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                viewReady = true;

                // The additions to rootLayout are posted to the UI thread: the contents view goes
                // first, then the menu on top, both with the same layout params. A failure there
                // is reported and logged only when a listener is set.
                loader.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loader.rootLayout.addView(loader.contentsView,
                                    loader.layoutParams);
                            loader.rootLayout.addView(loader.dravibexMenu, loader.layoutParams);
                        } catch (Exception e) {
                            String errorMsg = "Exception : " + e.toString();
                            if (loader.dravibexListener != null) {
                                loader.dravibexListener.onTrigger(100, "7");
                                DravibexLogger.logError(errorMsg);
                            }
                        }
                    }
                });

            } else {

                if(loader.dravibexListener != null) {
                    loader.dravibexListener.onTrigger(100, "6");
                }
                DravibexLogger.logError("internal-engine does not exist");
            }
        } catch (Exception e) {
            // Any exception while building the views reports (100, "7"), and viewReady stays
            // false, so goToApp is skipped.
            String errorMsg = "Exception : " + e.toString();
            if (loader.dravibexListener != null) {
                loader.dravibexListener.onTrigger(100, "7");
            }
            DravibexLogger.logError(errorMsg);
        }

        // This runs only when the new contents view was built in this call.
        if (viewReady) {
            // goToApp receives the same path that chose the layout params above.
            loader.contentsView.setVisibility(View.VISIBLE);
            loader.contentsView.goToApp(path, null);
        }
        DravibexLogger.logWarning("gotoapp [" + path + "]");

        DravibexLogger.logVerbose("}");
    }

    /**
     * Only stores the context. start must run before any content can be shown.
     */
    public DravibexViewLoader(Context context) {
        super(context);
        this.context = context;
    }

    public DravibexViewLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        DravibexLogger.logVerbose("{");
        this.context = context;
        DravibexLogger.logVerbose("}");
    }

    /**
     * Logs each result code and message, then passes them to dravibexListener when one is set.
     */
    protected ViewOnDravibexListener internalListener = new ViewOnDravibexListener() {
        @Override
        public final void onTrigger(int result, String msg) {

            DravibexLogger.logInfo("result : " + String.valueOf(result));
            DravibexLogger.logInfo("message : " + msg);
            if (dravibexListener != null) {
                dravibexListener.onTrigger(result, msg);
            }
        }
    };

    /**
     * Returns true only with OpenGL ES 2.0 or later and a TriDLoader that is ready or reports
     * state 0 or 1. Each call builds a fresh TriDLoader that replaces the previous one, using the
     * handlers that start creates just before calling this method.
     */
    private boolean isDeviceSupported() {
        DravibexLogger.logVerbose("{");

        boolean result = false;

        DravibexLogger.logVerbose("{");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        DravibexLogger.logVerbose("}");

        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x30000 (3.0) passes and
        // 0x10001 (1.1) fails.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        if (supportsEs2) {
            if(context == null) {
                DravibexLogger.logError("context is null");
            } else {
                DravibexConfig.getInstance();
                tridLoader = new TriDLoader(context, mainHandler, this.engineVersion, this.enginePath, this.stateHandler, DravibexConfig.isLocalMode());
            }

            if (tridLoader != null) {
                boolean ready = tridLoader.ready();
                if (!ready) {
                    // An exception from getState is swallowed, which leaves ready false.
                    try {
                        int state = tridLoader.getState();
                        DravibexLogger.logVerbose("state ::: " + state);
                        if (state == 0
                                || state == 1) {
                            ready = true;
                        }
                        DravibexLogger.logInfo("state : " + String.valueOf(state));
                    } catch (Exception e) {

                    }
                }
                result = ready;
            } else {
                result = false;
            }


        } else {
            DravibexLogger.logError("Check the GLES version used by an application");
            result = false;
        }
        DravibexLogger.logInfo("resut : " + String.valueOf(result));
        DravibexLogger.logVerbose("}");
        return result;
    }


    /**
     * Maps sensor types to content keys: ORIENTATION goes to "gyro", ROTATION_VECTOR to
     * "setSensorRotation" and MIC to "decibel". Other types are dropped. contentsView must exist
     * when a reading arrives.
     */
    OrientationListener sensorCallback = new OrientationListener() {

        @Override
        public final void onOrientation(String type, String data) {
            if (type.equals("ORIENTATION")) {
                contentsView.notify("gyro", data);

            } else if (type.equals("ROTATION_VECTOR")) {
                contentsView.notify("setSensorRotation", data);

            } else if (type.equals("MIC")) {
                contentsView.notify("decibel", data);

            }
        }
    };

    /**
     * Unregisters the current sensor and forgets it. It does nothing when no sensor is held, so vr
     * on, vr off and release can all call it.
     */
    final void stopSensor(){
        if(sensorHelper != null) {
            OrientationSensor sensor = sensorHelper;
            sensor.sensorManager.unregisterListener(sensor);
            sensorHelper = null;
        }
    }

    /**
     * Returns "0" on success, "1" when a required path is empty, "4" when isDeviceSupported fails,
     * and "2" on an exception. params must not be null. The listener is stored, and (100, "1") is
     * sent, only after all three paths pass the checks.
     */
    public final String start(Activity activity, ViewOnDravibexListener listener, Map<String, String> params) {

        String result;

        DravibexLogger.logVerbose("{");

        this.activity = activity;
        StringDefaults.getInstance();
        this.engineVersion = StringDefaults.orDefault(params.get("ENGINE_VERSION"), "");
        StringDefaults.getInstance();
        this.enginePath = StringDefaults.orDefault(params.get("ENGINE_PATH"), "");
        StringDefaults.getInstance();
        this.contentsPath = StringDefaults.orDefault(params.get("CONTENTS_PATH"), "");

        // Each of the three values is checked in turn, and the first empty one makes start return
        // "1".
        if (this.engineVersion.equals("")) {
            result = "1";
            DravibexLogger.logError("path does not exist");
        } else if (this.enginePath.equals("")) {
            result = "1";
            DravibexLogger.logError("path does not exist");
        } else if (this.contentsPath.equals("")) {
            result = "1";
            DravibexLogger.logError("path does not exist");
        } else {
            try {
                this.dravibexListener = listener;
                if (this.dravibexListener != null) {
                    listener.onTrigger(100, "1");
                }

                this.rootLayout = new RelativeLayout(activity);
                rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                final Activity myActivity = this.activity;
                final DravibexViewLoader loader = this;

                // runOnUiThread keeps the addView call on the UI thread whichever thread calls
                // start. A failure reports (100, "7").
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loader.addView(loader.rootLayout);
                        } catch (Exception e) {
                            String errorMsg = "Exception : " + e.toString();
                            if (loader.dravibexListener != null) {
                                loader.dravibexListener.onTrigger(100, "7");
                            }
                            DravibexLogger.logError(errorMsg);
                        }
                    }
                });

                mainHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        DravibexLogger.logVerbose("{");
                        DravibexLogger.logInfo("msg.what : " + msg.what);
                        final DravibexViewLoader loader = DravibexViewLoader.this;

                        switch (msg.what) {
                            // What 0 shows the content. release removes any such message still
                            // queued.
                            case 0:
                                loader.goToAsync();
                                break;

                            // Play: needs contentsView. It sends play and sound, applies the
                            // stored screen layout at the view's current size, then reports (100,
                            // "3"). Without a view it reports (100, "7") and stops.
                            case 100:
                                if (loader.contentsView == null) {
                                    if (loader.dravibexListener != null) {
                                        loader.dravibexListener.onTrigger(100, "7");
                                        DravibexLogger.logError("triDContentsView is null");
                                    }
                                    break;
                                }
                                loader.contentsView.notify("action", "play");
                                loader.contentsView.notify("sound", loader.soundOff ? "off" : "on");
                                loader.updateScreenLayout(screenType, screenParam);
                                if (loader.dravibexListener != null) {
                                    loader.dravibexListener.onTrigger(100, "3");
                                }
                                DravibexLogger.logWarning("try play...");
                                break;

                            // Menu setup, queued 3200 ms after ready. It is identical to the
                            // showButton branch and is skipped once menuDisabled is set.
                            case 200:
                                if (!loader.menuDisabled && loader.dravibexMenu != null) {
                                    if (loader.menuState == PrefStore.MenuState.DISABLE) {
                                        loader.menuDisabled = true;

                                    } else {
                                        if (loader.menuState != PrefStore.MenuState.CLOSE_EXCEPT
                                                && (loader.dravibexType == PrefStore.AdType.INTERSTITIAL || loader.dravibexType == PrefStore.AdType.HOME_SECTION
                                        )) {
                                            loader.dravibexMenu.setClosePath("adlib/dravibex_btn_close.png");
                                            loader.menuDisabled = true;
                                        }

                                        if (loader.menuState != PrefStore.MenuState.CLOSE_ONLY && loader.dravibexType == PrefStore.AdType.INTERSTITIAL) {
                                            loader.dravibexMenu.setReplayPath("adlib/dravibex_btn_replay.png");
                                            loader.updateSoundIcon();
                                            loader.menuDisabled = true;
                                        }
                                        if (loader.dravibexMenu != null) {
                                            loader.dravibexMenu.layoutMenu(loader.touchRatio);
                                        }
                                    }

                                }
                                break;
                        }
                        DravibexLogger.logVerbose("}");
                    }
                };

                // Every message reads the loader state, and state 2 reports (100, "9"). The
                // message content is only logged.
                stateHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        DravibexLogger.logVerbose("{");
                        DravibexLogger.logInfo("msg.what : " + msg.what);
                        int triDLoaderState = tridLoader.getState();
                        if (triDLoaderState == 2 && loader.dravibexListener != null) {
                            loader.dravibexListener.onTrigger(100, "9");
                        }

                        DravibexLogger.logInfo("triDLoader state : " + String.valueOf(triDLoaderState));

                        DravibexLogger.logVerbose("}");
                    }
                };

                this.rootLayout.setVisibility(View.VISIBLE);

                // isDeviceSupported uses both handlers, so this call must stay after they are
                // created.
                if (!isDeviceSupported()) {
                    result = "4";
                } else {
                    DravibexLogger.logVerbose("{");
                    AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));


                    int ringMode = audioManager.getRingerMode();

                    // Silent and vibrate ringer modes start muted, and vibrate also picks the
                    // vibrate icon. Normal mode starts with sound. An unknown mode keeps the
                    // previous values.
                    switch (ringMode) {
                        case AudioManager.RINGER_MODE_SILENT:
                            DravibexLogger.logInfo("AudioManager.RINGER_MODE_SILENT");
                            vibrateMode = false;
                            soundOff = true;
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            DravibexLogger.logInfo("AudioManager.RINGER_MODE_VIBRATE");
                            vibrateMode = true;
                            soundOff = true;
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            DravibexLogger.logInfo("AudioManager.RINGER_MODE_NORMAL");
                            vibrateMode = false;
                            soundOff = false;
                            break;
                        default:
                            DravibexLogger.logInfo("AudioManager.unknown");
                            DravibexLogger.logInfo("AudioManager.getRingerMode() : " + String.valueOf(ringMode));
                            break;
                    }

                    // Music that is already playing mutes the ad even in normal ringer mode.
                    if (audioManager.isMusicActive()) {
                        DravibexLogger.logWarning("music active");
                        soundOff = true;
                    }
                    DravibexLogger.logVerbose("}");

                    result = "0";
                }
            } catch (Exception e) {
                result = "2";
                DravibexLogger.logError("Exception : " + e.toString());
            }
        }
        DravibexLogger.logInfo("result : " + result);
        DravibexLogger.logVerbose("}");

        return result;
    }

    /**
     * Forwards to the contents view. It does nothing before goToAsync has built one.
     */
    public void pause() {
        DravibexLogger.logVerbose("{");
        if (contentsView != null) {
            contentsView.onPause();
        }
        DravibexLogger.logVerbose("}");
    }

    /**
     * Menu codes: 0 closes with (300, "0"). 1 replays, sends the sound state and layout again, and
     * reports (100, "5"). 2 toggles sound. Other codes are ignored, and case 1 needs contentsView.
     */
    @Override
    public final void onResult(int result) {
        switch (result) {
            case 0:
                if(dravibexListener != null) {
                    dravibexListener.onTrigger(300, "0");
                }
                break;
            case 1:
                this.contentsView.notify("Replay", "");
                this.contentsView.notify("sound", soundOff ? "off" : "on");
                this.updateScreenLayout(screenType, screenParam);
                if(dravibexListener!= null) {
                    dravibexListener.onTrigger(100, "5");
                }
                break;
            case 2:
                // Example: in vibrate mode soundOff is true, so one tap gives soundOff false,
                // vibrateMode false and the sound-on icon.
                vibrateMode = false;
                soundOff = !soundOff;
                updateSoundIcon();
                if (this.dravibexMenu != null) {
                    this.dravibexMenu.redraw();
                }
                break;
        }
    }

    /**
     * Read when showButton or message 200 arrives, so it takes effect only if set before then.
     */
    public void setDravibexMenuState(PrefStore.MenuState state) {
        this.menuState = state;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The listener sees every notification before the loader acts on it.
     */
    public void setNotifyListener(OnNotifyListener listener) {
        this.notifyListener = listener;
    }

    /**
     * Also read only during menu setup. Types other than INTERSTITIAL and HOME_SECTION get no
     * close or replay button.
     */
    public void setDravibexType(PrefStore.AdType type) {
        this.dravibexType = type;
    }

    /**
     * Stores type and param for later play and replay, then sends the content a comma-separated
     * layout with this view's width and height, which are 0 before the first layout pass. For a
     * 1080x1920 view this gives "FULL,1080,1920" (param is dropped), "BANNER,p,1080,1920", or for
     * ICON "ICON,p,1080,1920,1,1,0.3,0.3".
     */
    final void updateScreenLayout(String type, String param) {
        this.screenType = type;
        this.screenParam = param;

        int screenWidth = this.getWidth();
        int screenHeight = this.getHeight();
        String layout;

        if (type.equals("ICON")) {
            layout = String.format("%s,%s,%s,%s,1,1,0.3,0.3", type, param, String.valueOf(screenWidth), String.valueOf(screenHeight));
        } else if (type.equals("BANNER")) {
            layout = String.format("%s,%s,%s,%s", type, param, String.valueOf(screenWidth), String.valueOf(screenHeight));
        } else if (type.equals("VIRTUAL")) {
            layout = String.format("%s,%s,%s,%s", type, param, String.valueOf(screenWidth), String.valueOf(screenHeight));
        } else {
            layout = String.format("FULL,%s,%s", String.valueOf(screenWidth), String.valueOf(screenHeight));
        }

        if (contentsView != null) {
            contentsView.notify("screenLayout", layout);
        }
    }

    /**
     * Resumes the contents view, refreshes the sound icon and state, takes focus back and asks for
     * a render. Nothing happens before a contents view exists.
     */
    public void resume() {
        DravibexLogger.logVerbose("{");
        if (contentsView != null) {
            contentsView.onResume();
            updateSoundIcon();

            if(!contentsView.isFocused()) {
                contentsView.requestFocus();
            }

            contentsView.requestRender();
        }
        DravibexLogger.logVerbose("}");
    }

    /**
     * Vibrate mode overrides the on/off icon. The content still gets the soundOff state whichever
     * icon is shown.
     */
    final void updateSoundIcon() {
        String iconPath;
        if (vibrateMode) {
            iconPath = "adlib/dravibex_vib_mode.png";
        } else {
            iconPath = soundOff ? "adlib/dravibex_sound_off.png" : "adlib/dravibex_sound_on.png";
        }

        if (dravibexMenu != null) {
            dravibexMenu.setSoundPath(iconPath);
        }
        if (contentsView != null) {
            contentsView.notify("sound", soundOff ? "off" : "on");
        }
    }

    /**
     * Reports (100, "8") and releases the view only when both a contents view and a listener
     * exist. Every listener call in this class checks for null, so clearing the listener silences
     * the pending timer and later notifications. Removing queued message 0 keeps goToAsync from
     * building a view after release.
     */
    public void release() {
        DravibexLogger.logVerbose("{");
        if (contentsView != null && dravibexListener != null) {
            if(dravibexListener != null) {
                dravibexListener.onTrigger(100, "8");
            }
            contentsView.release();
        }
        dravibexListener = null;
        stopSensor();

        if (mainHandler != null && mainHandler.hasMessages(0)) {
        	mainHandler.removeMessages(0);
        }
        DravibexLogger.logVerbose("}");
    }


}
