package kr.co.sysavan.sspatcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.WeakHashMap;

/**
 * Activity 생명주기를 관찰하기 위한 클래스
 */
public class ActivityTracker {
    @TargetApi(14)
    private static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        WeakHashMap<Activity, Void> activities = new WeakHashMap<Activity, Void>();
        Class<? extends Activity> currentActivityClass = null;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resumed is also recorded so an activity seen only through a resume still counts as
            // alive.
            activities.put(activity, null);
            currentActivityClass = activity.getClass();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activities.put(activity, null);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Removed when stopped rather than destroyed, so "has activities" means at least one
            // started activity.
            activities.remove(activity);
        }

    }

    private static LifecycleCallbacks callbacks = null;

    /**
     * activity life cycle 을 모니터링하기 위해 Application 의 lifecycle callbacks 를 등록합니다.
     *
     * @param application the app application
     */
    public static void register(final Application application) {
        // Registers only once; later calls, calls with null, or calls below API 14 do nothing.
        if (Build.VERSION.SDK_INT >= 14 && application != null && callbacks == null) {
            AppContext.setApplication(application);
            callbacks = new LifecycleCallbacks();
            application.registerActivityLifecycleCallbacks(callbacks);
        }
    }

    /**
     * 적어도 한 개의 activity 가 살아있는지 여부를 알려줍니다.
     * {@link #register(Application)} 메서드가 먼저 호출되어 있어야 하며 Android 2.x 등
     * Application.ActivityLifecycleCallbacks 를 지원 하지 않는 환경 또는 관찰 시작전에는 activity가
     * 생존해 있더라도 false를 리턴합니다.
     *
     * @return 살아있는 activity가 있으면 true 아니면 false를 리턴합니다.
     */
    public static boolean hasActivities() {
        // False before register() has run, even if activities exist.
        return callbacks != null
                && !callbacks.activities.isEmpty();
    }

    /**
     * Returns last resumed latest activity's class.
     * <p>
     * In Android 2.x or lower, null will be always returned.
     * <p>
     * You must call {@link #register(Application)} previously. Otherwise,
     * null will be always returned.
     */
    public static Class<? extends Activity> getCurrentActivityClass() {
        return callbacks != null
                ? callbacks.currentActivityClass
                : null;
    }
}
