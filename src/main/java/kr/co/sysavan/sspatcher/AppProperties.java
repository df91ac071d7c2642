package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 앱의 프로퍼티를 관리해준다.
 * 프로퍼티 값은 문자열로 다루는 것을 기본으로 한다.
 * sspatcher에서 관리하기위해 프로퍼티를 등록하는 예는 아래와 같다.
 * <code>
 * AppProperties.setAppProperty(this, AppProperties.PURCHASED_ITEM_IDS_KEY, "item1|item2|item3");
 * </code>
 */
public class AppProperties {
    private static final String LOG_TAG = "sspatcher_ssappprop";

    public static final String PAID_USER_KEY = "paid_user";
    public static final String PAID_VALUE = "paid";
    public static final String FREE_VALUE = "free";
    public static final String PURCHASED_ITEM_IDS_KEY = "purchased_item_ids";

    /**
     * 앱 프로퍼티를 저장하는 shared preferences 이름.
     */
    private static final String PREFS_NAME = "sspatcher_app_property";

    /**
     * 프로퍼티 값이 바뀌면 통지받는 리스너입니다.
     * {@link #registerListener(PropertyListener)} 로 등록할 수 있습니다.
     */
    public interface PropertyListener {

        public abstract void onPropertyChanged(final Context context, final String name, final String newValue, final String oldValue);

    }//interface

    private static final HashSet<PropertyListener> listeners = new HashSet<PropertyListener>();


    /**
     * 현재 입력된 앱의 프로퍼티를 shared preferences 에서 읽어서 리턴합니다.
     * 주의: 이 메서드는 동기(synchronized) 메서드 입니다.
     *
     * @param context      app's {@link Context}
     * @param propertyName 프로퍼티(설정) 이름입니다.
     * @return 설정값을 String 으로 리턴합니다. 앱의 설정이 없으면 null 을 리턴합니다.
     */
    public static synchronized String getAppProperty(final Context context, final String propertyName) {
        // Names are lowercased with a fixed locale so that "Paid_User" and "paid_user" refer to
        // the same key regardless of the device locale.
        final String lowerName = propertyName.toLowerCase(Locale.US);
        final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return pref.getString(lowerName, null);
    }

    /**
     * 저장된 프로퍼티를 읽어 모두 리스너에 이벤트 전송하고 저장소를 초기화 합니다.
     *
     * @param context app's {@link Context}
     */
    public static synchronized void replayProperties(final Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Every stored entry is replayed as a change from null, then the store is emptied, so
        // stored properties are lost after a replay.
        final Map<String, ?> all = pref.getAll();
        final Set<String> keySet = all.keySet();
        for (final String propertyName : keySet) {
            try {
                // Non-string values fail the cast and are skipped.
                final String newValue = (String) all.get(propertyName);
                if(newValue != null) {  //일단은 문자열만 처리함.
                    // The argument order passes newValue as the stored value and null as the old
                    // value, in that order.
                    notifyListeners(context, propertyName, newValue, null);
                }
            } catch (Exception e) {
                // 문자열이 아닌 값은 무시함
            }
        }

        Editor editor = pref.edit();
        // commit() writes synchronously, on whatever thread called this.
        editor.clear();
        editor.commit();
    }

    /**
     * 앱의 프로퍼티 설정을 shared preferences 에 저장합니다.
     * 주의: 이 메서드는 동기(synchronized) 메서드 입니다.
     *
     * @param context      app's {@link Context}
     * @param propertyName 프로퍼티 이름입니다.
     * @param newValue     저장할 값입니다.
     */
    public static synchronized void setAppProperty(final Context context, final String propertyName, final String newValue) {
        final String lowerName = propertyName.toLowerCase(Locale.US);

        final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final String oldValue = pref.getString(lowerName, null);

        final Editor editor = pref.edit();
        // commit() writes synchronously before listeners are notified, so they can read the new
        // value back.
        editor.putString(lowerName, newValue);
        editor.commit();

        notifyListeners(context, lowerName, newValue, oldValue);

        LogUtil2.logDebug(LOG_TAG, String.format("setAppProperty: %s=", lowerName) + newValue);
    }

    /**
     *  value와 oldValue A pointer가 같은것이거나 둘의 내용이 같으면 이벤트 전송 하지 않습니다.
     */
    private static synchronized void notifyListeners(final Context context, final String propertyName, final String newValue, final String oldValue) {
        for (PropertyListener listener : new HashSet<PropertyListener>(listeners)) {
            // Compares both references and contents: null to null, or equal strings, send no
            // event.
            if (newValue != oldValue && !(newValue != null && newValue.equals(oldValue))) {
                // Listeners run while the class lock is held; a listener that takes another lock
                // that a different thread holds while calling into this class can deadlock.
                listener.onPropertyChanged(context, propertyName, newValue, oldValue);
            }
        }
    }

    public synchronized static void registerListener(final PropertyListener listener) {
        listeners.add(listener);
    }

    public synchronized static void unregisterListener(final PropertyListener listener) {
        listeners.remove(listener);
    }

    public static boolean isPaidUser(Context context) {
        String paid = AppProperties.getAppProperty(context, PAID_USER_KEY);
        // A missing or empty value counts as free.
        if (TextUtils.isEmpty(paid)) {
            paid = FREE_VALUE;
        }

        // Compares case-insensitively, so "PAID" also counts as paid.
        return (PAID_VALUE.equalsIgnoreCase(paid));
    }//isPaidUser()

}
