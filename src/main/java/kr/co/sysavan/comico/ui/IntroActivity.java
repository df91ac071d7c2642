/*
 * Intro screen that runs once per launch. setupScreen stores app-jump credentials and the push
 * message, starts the update patcher with silent callbacks, connects Tapjoy, plays an intro video
 * and applies a saved developer server host. Every way out, whether video completion, error
 * fallback or the app-jump shortcut, ends in goToDummy. Its launched flag makes the hand-off to
 * the "dummy" screen happen once, forwarding this intent's extras and finishing. The back key is
 * swallowed so the intro is not left early.
 */
package kr.co.sysavan.comico.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import kr.co.sysavan.comico.ActivityRegistry;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.IntroVideoPlayer;
import kr.co.sysavan.comico.Preferences;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.comico.TapjoyManager;
import kr.co.sysavan.sspatcher.UpdatePatcher;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONObject;

public class IntroActivity extends Activity {

    public IntroVideoPlayer videoPlayer = null;
    public Boolean videoPlayable = true;
    public boolean launched = false;

    public IntroActivity() {
        super();
    }

    /**
     * handleAppJump must run before playIntroVideo, because it can set AppConfig.analyticsEnabled,
     * which makes playIntroVideo skip the video entirely.
     */
    public void setupScreen() {
        setContentView(R.layout.act_intro);

        // appJump json data 에서 id, pw 를 추출해서 처리
        handleAppJump();

        // 푸쉬 메시지
        readPushMessage();

        initPatchCallbacks();

        initSdks();
        playIntroVideo();

        DeveloperOptionActivity.applyServerHost();
    }

    public void initSdks() {
        TapjoyManager.getInstance().setApplication(getApplication());
        TapjoyManager.getInstance().setActivity(this);
        TapjoyManager.getInstance().connect();
    }

