/*
 * Keeps one client per normalized realm that registers or logs a player in against a remote player
 * service, caches the returned public and private keys, and reads and writes per-player meta
 * values. init must run first: it captures the application context that every SharedPreferences
 * access dereferences, and it initializes ServiceApi. Credentials live in two places, the instance
 * fields and a per-realm preferences file. The register methods copy them from the file back into
 * the fields and skip the network when matching credentials are already stored. Each remote call
 * goes through ServiceApi.createRequest, runs on the instance's executor and reports its outcome
 * through a callback instead of throwing.
 */
package kr.co.sysavan.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import com.squareup.okhttp.FormEncodingBuilder;

import kr.co.sysavan.sspatcher.AppUtil;
import kr.co.sysavan.sspatcher.LogUtil2;
import kr.co.sysavan.sspatcher.StoragePaths;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerClient {
    /**
     * Version recorded under "player" by init. It is only ever raised: a saved 0 becomes 1, while
     * a saved 2 is left alone.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Default base URL for every new instance; setBaseUrl replaces it per instance, for example
     * with TEST_SERVICE_URL.
     */
    public static final String SERVICE_URL = "https://player.service.example";

    public static final String TEST_SERVICE_URL = "https://player.service.test.example";

    private static final String LOG_TAG = "sssapi_player";

    /**
     * Returns the normalized realm fixed at construction. It is both the key in the instances map
     * and the suffix of the preferences file name.
     */
    public synchronized String getRealm() {
        return realm;
    }

    /**
     * Reads one value from this realm's preferences and returns defaultValue when no preferences
     * object is available. It calls getPreferences, which dereferences appContext, so init must
     * have run first.
     */
    private String getStoredString (String key, String defaultValue) {
        SharedPreferences prefs = getPreferences();
        return prefs != null ? prefs.getString(key, defaultValue) : defaultValue;
    }

    /**
     * Uses a fixed Locale.US so the same realm typed differently maps to one instance, for example
     * " Main " becomes "main". Null stays null.
     */
    private static String normalizeRealm(String realm) {
        return realm == null ? null : realm.trim().toLowerCase(Locale.US);
    }

    /**
     * Comes from getInstance, so it is already normalized and never empty, which means the realm
     * checks in getPreferences and the register methods do not trip.
     */
    private final String realm;
    /**
     * In-memory copies of the credentials. The getters fall back to stored values when these are
     * null, but the request builders read these fields directly, so they hold values only after a
     * register, login or cached-register path has run in this process.
     */
    private String publicKey = null;
    private String privateKey = null;
    /**
     * playerName and email are filled from server replies; email has no stored copy and lives only
     * in memory.
     */
    private String playerName = null;
    private String email = null;

    /**
     * Read each time a request URL is built, so a change affects only requests started afterwards.
     */
    private String baseUrl = null;

    /**
     * Registry keyed by normalized realm. getInstance's class lock makes the check-then-put
     * atomic, and entries are never removed, so an instance lives as long as the process.
     */
    private static ConcurrentHashMap<String, PlayerClient> instances = new ConcurrentHashMap<String, PlayerClient>();
    /**
     * Returns null for a null, empty or all-whitespace realm. Otherwise it returns the existing
     * instance for that normalized name or creates one, so getInstance(" A") and getInstance("a")
     * yield the same object.
     */
    public static synchronized PlayerClient getInstance(String realm) {
        realm = normalizeRealm(realm);
        if (TextUtils.isEmpty(realm)) return null;
        PlayerClient ins = instances.get(realm);
        if (ins == null) {
            ins = new PlayerClient(realm);
            instances.put(realm, ins);
        }
        return ins;
    }

    /**
     * The body runs once per process: later calls see appContext already set and do nothing, even
     * when given a different context. It must precede any call that touches preferences, because
     * getPreferences dereferences appContext without a check.
     */
    public synchronized static void init(Context context) {
        if (appContext == null) {
            // prevent leaking
            appContext = context.getApplicationContext();
            ServiceApi.init(appContext);

            // Only a lower saved version is overwritten, so the stored number moves forward and
            // never back.
            int savedVersion = ServiceApi.getSavedVersion("player");
            if (savedVersion < SCHEMA_VERSION) {
                ServiceApi.saveVersion("player", SCHEMA_VERSION);
            }
        }
    }

    /**
     * Executor that runs every request of this instance. It is package-private, so other classes
     * in the package can read it or replace it through setExecutor.
     */
    ThreadPoolExecutor executor;

    synchronized void setExecutor(ThreadPoolExecutor executor) {
        this.executor = executor;
    }

    /**
     * Private, so instances come only from getInstance. The executor depends on
     * ServiceApi.initialized at construction time: when it is set, a StoragePaths named
     * "sssapi_player_" plus the realm is used; otherwise the shared ServiceApi.executor is used.
     * Instances created before and after that flag changes therefore run on different executors.
     */
    private PlayerClient(String realm) {
        this.realm = realm;
        baseUrl = SERVICE_URL;
        if (ServiceApi.initialized) {
            setExecutor(new StoragePaths("sssapi_player_" + this.realm));
        }
        else {
            setExecutor(ServiceApi.executor);
        }
    }

    /**
     * Writes one value. It silently does nothing before init, or when the preferences or an editor
     * are unavailable. On Android a null value passed to putString removes the entry.
     */
    private void setStoredString (String key, String value) {
        if (appContext == null) return;
        SharedPreferences prefs = getPreferences();
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, value);
            // commit writes synchronously, so the calling thread blocks until the file is written.
            editor.commit();
        }
    }

    /**
     * Returns early when the key is absent, so clearing an unset key costs no commit.
     */
    private void removeStoredString (String key) {
        if (appContext == null) return;
        SharedPreferences prefs = getPreferences();
        if (prefs == null || !prefs.contains(key)) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Application context captured by init. All instances share it, and the preference helpers and
     * every ServiceApi.createRequest call read it.
     */
    private static Context appContext = null;

    /**
     * Each realm gets its own private preferences file, "SSApiPlayerPref_" plus the realm, so the
     * credentials of realms "main" and "beta" never mix.
     */
    private SharedPreferences getPreferences () {
        if (TextUtils.isEmpty(realm)) {
            throw new IllegalStateException("Developer bug");
        }
        String name = "SSApiPlayerPref_" + realm;
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Removes the stored keys, realm, name and the two social user ids, then nulls the fields, so
     * the next matching register call finds nothing cached and goes to the server. SSAPI_DEVICE_ID
     * is kept, so a later registerDevice sends the same device id again.
     */
    public synchronized void clearCredentials () {
        removeStoredString("SSAPI_PUBLIC_KEY");
        removeStoredString("SSAPI_PRIVATE_KEY");
        removeStoredString("SSAPI_REALM");
        removeStoredString("SSAPI_PLAYER_INFO_NAME");
        removeStoredString("SSAPI_KAKAO_USERID");
        removeStoredString("SSAPI_FACEBOOK_USERID");
        publicKey = null;
        privateKey = null;
        playerName = null;
        email = null;
    }

    /**
     * Like the two getters below, this prefers the in-memory value and otherwise reads the stored
     * one, so the key is available after a restart even before any register call.
     */
    public synchronized String getPublicKey() {
        return publicKey != null ? publicKey : getStoredString("SSAPI_PUBLIC_KEY", null);
    }

    public synchronized String getPrivateKey() {
        return privateKey != null ? privateKey : getStoredString("SSAPI_PRIVATE_KEY", null);
    }

    public synchronized String getPlayerName() {
        return playerName != null ? playerName : getStoredString("SSAPI_PLAYER_INFO_NAME", null);
    }

    /**
     * Neither synchronized nor persisted; it applies to this instance only and lasts for the life
     * of the process.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * clearMeta calls onFailure for both outcomes; its first argument is true on success.
     */
    public interface ErrorCallback {
        void onFailure(boolean success, String tag);
    }

    public interface PlayerInfoCallback {
        void onPlayerInfo(boolean success, JsonValue result);
    }

    /**
     * Fetches the profile with a GET (null body) keyed by the in-memory publicKey. On a parsable
     * reply it copies name and email into the fields without storing them, so after a restart
     * getPlayerName returns the stored name instead.
     */
    public void fetchPlayerInfo(final PlayerInfoCallback fetchInfoCallback) {
        String url = String.format("%s/get_info?public_key=%s", baseUrl, publicKey);
        ServiceApi.createRequest(appContext, url, null, new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(boolean success, String json) {
                if (success && json != null) {
                    try {
                        // Any exception while parsing the body or reading the object is logged and
                        // falls through to the false result at the end.
                        JsonValue result = JsonValue.fromString(json);
                        JSONObject res = result.getObject();
                        // optString returns "" for a missing field, so a reply without "name"
                        // overwrites an earlier name with an empty string.
                        playerName = res.optString("name");
                        email = res.optString("email");
                        // The return keeps the false call below from also firing after a success.
                        fetchInfoCallback.onPlayerInfo(true, result);
                        return;
                    } catch (Exception e) {
                        LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
                    }
                }
                fetchInfoCallback.onPlayerInfo(false, null);
            }
        }).executeOnExecutor(executor, new Long[0]);
    }

    public interface RegisterCallback {
        /**
         * isNew carries the server's "new" flag. It is false on the cached path and on every
         * failure.
         */
        void onRegistered(boolean success, boolean isNew);
    }

    public interface SimpleCallback {
        void onResult(boolean success);
    }

    /**
     * If both keys are already stored, this copies them and the name into the fields and reports
     * success with isNew false, without sending any request. Otherwise it makes sure a device id
     * exists, then posts the realm and device id to the register endpoint.
     */
    public void registerDevice(final RegisterCallback registerCallback) {
        String storedPublicKey = getStoredString("SSAPI_PUBLIC_KEY", null);
        String storedPrivateKey = getStoredString("SSAPI_PRIVATE_KEY", null);
        if(storedPublicKey != null && storedPrivateKey != null) {
            publicKey = storedPublicKey;
            privateKey = storedPrivateKey;
            playerName = getStoredString("SSAPI_PLAYER_INFO_NAME", null);
            LogUtil2.logDebug(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            registerCallback.onRegistered(true, false);
            return;
        }

        // The device id is generated once and persisted, so later calls, including loginWithEmail
        // and unregisterDevice, send the same value.
        String deviceId = getStoredString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = AppUtil.getDeviceId(appContext);
            setStoredString("SSAPI_DEVICE_ID", deviceId);
        }
        String url = String.format("%s/register/", baseUrl);

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("realm", realm);
        params.add("device_id", deviceId);

        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {

            @Override
            public void onResponse(boolean success, String string_result) {
                // json doubles as the success marker. It stays null when the body fails to parse
                // and is reset to null when a key is missing; only a non-null json leads to
                // saving.
                JSONObject json = null;
                boolean isNew = false;
                if (success && string_result != null) {
                    try {
                        json = new JSONObject(string_result);
                        // An empty or absent value in either key field counts as a failed
                        // registration. Throwing JSONException reuses the catch path, and json has
                        // already been nulled, so nothing is saved. For a reply {"public_key":"p"}
                        // with no private_key, the callback gets (false, false).
                        if (TextUtils.isEmpty(json.optString("public_key")) || TextUtils.isEmpty(json.optString("private_key"))) {
                            json = null;
                            throw new JSONException("no credentials");
                        }
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        // A missing "name" sets playerName to the empty string, which is then
                        // stored as well.
                        playerName = json.optString("name");

                        String responseRealm = json.optString("realm");
                        // A realm mismatch is only logged; the credentials are still accepted and
                        // saved under this instance's realm.
                        if (!realm.equals(responseRealm)) {
                            Log.e(LOG_TAG, "Realm is different [" + realm + "] != [" + responseRealm + "]");
                        }

                        // optBoolean yields false when "new" is absent.
                        isNew = json.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Past this check, the remaining calls in the try block cannot throw, so a
                    // non-null json means both keys were present and the fields are already set.
                    if (json != null) {
                        // save it
                        setStoredString("SSAPI_PUBLIC_KEY", publicKey);
                        setStoredString("SSAPI_PRIVATE_KEY", privateKey);
                        setStoredString("SSAPI_REALM", realm);
                        setStoredString("SSAPI_PLAYER_INFO_NAME", playerName);
                        registerCallback.onRegistered(true, isNew);
                        return;
                    }
                }
                // Reached on a transport failure, a null body or a rejected reply.
                registerCallback.onRegistered(false, false);
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    /**
     * Same flow as registerDevice, with two differences. The cached path also requires the stored
     * user id to equal user_id, so switching accounts forces a new request. On success, user_id is
     * stored as well. The synchronized lock covers only the setup, not the later callback.
     */
    public synchronized void registerFacebook(String user_id, String access_token, String client_id,
                                              final RegisterCallback registerCallback) {
        if (TextUtils.isEmpty(realm)) {
            throw new IllegalStateException("Realm is empty");
        }

        String storedPublicKey = getStoredString("SSAPI_PUBLIC_KEY", null);
        String storedPrivateKey = getStoredString("SSAPI_PRIVATE_KEY", null);
        String storedFacebookUserId = getStoredString("SSAPI_FACEBOOK_USERID", null);
        if (storedPublicKey != null && storedPrivateKey != null && storedFacebookUserId != null && storedFacebookUserId.equals(user_id)) {
            publicKey = storedPublicKey;
            privateKey = storedPrivateKey;
            playerName = getStoredString("SSAPI_PLAYER_INFO_NAME", null);
            LogUtil2.logDebug(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            registerCallback.onRegistered(true, false);
            return;
        }

        String deviceId = getStoredString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = AppUtil.getDeviceId(appContext);
            setStoredString("SSAPI_DEVICE_ID", deviceId);
        }

        LogUtil2.logDebug(LOG_TAG, String.format("device id = %s", deviceId));

        String url = String.format("%s/connect/facebook/register/", baseUrl);

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("realm", realm);
        params.add("user_id", user_id);
        params.add("access_token", access_token);
        params.add("client_id", client_id);

        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {

            @Override
            public void onResponse(boolean success, String string_result) {
                JSONObject json = null;
                boolean isNew = false;
                if (success && string_result != null) {
                    try {
                        json = new JSONObject(string_result);
                        if (TextUtils.isEmpty(json.optString("public_key")) || TextUtils.isEmpty(json.optString("private_key"))) {
                            json = null;
                            throw new JSONException("no credentials");
                        }
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        playerName = json.optString("name");

                        String responseRealm = json.optString("realm");
                        if (!realm.equals(responseRealm)) {
                            Log.e(LOG_TAG, "Realm is different [" + realm + "] != [" + responseRealm + "]");
                        }

                        isNew = json.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (json != null) {
                        // save it
                        setStoredString("SSAPI_PUBLIC_KEY", publicKey);
                        setStoredString("SSAPI_PRIVATE_KEY", privateKey);
                        setStoredString("SSAPI_REALM", realm);
                        setStoredString("SSAPI_PLAYER_INFO_NAME", playerName);
                        // Storing user_id lets the next call with the same id take the cached path
                        // at the top of this method.
                        setStoredString("SSAPI_FACEBOOK_USERID", user_id);
                        registerCallback.onRegistered(true, isNew);
                        return;
                    }
                }
                registerCallback.onRegistered(false, false);
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    /**
     * Follows the registerFacebook pattern but sends the app id, user uid and session string. The
     * cached path also needs the static xiaomiSessionId to be non-empty. That field is assigned
     * only in this method's success handler and is never loaded from preferences, so in a new
     * process the first call goes to the server even when the keys and uid are stored.
     */
    public synchronized void registerXiaomi(String app_id, String user_uid, String session_string,
                                              final RegisterCallback registerCallback) {
        if (TextUtils.isEmpty(realm)) {
            throw new IllegalStateException("Realm is empty");
        }

        String storedPublicKey = getStoredString("SSAPI_PUBLIC_KEY", null);
        String storedPrivateKey = getStoredString("SSAPI_PRIVATE_KEY", null);
        String storedXiaomiUserUid = getStoredString("SSAPI_XIAOMI_USERUID", null);
        if (storedPublicKey != null && storedPrivateKey != null && !TextUtils.isEmpty(PlayerClient.xiaomiSessionId)
                && storedXiaomiUserUid != null && storedXiaomiUserUid.equals(user_uid)) {
            publicKey = storedPublicKey;
            privateKey = storedPrivateKey;
            playerName = getStoredString("SSAPI_PLAYER_INFO_NAME", null);
            LogUtil2.logDebug(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            registerCallback.onRegistered(true, false);
            return;
        }

        String deviceId = getStoredString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = AppUtil.getDeviceId(appContext);
            setStoredString("SSAPI_DEVICE_ID", deviceId);
        }

        LogUtil2.logDebug(LOG_TAG, String.format("device id = %s", deviceId));

        String url = String.format("%s/connect/xiaomi/register/", baseUrl);

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("realm", realm);
        params.add("user_uid", user_uid);
        params.add("session_string", session_string);
        params.add("app_id", app_id);

        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {

            @Override
            public void onResponse(boolean success, String string_result) {
                JSONObject json = null;
                boolean isNew = false;
                if (success && string_result != null) {
                    try {
                        json = new JSONObject(string_result);
                        if (TextUtils.isEmpty(json.optString("public_key")) || TextUtils.isEmpty(json.optString("private_key"))) {
                            json = null;
                            throw new JSONException("no credentials");
                        }
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        playerName = json.optString("name");

                        String responseRealm = json.optString("realm");
                        if (!realm.equals(responseRealm)) {
                            Log.e(LOG_TAG, "Realm is different [" + realm + "] != [" + responseRealm + "]");
                        }

                        isNew = json.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (json != null) {
                        // save it
                        setStoredString("SSAPI_PUBLIC_KEY", publicKey);
                        setStoredString("SSAPI_PRIVATE_KEY", privateKey);
                        setStoredString("SSAPI_REALM", realm);
                        setStoredString("SSAPI_PLAYER_INFO_NAME", playerName);
                        setStoredString("SSAPI_XIAOMI_USERUID", user_uid);
                        setStoredString("SSAPI_XIAOMI_APPID", app_id);
                        // The session is kept both in preferences and in the static field; only
                        // the static copy is consulted by the cached-path check.
                        setStoredString("SSAPI_XIAOMI_SESSIONID", session_string);
                        PlayerClient.xiaomiSessionId = session_string;
                        registerCallback.onRegistered(true, isNew);
                        return;
                    }
                }
                registerCallback.onRegistered(false, false);
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    public interface SetValueCallback {
        void onSetValueResult(boolean success);
    }

    /**
     * Posts a JSON value under key, together with the in-memory privateKey. Any exception while
     * building the form is reported synchronously on the caller's thread, before any request
     * exists.
     */
    public void setMetaValue(String key, JsonValue jsonValue, final SetValueCallback setValueCallback) {
        String url = String.format("%s/set_meta/", baseUrl);

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        try {
            params.add("value", jsonValue.getJson());
            params.add("private_key", privateKey);
            params.add("key", key);

        } catch (Exception e) {
            setValueCallback.onSetValueResult(false);
            return;
        }
        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(boolean success, String string_result) {
                try {
                    if (success && string_result != null) {
                        JSONObject json = new JSONObject(string_result);
                        // The explicit false default means a reply without "success", like any
                        // parse error, reports false.
                        boolean boolResult = json.optBoolean("success", false);
                        if (boolResult) {
                            setValueCallback.onSetValueResult(true);
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                setValueCallback.onSetValueResult(false);
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    public interface BooleanCallback {
        void onComplete(boolean result);
    }

    public interface MessageCallback {
        void onMessage(boolean success, String messsage);
    }

    public interface UnregisterCallback {
        void onUnregistered(boolean success);
    }

    public interface SetMetaCallback {
        void onSetMetaResult(boolean success, JsonValue jsonValue, String tag);
    }

    public interface MetaCallback {
        void onMetaResult(boolean success, JsonValue jsonValue, String tag);
    }

    public interface MetaValueCallback {
        void onMetaValue(boolean success, JsonValue jsonValue);
    }

    /**
     * Posts the realm, email, password and the persisted device id. Only a reply with "success":
     * true is accepted. The returned keys and name then go into the fields and are stored, with
     * the same realm-mismatch logging as the register flow.
     */
    public void loginWithEmail(String email, String password, final BooleanCallback loginCallback) {
        String url = String.format("%s/login/", baseUrl);

        String deviceId = getStoredString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = AppUtil.getDeviceId(appContext);
            setStoredString("SSAPI_DEVICE_ID", deviceId);
        }

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("realm", realm);
        params.add("email", email);
        params.add("password", password);
        params.add("device_id", deviceId);

        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {

            @Override
            public void onResponse(boolean success, String string_result) {
                try {
                    if (success && string_result != null) {
                        JSONObject json = new JSONObject(string_result);
                        boolean boolResult = json.optBoolean("success");
                        if (boolResult) {
                            // PlayerClient.this is spelled out because these writes sit inside the
                            // anonymous callback; the plain names refer to the same fields.
                            PlayerClient.this.publicKey = json.optString("public_key");
                            PlayerClient.this.privateKey = json.optString("private_key");

                            String responseRealm = json.optString("realm");
                            if (!realm.equals(responseRealm)) {
                                Log.e(LOG_TAG, "Realm is different [" + realm + "] != [" + responseRealm + "]");
                            }

                            PlayerClient.this.playerName = json.optString("name");

                            // save it
                            setStoredString("SSAPI_PUBLIC_KEY", PlayerClient.this.publicKey);
                            setStoredString("SSAPI_PRIVATE_KEY", PlayerClient.this.privateKey);
                            setStoredString("SSAPI_REALM", PlayerClient.this.realm);
                            setStoredString("SSAPI_PLAYER_INFO_NAME", PlayerClient.this.playerName);
                            loginCallback.onComplete(true);
                            return;
                        } else {
                            // optString yields "" when the reply carries no message, so an empty
                            // line may be logged.
                            String errorMsg = json.optString("message");
                            LogUtil2.logError("SSAPI", errorMsg);
                        }
                    }
                } catch (Exception e) {

                }
                // Reached on a transport failure, a null body, success false, or any exception
                // while parsing.
                loginCallback.onComplete(false);
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    /**
     * Sends only the non-null fields, so passing null leaves that attribute out of the request. On
     * success, the name and email fields are updated in memory only; the stored name is unchanged,
     * so getPlayerName falls back to the old stored value after a restart.
     */
    public void setPlayerInfo(final String player_name, final String player_email, String password, String old_password, final MessageCallback setInfoCallback) {
        String url = String.format("%s/set_info/", baseUrl);

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        // privateKey comes from the in-memory field, which is set by the register and login
        // methods.
        params.add("private_key", privateKey);
        if (player_name != null) params.add("name", player_name);
        if (player_email != null) params.add("email", player_email);
        if (password != null) params.add("password", password);
        if (old_password != null) params.add("old_password", old_password);


        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(boolean success, String string_result) {
                if (success && string_result != null) {
                    try {
                        JSONObject json = new JSONObject(string_result);
                        boolean boolResult = json.optBoolean("success", false);
                        if (boolResult) {
                            if (player_name != null) PlayerClient.this.playerName = player_name;
                            if (player_email != null) PlayerClient.this.email = player_email;
                            setInfoCallback.onMessage(true, null);
                            return;
                        } else {
                            // The server's message is forwarded when it is present and not JSON
                            // null; every other failure reports the literal "error".
                            if (!json.isNull("message")) {
                                setInfoCallback.onMessage(false, json.getString("message") );
                                return;
                            }
                        }
                    } catch (Exception e) {

                    }
                }
                setInfoCallback.onMessage(false, String.format("error") );
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    /**
     * Posts the in-memory privateKey and the device id. Success is judged only by the transport
     * flag, and the body is ignored. On success the stored keys, realm and name are removed,
     * because null values delete entries, and both key fields are nulled, so the next
     * registerDevice contacts the server.
     */
    public void unregisterDevice(final UnregisterCallback unregisterCallback) {
        String url = String.format("%s/unregister/", baseUrl);

        String deviceId = getStoredString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = AppUtil.getDeviceId(appContext);
            setStoredString("SSAPI_DEVICE_ID", deviceId);
        }

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("private_key", privateKey);
        params.add("device_id", deviceId);

        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {

            @Override
            public void onResponse(boolean success, String string_result) {
                if (success) {
                    setStoredString("SSAPI_PUBLIC_KEY", null);
                    setStoredString("SSAPI_PRIVATE_KEY", null);
                    setStoredString("SSAPI_REALM", null);
                    setStoredString("SSAPI_PLAYER_INFO_NAME", null);
                    publicKey = null;
                    privateKey = null;
                    unregisterCallback.onUnregistered(true);
                } else {
                    unregisterCallback.onUnregistered(false);
                }

            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    /**
     * Posts the key and an optional tag. The reply body is not parsed: any successful non-null
     * response counts as success, and the caller's own tag is echoed back in both cases.
     */
    public void clearMeta(String key, final String tag, final ErrorCallback clearMetaCallback) {
        String url = String.format("%s/clear_meta/", baseUrl);

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("private_key", privateKey);
        params.add("key", key);
        // A tag of only spaces counts as absent and is not sent, but the untrimmed tag is still
        // echoed to the callback.
        if (tag != null && tag.trim().length() > 0) {
            params.add("_tag", tag);
        }

        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(boolean success, String json) {
                if (success && json != null) {
                    clearMetaCallback.onFailure(true, tag);
                } else {
                    clearMetaCallback.onFailure(false, tag);
                }
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    /**
     * Sets key to a value and asks the server to return the value stored under getKey, which
     * defaults to key when getKey is blank; a non-blank operator is forwarded. On success the
     * callback gets the returned value and the server's _tag, or "" when _tag is absent. On
     * failure it gets null and the caller's tag.
     */
    public void setMeta(String key, JsonValue jsonValue, String tag, String getKey, String operator, final SetMetaCallback setMetaCallback) {
        // key whose value is requested back; falls back to the key being set
        final String keyParam = getKey != null && getKey.trim().length() > 0 ? getKey : key;

        String url = String.format("%s/set_meta/", baseUrl);

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        try {
            params.add("value", jsonValue.getJson());
            params.add("private_key", privateKey);
            params.add("key", key);
            if (tag != null && tag.trim().length() > 0) {
                params.add("_tag", tag);
            }

            // Recomputes the same default as keyParam for the form field. keyParam is still needed
            // because getKey is reassigned here and so cannot be captured by the anonymous
            // callback.
            if (getKey == null || getKey.trim().length() <= 0) {
                getKey = key;
            }

            if (operator != null && operator.trim().length() > 0) {
                params.add("operator", operator);
            }
            
            params.add("getkey", getKey);
        } catch (Exception e) {
            setMetaCallback.onSetMetaResult(false, null, tag);
            return;
        }
        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(boolean success, String json) {
                if (success && json != null) {
                    try {
                        JSONObject result = new JSONObject(json);
                        boolean boolResult = result.optBoolean("success", false);
                        if (boolResult) {
                            String responseTag = result.optString("_tag", "");
                            // get throws when the reply lacks the requested key; that lands in the
                            // catch and reports failure. String values are rewrapped as quoted
                            // JSON and other values go through their text: with getkey "score",
                            // the reply {"success":true,"score":5} yields
                            // JsonValue.fromString("5"), and {"score":"gold"} yields
                            // fromQuotedString("gold").
                            Object value = result.get(keyParam);
                            setMetaCallback.onSetMetaResult(true, value instanceof String ? JsonValue.fromQuotedString((String) value) : JsonValue.fromString(value.toString()), responseTag);
                            return;
                        }
                    } catch (Exception e) {
                        LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
                    }
                }

                setMetaCallback.onSetMetaResult(false, null, tag);
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

	/**
	 * Posts the key, user id and client id, plus a non-blank tag. The whole body is passed to
	 * JsonValue.fromString. The JSONObject parse only extracts _tag, and it rejects bodies that
	 * are not JSON objects, which then report false with the caller's tag.
	 */
	public void fetchFacebookMeta(String user_id, String client_id, String meta_key, final String tag, final MetaCallback metaCallback) {
		String url = String.format("%s/connect/facebook/meta/", baseUrl);

		// Build request
		FormEncodingBuilder params = new FormEncodingBuilder();
		params.add("key", meta_key);
		params.add("user_id", user_id);
		params.add("client_id", client_id);
		if (tag != null && tag.trim().length() > 0) {
			params.add("_tag", tag);
		}

		ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {
			@Override
			public void onResponse(boolean success, String json) {
				if (success && json != null) {
					try {
						JSONObject result = new JSONObject(json);
						String responseTag = result.optString("_tag", "");
						// Passing the raw body keeps every field, including _tag, inside the
						// returned JsonValue.
						metaCallback.onMetaResult(true, JsonValue.fromString(json), responseTag);
						return;
					} catch (Exception e) {
						LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
					}
				}

				metaCallback.onMetaResult(false, null, tag);
			}

		}).executeOnExecutor(executor, new Long[0]);
	}


    /**
     * Same contract as fetchFacebookMeta, against its own meta endpoint.
     */
    public void fetchKakaoMeta(String user_id, String client_id, String meta_key, final String tag, final MetaCallback metaCallback) {
        String url = String.format("%s/connect/kakao/meta/", baseUrl);

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("key", meta_key);
        params.add("user_id", user_id);
        params.add("client_id", client_id);
        if (tag != null && tag.trim().length() > 0) {
            params.add("_tag", tag);
        }

        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(boolean success, String json) {
                if (success && json != null) {
                    try {
                        JSONObject result = new JSONObject(json);
                        String responseTag = result.optString("_tag", "");
                        metaCallback.onMetaResult(true, JsonValue.fromString(json), responseTag);
                        return;
                    } catch (Exception e) {
                        LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
                    }
                }

                metaCallback.onMetaResult(false, null, tag);
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    /**
     * Reports a payment to the server. The price and ISO codes are sent as given, and currency_iso
     * goes under the form name "currency". Success requires "success": true; parse errors are
     * swallowed and report false.
     */
    public void connectKakaoPayment(String user_id, String client_id, String platform, String os, String price,
                                    String currency_iso, String country_iso, final SimpleCallback callback) {
        String url = String.format("%s/connect/kakao/payment/", baseUrl);

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("user_id", user_id);
        params.add("client_id", client_id);
        params.add("platform", platform);
        params.add("os", os);
        params.add("price", price);
        params.add("currency", currency_iso);
        params.add("country_iso", country_iso);

        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(boolean success, String json) {
                try {
                    if (success && json != null) {
                        JSONObject result = new JSONObject(json);
                        boolean boolResult = result.optBoolean("success", false);
                        if (boolResult) {
                            callback.onResult(true);
                            return;
                        }
                    }
                } catch (Exception e) {
                    /*
                      NOOP
                     */
                }
                callback.onResult(false);
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    /**
     * Follows the registerFacebook pattern, with an extra sdkver field. The value stored under
     * SSAPI_KAKAO_USERID must equal user_id for the cached path to apply.
     */
    public void registerKakao(String user_id, String access_token, String client_id, String sdkver,
                              final RegisterCallback registerCallback) {
        String storedPublicKey = getStoredString("SSAPI_PUBLIC_KEY", null);
        String storedPrivateKey = getStoredString("SSAPI_PRIVATE_KEY", null);
        String storedKakaoUserId = getStoredString("SSAPI_KAKAO_USERID", null);
        if (storedPublicKey != null &&
            storedPrivateKey != null &&
            storedKakaoUserId != null && storedKakaoUserId.equals(user_id)) {
            publicKey = storedPublicKey;
            privateKey = storedPrivateKey;
            playerName = getStoredString("SSAPI_PLAYER_INFO_NAME", null);
            LogUtil2.logDebug(LOG_TAG, "Already registered. Call listener with local data, user_id=" + playerName);
            registerCallback.onRegistered(true, false);
            return;
        }

        String deviceId = getStoredString("SSAPI_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = AppUtil.getDeviceId(appContext);
            setStoredString("SSAPI_DEVICE_ID", deviceId);
        }
        String url = String.format("%s/connect/kakao/register/", baseUrl);

        // Build request
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("realm", realm);
        params.add("user_id", user_id);
        params.add("access_token", access_token);
        params.add("client_id", client_id);
        params.add("sdkver", sdkver);

        ServiceApi.createRequest(appContext, url, params.build(), new HttpTask.ResponseCallback() {

            @Override
            public void onResponse(boolean success, String string_result) {
                JSONObject json = null;
                boolean isNew = false;
                if (success && string_result != null) {
                    try {
                        json = new JSONObject(string_result);
                        if (TextUtils.isEmpty(json.optString("public_key")) || TextUtils.isEmpty(json.optString("private_key"))) {
                            json = null;
                            throw new JSONException("no credentials");
                        }
                        publicKey = json.optString("public_key");
                        privateKey = json.optString("private_key");
                        playerName = json.optString("name");

                        String responseRealm = json.optString("realm");
                        if (!realm.equals(responseRealm)) {
                            Log.e(LOG_TAG, "Realm is different [" + realm + "] != [" + responseRealm + "]");
                        }

                        isNew = json.optBoolean("new");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (json != null) {
                        // save it
                        setStoredString("SSAPI_PUBLIC_KEY", publicKey);
                        setStoredString("SSAPI_PRIVATE_KEY", privateKey);
                        setStoredString("SSAPI_REALM", realm);
                        setStoredString("SSAPI_PLAYER_INFO_NAME", playerName);
                        // Stored so the next call with the same user id takes the cached path, and
                        // so clearCredentials can remove it.
                        setStoredString("SSAPI_KAKAO_USERID", user_id);
                        registerCallback.onRegistered(true, isNew);
                        return;
                    }
                }
                registerCallback.onRegistered(false, false);
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    /**
     * Sends a GET keyed by the in-memory publicKey and key, both formatted into the query string
     * unchanged. The whole body becomes the JsonValue; a body that JsonValue.fromString cannot
     * parse is logged and reported as false.
     */
    public void getMeta(String key, final MetaValueCallback metaValueCallback) {
        String url = String.format("%s/get_meta?public_key=%s&key=%s", baseUrl, publicKey, key);

        ServiceApi.createRequest(appContext, url, null, new HttpTask.ResponseCallback() {
            @Override
            public void onResponse(boolean success, String json) {
                if (success && json != null) {
                    try {
                        JsonValue result = JsonValue.fromString(json);
                        metaValueCallback.onMetaValue(true, result);
                        return;
                    } catch (Exception e) {
                        LogUtil2.logErrorWithThrowable(LOG_TAG, "", e);
                    }
                }

                metaValueCallback.onMetaValue(false, null);
            }

        }).executeOnExecutor(executor, new Long[0]);
    }

    /**
     * Process-wide and shared by all realms. See registerXiaomi for how it gates the cached path.
     */
    private static String xiaomiSessionId = null;
}