    public void handleAppJump() {
        String data = getIntent().getStringExtra("AppJump");

        if (data != null) {
            try {
                JSONObject json = new JSONObject(data);

                SharedPreferences prefs = ComicoUtils.getPreferences(this);

                // Credentials are written only when no id is stored yet, so an app jump never
                // overwrites an existing one; a JSON parse error leaves everything unchanged.
                if (ComicoUtils.isEmpty(prefs.getString("id", ""))) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("id", json.optString("id", ""));
                    editor.putString("pw", json.optString("pw", ""));
                    editor.commit();
                }

                AppConfig.analyticsEnabled = true;
                // Marking the movie as played makes later launches skip the first-run movie.
                Preferences.putBoolean("play_intromovie", true);

            } catch (Exception e) {
            }

        }
    }

    public void readPushMessage() {
        // Becomes null when the intent carries no push_msg.
        ComicoUtils.pushMessage = getIntent().getStringExtra("push_msg");
    }

    public void playIntroVideo() {

        findViewById(R.id.iv_default).setVisibility(View.GONE);

        if (AppConfig.analyticsEnabled) {
            goToDummy();

        } else {

            SurfaceView surfaceView = (SurfaceView) findViewById(R.id.intro_view);

            int resId = R.raw.intro_gals;

            // On first run only, the flag is set before playing and the view is made square to the
            // shorter side, so 1080 x 1920 gives 1080 x 1080. Later runs play intro_gals at the
            // layout's size.
            if (!Preferences.getBoolean("play_intromovie", false)) {
                Preferences.putBoolean("play_intromovie", true);

                resId = R.raw.kimsungmo;

                // resize
                WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                int minDimen = Math.min(display.getWidth(), display.getHeight());

                ViewGroup.LayoutParams params = findViewById(R.id.intro_view).getLayoutParams();
                params.width = minDimen;
                params.height = minDimen;
            }

            if (videoPlayer == null) {
                videoPlayer = new IntroVideoPlayer(getApplication(), surfaceView);
            }

            // MediaPlayer reports completion after an error listener returns false, so completion
            // checks videoPlayable to choose between leaving at once and showing the default image
            // first.
            videoPlayer.setCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (videoPlayable) {
                        goToDummy();
                    } else {
                        showDefaultImageThenGo();
                    }
                }
            });
            videoPlayer.setErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    videoPlayable = false;
                    return false;
                }
            });

            // Copied into a final local so the Runnable can capture it. Prepare runs 300 ms later
            // on this thread's looper, and a false result switches to the fallback image.
            final int videoResId = resId;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!videoPlayer.prepareFromResource(videoResId)) {
                        videoPlayable = false;
                        showDefaultImageThenGo();
                    }
                }
            }, 300);

        }
    }

    public void showDefaultImageThenGo() {
        findViewById(R.id.iv_default).setVisibility(View.VISIBLE);
        // Keeps the default image on screen for 2000 ms before leaving.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                goToDummy();
            }
        }, 2000);
    }

    public void goToDummy() {
        // Guards against overlapping paths, such as an error-driven completion and the prepare
        // fallback, so the next screen starts only once.
        if (!launched) {
            launched = true;
        } else {
            return;
        }

        ActivityRegistry registry = ActivityRegistry.getInstance();
        Class<?> activityClass = registry.getScreen("dummy");

        Intent introIntent = new Intent(this, activityClass);
        introIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // All extras, including AppJump and push_msg, reach the dummy screen, which reads
        // localpushinfo from them.
        introIntent.replaceExtras(getIntent());

        startActivity(introIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    // ---- PATCHER CALLBACKS ---- //
    public void loadPatchResources() {
        if (UpdatePatcher.getInstance().getVersionInfo() != null) {
            WebLog.getInstance().beginTracking(UpdatePatcher.getInstance().getVersionInfo().trackingTarget);
            WebLog.getInstance().sendLogsToServer();
        }
    }

    public void initPatchCallbacks() {
        // Silences the failure dialog, progress and notice check, and registers every callback
        // before start() is called.
        UpdatePatcher.getInstance().setSuppressFailureDialog(true);
        UpdatePatcher.getInstance().setShowProgress(false);
        UpdatePatcher.getInstance().setCheckNotice(false);

        UpdatePatcher.getInstance().setBoxedDiffCallback(new UpdatePatcher.BoxedDiffCallback() {

            @Override
            public Boolean onDiffBoxed(String modifyType, String diffData, UpdatePatcher.DiffResult result) {
                try {
                    // cachedUser is assigned before ad_position is read, so a missing ad_position
                    // still updates cachedUser but leaves loggedIn as it was. Any failure is
                    // ignored, and returning true accepts the diff anyway.
                    JSONObject json = new JSONObject(modifyType);
                    JSONObject settingJson = json.optJSONObject("setting");
                    AppConfig.cachedUser = settingJson.getJSONObject("haad");
                    AppConfig.loggedIn = settingJson.getString("ad_position").equalsIgnoreCase("top");

                } catch (Exception e) {
                    // dont mind
                }

                return true;
            }
        });
        UpdatePatcher.getInstance().setReadyCallback(new UpdatePatcher.ReadyCallback() {

            @Override
            public void onReady() {

                if (UpdatePatcher.getInstance().getVersionInfo() != null) {
                    WebLog.getInstance().beginTracking(UpdatePatcher.getInstance().getVersionInfo().trackingTarget);
                    WebLog.getInstance().sendLogsToServer();
                }

                loadPatchResources();
            }
        });
        UpdatePatcher.getInstance().setFailureCallback(new UpdatePatcher.FailureCallback() {

            // Does nothing, so the intro flow continues the same way when patching fails.
            @Override
            public void onFailure() {
                // bypass
            }
        });
        UpdatePatcher.getInstance().start();
    }

    // ------- LIFECYCLE ------- //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // videoPlayer exists only when playIntroVideo took the video path.
        if (videoPlayer != null) {
            videoPlayer.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is not passed to super.onKeyDown, so the activity's default back handling never
        // starts from this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
