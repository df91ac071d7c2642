/*
 * Client for a remote player service: it registers or logs in a player, keeps the returned public
 * and private keys both in fields and in a private SharedPreferences file, and attaches them to
 * event, metadata, player-info and counter requests. Every network method first checks
 * UpdatePatcher.isNetworkConnected and, when that is false, reports failure through its callback
 * before returning; otherwise it builds a URL (plus form fields for a POST), hands both to an
 * HttpTask and runs it on ExecutorHolder's executor. HttpTask performs the request with OkHttp and
 * passes the body text to a StringCallback, whose anonymous implementations parse the JSON and
 * turn it into the typed public callback. setApplication must come before anything that reads or
 * writes preferences or needs the device id. A register, login or setCredentials call must come
 * before the calls that send m_public_key or m_private_key, because String.format writes a null
 * field into a URL as the text "null".
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysaVanApi {
    /**
     * Filled on the first getInstance call and returned from then on; the constructor is public
     * too, so separate instances can exist, each with its own fields but all reading and writing
     * the same preferences file.
     */
    private static SysaVanApi ms_instance = null;
    private static Handler ms_handler = new Handler();
    private static String  LOG_TAG = "ssapi";
    /**
     * Name of the single private preferences file that every pref helper opens, so a value written
     * by setStringPref in one method is what getStringPref returns in another.
     */
    private static String  ms_prefs_name = "SSApiPreference";

    /**
     * Sent as a query parameter by the read-only GET calls: checkEvent, getPlayerMeta,
     * getPlayerInfo and listEvents.
     */
    private String m_public_key; //공개키. null이면 플레이어가 아닌거임.
    /**
     * Sent as the private_key form field by the state-changing calls: applyEvent, setPlayerMeta,
     * setPlayerMetaExt, clearPlayerMeta, setPlayerInfo and unregister; applyEventById puts it in
     * the query string instead.
     */
    private String m_private_key; //개인키. setInfo시 필요함. 프로퍼티 저장.
	/**
	 * Set by registration, login, setCredentials, getPlayerInfo and setPlayerInfo; only
	 * registration and login also write it to preferences.
	 */
	private String m_player_name; //이름
	private String m_email; //이메일
	/**
	 * Filled from a register or login response or from preferences; listEvents sends it as the
	 * realm query parameter.
	 */
	private String m_realm; //realm...
    /**
     * Source of SharedPreferences and of the device id; while it is null, pref reads return their
     * defaults and pref writes are dropped without notice.
     */
    private Application m_application;
    /**
     * Prefix for every endpoint. Each method builds its URL at call time, so a later setUseSecure
     * call does not change requests already handed to an HttpTask.
     */
    private String m_base_url;
	
	/**
	 * Minimal name/value pair that carries form fields to HttpTask, which sends a form POST
	 * whenever the list it is given is non-null.
	 */
	private interface NameValuePair{
	    public String getName();
	    public String getValue();
	}
	
	private static class NameValuePairImpl implements NameValuePair {
	    private String name = null;
	    private String value = null;

	    /**
	     * Rejects a null or empty name with IllegalArgumentException, but accepts a null value,
	     * which is then handed to FormEncodingBuilder.add unchanged.
	     */
	    public NameValuePairImpl(String name, String value){
	        if(TextUtils.isEmpty(name)){
	            throw  new IllegalArgumentException("Name must not be null");
	        }
	        this.name = name;
	        this.value = value;
	    }

	    public String getName(){
	        return this.name;
	    }
	    public String getValue(){
	        return this.value;
	    }
	}
	
    public static SysaVanApi getInstance(){
        // Creates the instance on first use; every later call returns that same object.
        if(ms_instance == null){
            ms_instance = new SysaVanApi();
        }
        return ms_instance;
    }
    
    public SysaVanApi(){
        // All credential fields start null, so the getters fall back to preferences until
        // register, login or setCredentials fills them.
        m_public_key = null;
        m_private_key = null;
        m_player_name = null;
        m_email = null;
        m_realm = null;
        m_application = null;
        // Default base address, the same value setUseSecure(true) assigns.
        m_base_url = "https://api.sysavan.co.kr";
    }

    public String getStringPref(String pref_key_name, String pref_default_value){
        // Starts from the default so that a missing application, a missing file or a missing key
        // all return pref_default_value; for example, before setApplication,
        // getStringPref(SYSAVAN_PREF_DEVICE_ID, null) returns null whatever is stored.
        String retValue = pref_default_value;

        if(m_application != null) {
            SharedPreferences pref = m_application.getSharedPreferences(ms_prefs_name, Context.MODE_PRIVATE);
            if (pref != null) {
                retValue = pref.getString(pref_key_name, pref_default_value);
            }
        }

        return retValue;
    }

	/****************************************************************************
     * @param applicationContext
     * @brief   :application context를 설정한다.
     * @return  :void
     ****************************************************************************/
    public void setApplication(Application applicationContext){
        // Has to run before registration, login or unregister when no device id is stored yet,
        // since those paths call m_application.getApplicationContext() directly.
        m_application = applicationContext;
    }

	/***********************************************************************************************
	 * 설명			: 프로퍼티 값 지움.
	 * 결과			: 없음
	 **********************************************************************************************/
    public void removePref(String pref_key_name){
        // Silently does nothing until setApplication has been called.
        if(m_application != null) {
            SharedPreferences pref = m_application.getSharedPreferences(ms_prefs_name, Context.MODE_PRIVATE);
            if (pref != null) {
                // Removing a key that is absent writes nothing, so clearCredentials can call this
                // for keys that were never set.
                if(pref.contains(pref_key_name)){
                    SharedPreferences.Editor ed = pref.edit();
                    if(ed != null){
                        ed.remove(pref_key_name);
                        // commit writes synchronously, so when this is reached from an HttpTask
                        // callback the change is stored before the public callback runs.
                        ed.commit();
                    }
                }
            }
        }
    }

	/***********************************************************************************************
	 * 설명			: 스트링 값을 저장
	 * 결과			: 없음
	 **********************************************************************************************/
    public void setStringPref(String pref_key_name, String pref_value){
        // Like removePref, this is a no-op until setApplication has supplied a context.
        if(m_application != null) {
            SharedPreferences pref = m_application.getSharedPreferences(ms_prefs_name, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if(ed != null){
                    // On Android, putString with a null value removes the key, which is how
                    // unregister clears stored credentials through this method.
                    ed.putString(pref_key_name, pref_value);
                    ed.commit();
                }
            }
        }
    }


    /**
     * value carries the server's count field on success and is 0 on any failure.
     */
    public interface EventCheckCallback{
        public void onResult(boolean success, int value);
    }
	/****************************************************************************
     * @param event_id
     * @param callback
     * @brief   :이벤트 여부를 확인한다.
     * @return  :void
     ****************************************************************************/
    public void checkEvent(final int event_id, final EventCheckCallback callback){
        // GETs the event check endpoint with the public key and reports (true, count) only when
        // the JSON has success true. Trace: {"success":true,"count":3} gives (true, 3);
        // {"success":true} gives (true, 0) because optInt defaults to 0; {"success":false} or a
        // body that is not JSON gives (false, 0).
        String api_url;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            // In the offline branch the callback runs on the caller's thread before checkEvent
            // returns, unlike the network path.
            callback.onResult(false, 0);
        }else{
            // Locale.US keeps %d in ASCII digits; m_public_key is inserted without URL encoding.
            api_url = String.format(Locale.US,  "%s/event/check/%d/?public_key=%s", m_base_url, event_id, m_public_key);
            HttpTask task = new HttpTask();
            task.setRequest(api_url, null, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    if(success && response != null){
                        try {
                            JSONObject root = new JSONObject(response);
                            // optBoolean with a false default treats a missing success field the
                            // same as an explicit false.
                            if(root == null || root.optBoolean("success", false) == false){
                                callback.onResult(false, 0);
                            }else{
                                int count = root.optInt("count");
                                callback.onResult(true, count);
                            }
                        } catch (Exception e) {
                            callback.onResult(false, 0);
                        }
                    }else{
                        callback.onResult(false, 0);
                    }
                }
            });
            // The callbacks below are called from HttpTask.doInBackground, so they run wherever
            // BackgroundTask runs that method; code touching UI must not assume the main thread.
            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }


    /**
     * Same shape as EventCheckCallback: value is the count field on success and 0 on failure.
     */
    public interface EventApplyCallback{
        public void onResult(boolean success, int value);
    }
	/****************************************************************************
     * @param event_id
     * @param for_public_key
     * @param for_name_key
     * @param callback
     * @brief   :이벤트를 참여한다.
     * @return  :void
     ****************************************************************************/
    public void applyEvent(final int event_id, final String for_public_key, final String for_name_key, final EventApplyCallback callback){
        // POSTs the event apply form (tz_offset, private_key, event_id and the optional target
        // fields) and maps the JSON reply exactly as checkEvent does.
        String api_url = null;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false, 0);
        }else{
            // No Locale is passed here, which is harmless because the pattern has only %s.
            api_url = String.format("%s/event/apply/",  m_base_url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // getRawOffset excludes daylight saving and is in milliseconds. For UTC+9 it is
            // 32400000, giving 32400 seconds; %+d then yields "+32400", UTC-5 yields "-18000", and
            // UTC yields "+0".
            int tz_offset_seconds = TimeZone.getDefault().getRawOffset()/1000;
            String tz_offset = String.format(Locale.US, "%+d",tz_offset_seconds);
            params.add(new NameValuePairImpl("tz_offset", tz_offset));
            params.add(new NameValuePairImpl("private_key", m_private_key));
            params.add(new NameValuePairImpl("event_id", String.format(Locale.US, "%d", event_id)));
            // The optional fields are added only when non-null; an empty string is still sent as
            // an empty value.
            if(for_public_key != null){
                params.add(new NameValuePairImpl("for_public_key", for_public_key));
            }
            if(for_name_key != null){
                params.add(new NameValuePairImpl("for_name_key", for_name_key));
            }
            HttpTask task = new HttpTask();
            task.setRequest(api_url, params, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    if(success && response != null){
                        try {
                            JSONObject root = new JSONObject(response);
                            if(root == null || root.optBoolean("success", false) == false){
                                callback.onResult(false, 0);
                            }else{
                                int count = root.optInt("count");
                                callback.onResult(true, count);
                            }
                        } catch (Exception e) {
                            callback.onResult(false, 0);
                        }
                    }else{
                        callback.onResult(false, 0);
                    }
                }
            });
            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }


	/****************************************************************************
     * @param event_id
     * @param callback
     * @brief   :이벤트 id를 이용해 이벤트를 참여한다.
     * @return  :void
     ****************************************************************************/
    public void applyEventById(final int event_id, final EventApplyCallback callback) {
        // Hits the same apply endpoint as applyEvent, but as a GET with private_key, event_id and
        // tz_offset in the query string, because a null params list makes HttpTask build a GET.
        String api_url = null;
        if (!UpdatePatcher.isNetworkConnected(m_application)) {
            callback.onResult(false, 0);
        } else {
            int tz_offset_seconds = TimeZone.getDefault().getRawOffset() / 1000;
            String tz_offset = String.format(Locale.US, "%+d", tz_offset_seconds);
            // The sign produced by %+d is placed into the query without encoding, for example
            // tz_offset=+32400.
            api_url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s", m_base_url, m_private_key, event_id, tz_offset);
            HttpTask task = new HttpTask();
            task.setRequest(api_url, null, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    if (success && response != null) {
                        try {
                            JSONObject root = new JSONObject(response);
                            if (root == null || root.optBoolean("success", false) == false) {
                                callback.onResult(false, 0);
                            } else {
                                int count = root.optInt("count");
                                callback.onResult(true, count);
                            }
                        } catch (Exception e) {
                            callback.onResult(false, 0);
                        }
                    } else {
                        callback.onResult(false, 0);
                    }
                }
            });
            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }

    
    /**************************************************************************** 
     * @param	: realm				리얼엄.
     * @param	: private_key		개인키
     * @param	: public_key		공개키
     * @param	: player_name		플레이어 이름
     * @brief	: 인증 정보 설정
     * @return	:
     ****************************************************************************/
    public void setCredentials(String realm, String private_key, String public_key, String player_name){
        // Sets only the in-memory fields and writes nothing to preferences, so after a process
        // restart the getters return whatever an earlier registration or login stored.
        m_realm = realm;
        m_private_key = private_key;
        m_public_key = public_key;
        m_player_name = player_name;
        // The email is reset to an empty string, not null, whenever credentials are supplied this
        // way.
        m_email = "";
    }


    /**
     * Receives a single flag: true only when the server's JSON has success true.
     */
    public interface PaymentCallback{
        public void onResult(boolean success);
    }
	/****************************************************************************
     * @param user_id
     * @param client_id
     * @param platform
     * @param os
     * @param price
     * @param currency
     * @param country_iso
     * @param callback
     * @brief   :카카오 결제 정보를 전송한다.
     * @return  :void
     ****************************************************************************/
    public void sendKakaoPayment(String user_id, String client_id, String platform, String os,
                                 String price, String currency, String country_iso,
                                 final PaymentCallback callback){
        // POSTs seven caller-supplied fields to the kakao payment endpoint and attaches neither
        // player key. The callback gets true only for a JSON reply with success true; a failed
        // request, a non-JSON body or success false all end at the single onResult(false) below.
        String api_url;
        List<NameValuePair> params;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false);
        }else{

            try{
                api_url = String.format("%s/player/connect/kakao/payment/",  m_base_url);
                params = new ArrayList<NameValuePair>();
                params.add(new NameValuePairImpl("user_id", user_id));
                params.add(new NameValuePairImpl("client_id", client_id));
                params.add(new NameValuePairImpl("platform", platform));
                params.add(new NameValuePairImpl("os", os));
                params.add(new NameValuePairImpl("price", price));
                params.add(new NameValuePairImpl("currency", currency));
                params.add(new NameValuePairImpl("country_iso", country_iso));

            } catch(Exception ex){
                callback.onResult(false);
                return;
            }

            HttpTask task = new HttpTask();
            task.setRequest(api_url, params, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    try{
                        if(success && response != null){
                            JSONObject root = new JSONObject(response);
                            if(root != null && root.optBoolean("success", false) == true){
                                callback.onResult(true);
                                return;
                            }
                        }
                    }catch (Exception ex2){
                    }
                    // Shared failure exit: every path that does not return after onResult(true)
                    // reaches this line.
                    callback.onResult(false);
                }
            });

            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }


    /**
     * new_player mirrors the server's new flag on a fresh registration; the cached path and every
     * failure report false.
     */
    public interface RegisterCallback{
        public void onResult(boolean success, boolean new_player);
    }
	/****************************************************************************
     * @param realm
     * @param user_id
     * @param access_token
     * @param client_id
     * @param sdk_version
     * @param callback
     * @brief   : 카카오톡 서비스 이용자 등록
     * @return  :void
     ****************************************************************************/
    public void registerKakao(final String realm, final String user_id, String access_token, String client_id, String sdk_version, final RegisterCallback callback){
        // Reuses stored credentials when all three keys are stored and the stored kakao user id
        // equals user_id; otherwise it needs the network, makes sure a device id is cached, and
        // POSTs realm, user_id, access_token, client_id and sdkver to the kakao register endpoint.
        String api_url = "";
        List<NameValuePair> params = null;

        String public_key = null;
        String private_key = null;
        String _realm = null;
        String storedKakaoUserId = null;

        public_key = this.getStringPref(SYSAVAN_PREF_PUBLIC_KEY, null);
        private_key = this.getStringPref(SYSAVAN_PREF_PRIVATE_KEY, null);
        _realm = this.getStringPref(SYSAVAN_PREF_REALM, null);
        storedKakaoUserId = this.getStringPref(SYSAVAN_PREF_KAKAO_USER_ID, null);

        // equals is called on the stored id, so a null user_id simply fails the match. Example:
        // stored id "A" and user_id "B" skip the cache, and a successful reply then overwrites the
        // stored keys with those for "B".
        if( public_key != null && private_key != null && _realm != null && storedKakaoUserId != null && storedKakaoUserId.equals(user_id) ) {
            //이미 등록이 되어있구만. 기사용 키값으로 다시 셋틴...
            m_public_key = public_key;
            // The cached path copies preferences into the fields without any request.
            m_private_key = private_key;
            m_realm = _realm;
            m_player_name = this.getStringPref(SYSAVAN_PREF_PLAYER_INFO_NAME, null);
            LogUtil2.logDebug(LOG_TAG, "Already registered. Call listener with local data, user_id=" + m_player_name);
            // Here the callback runs synchronously, before registerKakao returns.
            callback.onResult(true, false); //new player = false
        } else{

            if(!UpdatePatcher.isNetworkConnected(m_application)){
                callback.onResult(false, false);
            }else{
                // The device id is obtained once from AppUtil and cached in preferences, so later
                // registration, login and unregister calls reuse the same value.
                String device_id = this.getStringPref(SYSAVAN_PREF_DEVICE_ID, null);
                if(device_id == null){
                    //기기 고유 아이디를 얻어오자.
                    device_id = AppUtil.getDeviceId(m_application.getApplicationContext());
                    // Caching happens before the request, so the stored id survives even if the
                    // request later fails.
                    this.setStringPref(SYSAVAN_PREF_DEVICE_ID, device_id);
                }

                /*********************************************************************************
                 *@TODO - device id 가 1024 주소값을 넘어가지 않는지 검증해야함.
                 ********************************************************************************/
                try{
                    api_url = String.format("%s/player/connect/kakao/register/",  m_base_url);
                    params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePairImpl("realm", realm));
                    params.add(new NameValuePairImpl("user_id", user_id));
                    params.add(new NameValuePairImpl("access_token", access_token));
                    params.add(new NameValuePairImpl("client_id", client_id));
                    params.add(new NameValuePairImpl("sdkver", sdk_version));
                } catch(Exception ex){
                }

                HttpTask task = new HttpTask();
                task.setRequest(api_url, params, new StringCallback() {
                    @Override
                    public void onResult(boolean success, String response) {
                        if(success && response != null){
                            JSONObject root = null;
                            boolean new_player = false;
                            try {
                                root = new JSONObject(response);
                                // Missing or empty keys are turned into a JSONException so they
                                // follow the same failure path as unparseable JSON; because the
                                // check comes first, the fields are overwritten only when both
                                // keys are present.
                                if(TextUtils.isEmpty(root.optString("public_key")) || TextUtils.isEmpty(root.optString("private_key"))){
                                    throw new JSONException("no credentials");
                                }
                                m_public_key = root.optString("public_key");
                                m_private_key = root.optString("private_key");
                                m_player_name = root.optString("name");
                                m_realm = root.optString("realm");
                                // optBoolean returns false when the new field is absent.
                                new_player = root.optBoolean("new");
                            } catch (JSONException e) {
                                // Nulling root marks the failure so the code below falls through
                                // to the failure callback.
                                root = null;
                                e.printStackTrace();
                            }
                            if(root != null){
                                //성공이라능~~~
                                //프로퍼티에 저장해 놓아야함
                                setStringPref(SYSAVAN_PREF_PUBLIC_KEY, m_public_key);
                                setStringPref(SYSAVAN_PREF_PRIVATE_KEY, m_private_key);
                                setStringPref(SYSAVAN_PREF_REALM, m_realm);
                                setStringPref(SYSAVAN_PREF_PLAYER_INFO_NAME, m_player_name);
                                // Stored last, together with the keys, so the next registerKakao
                                // with the same user_id takes the cached path.
                                setStringPref(SYSAVAN_PREF_KAKAO_USER_ID, user_id);

                                callback.onResult(true, new_player);

                                return;
                            }
                        }
                        //수신 실패...
                        callback.onResult(false, false);
                    }
                });
                task.executeOnExecutor(ExecutorHolder.getExecutor());
            }
        }
    }

	/****************************************************************************
     * @param key
     * @param json_value
     * @param callback
     * @brief   :플레이어의 메타 데이터를 설정한다.
     * @return  :void
     ****************************************************************************/
    public interface SetMetaCallback{
        public void onResult(boolean success);
    }
    /**
     * POSTs value (the caller's JSON text, sent as is), private_key and key to set_meta; the
     * callback gets true only for a JSON reply with success true, and false for any other body, a
     * failed request or an exception.
     */
    public void setPlayerMeta(String key, String json_value, final SetMetaCallback callback){
        String api_url;
        List<NameValuePair> params;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false);
        }else {

            try {
                api_url = String.format("%s/player/set_meta/", m_base_url);
                params = new ArrayList<NameValuePair>();
                params.add(new NameValuePairImpl("value", json_value));
                params.add(new NameValuePairImpl("private_key", m_private_key));
                params.add(new NameValuePairImpl("key", key));

            } catch (Exception ex) {
                callback.onResult(false);
                return;
            }

            HttpTask task = new HttpTask();

            task.setRequest(api_url, params, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    try {
                        if (success && response != null) {
                            JSONObject root = new JSONObject(response);
                            if (root != null && root.optBoolean("success", false) == true) {
                                callback.onResult(true);
                                return;
                            }
                        }
                    } catch (Exception ex2) {
                    }
                    // Reached whenever the success return above is not taken, so each response
                    // produces one callback.
                    callback.onResult(false);
                }
            });

            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }

    /****************************************************************************
     * @param key
     * @param callback
     * @brief   : 플레이어의 메타 데이터를 얻는다.
     * @return  :void
     ****************************************************************************/
    public interface GetMetaCallback{
        /**
         * meta_value is the raw response String on success and null on failure.
         */
        public void onResult(boolean success, Object meta_value);
    }
    /**
     * GETs the metadata for key with the public key; key goes into the query without encoding, so
     * it must not hold characters such as & or spaces.
     */
    public void getPlayerMeta(final String key, final GetMetaCallback callback){
        String api_url = null;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false, null);
        }else{
            api_url = String.format("%s/player/get_meta?public_key=%s&key=%s",  m_base_url, m_public_key, key);
            HttpTask task = new HttpTask();
            task.setRequest(api_url, null, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    if(success && response != null){
                        // The body is passed through unparsed; any successful HTTP response counts
                        // as success regardless of what the JSON says.
                        callback.onResult(true, response);
                    }else{
                        callback.onResult(false, null);
                    }
                }
            });
            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }

	/****************************************************************************
     * @param key
     * @param tag
     * @param callback
     * @brief   :플레이어의 메타 데이터를 지운다.
     * @return  :void
     ****************************************************************************/
    public interface ClearMetaCallback{
        /**
         * tag is the caller's own value echoed back, never read from the server.
         */
        public void onResult(boolean success, String tag);
    }
    /**
     * POSTs private_key and key to clear_meta, plus _tag when it is non-blank; success means only
     * that the HTTP request succeeded, since the body is not inspected.
     */
    public void clearPlayerMeta(String key, final String tag, final ClearMetaCallback callback){
        String api_url;
        List<NameValuePair> params;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false, tag);
        }else{
            params = new ArrayList<NameValuePair>();
            params.add(new NameValuePairImpl("private_key", m_private_key));
            params.add(new NameValuePairImpl("key", key));
            // A tag that is null or only whitespace is not sent, so the server never gets an empty
            // _tag.
            if(tag != null && tag.trim().length() > 0){
                params.add(new NameValuePairImpl("_tag", tag));
            }
            api_url = String.format("%s/player/clear_meta/",  m_base_url);

            HttpTask task = new HttpTask();
            task.setRequest(api_url, params, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    if(success && response != null){
                        callback.onResult(true, tag);
                        return;
                    }
                    callback.onResult(false, tag);
                }
            });

            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }



    /****************************************************************************
     * @param user_id
     * @param client_id
     * @param key
     * @param tag
     * @param callback
     * @brief   : 카카오톡 유저의 메타 데이터를 얻는다.
     * @return  :void
     ****************************************************************************/
    public void getKakaoMeta(String user_id, String client_id, String key, final String tag, final MetaCallback callback){
        // POSTs key, user_id, client_id and an optional _tag to the kakao meta endpoint; no player
        // key is attached, and any reply that parses as a JSON object counts as success without a
        // success field being checked.
        String api_url;
        List<NameValuePair> params;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false, null, tag);
        }else{
            try{
                api_url = String.format("%s/player/connect/kakao/meta/",  m_base_url);
                params = new ArrayList<NameValuePair>();
                params.add(new NameValuePairImpl("key", key));
                params.add(new NameValuePairImpl("user_id", user_id));
                params.add(new NameValuePairImpl("client_id", client_id));
                if(tag != null && tag.trim().length() > 0){
                    params.add(new NameValuePairImpl("_tag", tag));
                }
            } catch(Exception ex){
                callback.onResult(false, null, tag);
                return;
            }

            HttpTask task = new HttpTask();
            task.setRequest(api_url, params, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    try {
                        if(success && response != null){
                            JSONObject root = new JSONObject(response);
                            // On success the tag comes from the server's _tag field, and is ""
                            // when that field is absent; only failures echo the caller's tag.
                            String _tag = root.optString("_tag", "");
                            // root.toString re-serialises the parsed object, so the String handed
                            // over can differ in key order and spacing from the raw body.
                            callback.onResult(true, root.toString(), _tag);
                            return;
                        }
                    }catch (Exception ex2){

                    }
                    callback.onResult(false, null, tag);
                }
            });

            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }


    /****************************************************************************
     * @param user_id
     * @param client_id
     * @param key
     * @param tag
     * @param callback
     * @brief   :페이스 북 유저 메타 조회.
     * @return  :void
     ****************************************************************************/
    public void getFacebookMeta(String user_id, String client_id, String key, final String tag, final MetaCallback callback){
        // Same request and result mapping as getKakaoMeta, sent to the facebook meta endpoint.
        String api_url;
        List<NameValuePair> params;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false, null, tag);
        }else{
            try{
                api_url = String.format("%s/player/connect/facebook/meta/",  m_base_url);
                params = new ArrayList<NameValuePair>();
                params.add(new NameValuePairImpl("key", key));
                params.add(new NameValuePairImpl("user_id", user_id));
                params.add(new NameValuePairImpl("client_id", client_id));
                if(tag != null && tag.trim().length() > 0){
                    params.add(new NameValuePairImpl("_tag", tag));
                }
            } catch(Exception ex){
                callback.onResult(false, null, tag);
                return;
            }

            HttpTask task = new HttpTask();
            task.setRequest(api_url, params, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    try {
                        if(success && response != null){
                            JSONObject root = new JSONObject(response);
                            String _tag = root.optString("_tag", "");
                            callback.onResult(true, root.toString(), _tag);
                            return;
                        }
                    }catch (Exception ex2){

                    }
                    callback.onResult(false, null, tag);
                }
            });

            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }
    /**
     * meta_value is a JSON String on success and null on failure; tag follows the rules of the
     * method that calls it.
     */
    public interface MetaCallback{
        public void onResult(boolean success, Object meta_value, String tag);
    }
    /**
     * Used by setPlayerMetaExt: object is the selected sub-object as a JSON String, and tag is the
     * server's _tag on success.
     */
    public interface MetaValueCallback{
        public void onResult(boolean success, Object object, String tag);
    }
    /**
     * Extends set_meta with an optional _tag, an optional operator and a getkey naming which
     * object of the reply to return. Trace: key "score" with a null getkey sends getkey=score; the
     * reply {"success":true,"score":{"v":5},"_tag":"t1"} yields (true, "{"v":5}", "t1").
     */
    public void setPlayerMetaExt(String key, String json_value, final String tag, String getkey, String operator, final MetaValueCallback callback){
        String api_url;
        List<NameValuePair> params;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false, null, tag);
        }else{
            try{
                api_url = String.format("%s/player/set_meta/",  m_base_url);
                params = new ArrayList<NameValuePair>();
                params.add(new NameValuePairImpl("value", json_value));
                params.add(new NameValuePairImpl("private_key", m_private_key));
                params.add(new NameValuePairImpl("key", key));
                if( tag != null && tag.trim().length() > 0 ) params.add(new NameValuePairImpl("_tag", tag));
                // A null or blank getkey falls back to key, so the reply is read under the key
                // just written.
                if(getkey == null || getkey.trim().length()==0) getkey=key;
                if(operator != null && operator.trim().length() > 0){
                    params.add(new NameValuePairImpl("operator", operator));
                }
                // getkey is always sent, including when it was defaulted above.
                params.add(new NameValuePairImpl("getkey", getkey));
            } catch(Exception ex){
                callback.onResult(false, null, tag);
                return;
            }

            HttpTask task = new HttpTask();
            // getkey is reassigned above, so it cannot be captured by the anonymous class; this
            // final copy is what the callback reads.
            final String result_key = getkey;
            task.setRequest(api_url, params, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    try {
                        if(success && response != null){
                            JSONObject root = new JSONObject(response);
                            if(root != null && root.optBoolean("success", false) == true){
                                // getJSONObject throws when result_key is missing or not an
                                // object, which sends the call to the failure path even though
                                // success was true.
                                JSONObject jsonObj = root.getJSONObject(result_key);
                                String _tag = root.optString("_tag", "");
                                callback.onResult(true, jsonObj.toString(), _tag);
                                return;
                            }
                        }
                    }catch (Exception ex2){

                    }
                    callback.onResult(false, null, tag);
                }
            });

            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }
    /****************************************************************************
     * @param callback
     * @brief   :플레이어 유저 정보 조회
     * @return  :void
     ****************************************************************************/
    public interface PlayerInfoCallback{
        /**
         * object is the raw response String on success and null on failure.
         */
        public void onResult(boolean success, Object object);
    }
    /**
     * GETs player info with the public key and returns the raw body on any HTTP success, without
     * checking a success field.
     */
    public void getPlayerInfo(final PlayerInfoCallback callback){
        String api_url = null;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false, null);
        }else{
            api_url = String.format("%s/player/get_info?public_key=%s",  m_base_url, m_public_key);
            HttpTask task = new HttpTask();
            task.setRequest(api_url, null, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    try{
                        if(success && response != null){

                            JSONObject root = new JSONObject(response);
                            // optString returns "" for an absent field, so a reply without name or
                            // email replaces the cached values with empty strings; neither value
                            // is written to preferences.
                            m_player_name = root.optString("name");
                            m_email = root.optString("email");

                            callback.onResult(true, response);
                            return;
                        }
                    }catch (Exception ex2){
                    }
                    callback.onResult(false, null);
                }
            });
            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }

    /**
     * message is null on success, the server's message on a reported failure, "network error" when
     * offline, and "error" otherwise.
     */
    public interface SetInfoCallback{
        public void onResult(boolean success, String message);
    }
    /****************************************************************************
     * @param name
     * @param email
     * @param password
     * @param old_password
     * @param callback
     * @brief   :플레이어 정보를 변경한다.
     * @return  :void
     ****************************************************************************/
    public void setPlayerInfo(final String name, final String email, String password, String old_password, final SetInfoCallback callback){
        // POSTs private_key plus whichever of name, email, password and old_password are non-null;
        // on success the fields are updated from the arguments, not from the reply.
        String api_url;
        List<NameValuePair> params;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false, "network error");
        }else{

            api_url = String.format("%s/player/set_info/",  m_base_url);
            params = new ArrayList<NameValuePair>();
            params.add(new NameValuePairImpl("private_key", m_private_key));
            if(name != null){
                params.add(new NameValuePairImpl("name", name));
            }
            if(email != null){
                params.add(new NameValuePairImpl("email", email));
            }
            if(password != null){
                params.add(new NameValuePairImpl("password", password));
            }
            if(old_password != null){
                params.add(new NameValuePairImpl("old_password", old_password));
            }

            HttpTask task = new HttpTask();
            task.setRequest(api_url, params, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    try{
                        if(success && response != null){

                            JSONObject root = new JSONObject(response);
                            if(root != null && root.optBoolean("success", false) == true){
                                // Only the arguments that were sent are copied into the fields,
                                // and neither is stored in preferences.
                                if(name != null){
                                    m_player_name = name;
                                }
                                if(email != null){
                                    m_email = email;
                                }
                                callback.onResult(true, null);
                                return;
                            }else{
                                // isNull is true both for an absent message and for a JSON null,
                                // so either case falls through to the generic "error". Example:
                                // {"success":false,"message":"bad password"} gives (false, "bad
                                // password"), and {"success":false} gives (false, "error").
                                if(!root.isNull("message")){
                                    String message = root.getString("message");
                                    callback.onResult(false, message);
                                    return;
                                }
                            }
                        }
                    }catch (Exception ex2){
                    }
                    callback.onResult(false, String.format("error"));
                }
            });
            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }


    /****************************************************************************
     * @param field_key
     * @param callback
     * @brief   :카운터 정보 조회
     * @return  :void
     ****************************************************************************/
    public interface CounterGetCallback{
        /**
         * field_key is echoed from the argument; value is the raw body on success and null
         * otherwise.
         */
        public void onResult(boolean success, String field_key, Object value);
    }
    /**
     * GETs the counter endpoint with field_key as an unencoded path segment and no player key; any
     * HTTP success returns the body unparsed.
     */
    public void getCounter(final String field_key, final CounterGetCallback callback){
        String api_url = null;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false, field_key, null);
        }else{
            api_url = String.format("%s/counter/%s",  m_base_url, field_key);
            HttpTask task = new HttpTask();
            task.setRequest(api_url, null, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    if(success && response != null){
                        callback.onResult(true, field_key, response);
                    }else{
                        callback.onResult(false, field_key, null);
                    }
                }
            });
            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }

    /****************************************************************************
     * @param field_key
     * @param value
     * @param title
     * @param password
     * @param callback
     * @brief   :카운터 정보 업데이트
     * @return  :void
     ****************************************************************************/
    public interface CounterUpdateCallback{
        /**
         * Same shape as CounterGetCallback: echoed field_key plus the raw body or null.
         */
        public void onResult(boolean success, String field_key, Object value);
    }
    /**
     * POSTs to the same counter URL that getCounter reads; the value is sent as a decimal string,
     * and title and password are added only when non-null.
     */
    public void updateCounter(final String field_key, int value, String title, String password, final CounterUpdateCallback callback){
        String api_url;
        List<NameValuePair> params;
        if(!UpdatePatcher.isNetworkConnected(m_application)){
            callback.onResult(false, field_key, null);
        }else{
            api_url = String.format("%s/counter/%s",  m_base_url, field_key);
            params = new ArrayList<NameValuePair>();
            // Locale.US keeps the digits ASCII, so 42 is always sent as "42".
            params.add(new NameValuePairImpl("value", String.format(Locale.US, "%d",value)));
            if(title != null){
                params.add(new NameValuePairImpl("title", title));
            }
            if(password != null){
                params.add(new NameValuePairImpl("password", password));
            }
            HttpTask task = new HttpTask();
            task.setRequest(api_url, params, new StringCallback() {
                @Override
                public void onResult(boolean success, String response) {
                    if(success && response != null){
                        callback.onResult(true, field_key, response);
                    }else{
                        callback.onResult(false, field_key, null);
                    }
                }
            });

            task.executeOnExecutor(ExecutorHolder.getExecutor());
        }
    }
    /****************************************************************************
     * @param realm
     * @param callback
     * @brief   :익명 등록
     * @return  :void
     ****************************************************************************/
    public void registerAnonymous(final String realm, final RegisterCallback callback){
        // Registers a player by device id. Unlike the kakao and facebook paths, the cache check
        // ignores provider user ids: any stored public key, private key and realm are reused
        // without a request.
        String api_url = "";
        List<NameValuePair> params = null;

        String public_key = null;
        String private_key = null;
        String _realm = null;

        public_key = this.getStringPref(SYSAVAN_PREF_PUBLIC_KEY, null);
        private_key = this.getStringPref(SYSAVAN_PREF_PRIVATE_KEY, null);
        _realm = this.getStringPref(SYSAVAN_PREF_REALM, null);

        // All three must be present; after clearCredentials or unregister the public key is gone,
        // so the next call goes to the network.
        if( public_key != null && private_key != null && _realm != null) {
            //이미 등록이 되어있구만. 기사용 키값으로 다시 셋틴...
            m_public_key = public_key;
            m_private_key = private_key;
            m_realm = _realm;
            m_player_name = this.getStringPref(SYSAVAN_PREF_PLAYER_INFO_NAME, null);
            LogUtil2.logDebug(LOG_TAG, "Already registered. Call listener with local data, user_id=" + m_player_name);
            callback.onResult(true, false);
        } else {

            // The cached path above never needs the network; only a fresh registration does.
            if(!UpdatePatcher.isNetworkConnected(m_application)){
                callback.onResult(false, false);
            }else{

                // This device id is the identity sent to the register endpoint, which is why it is
                // cached and reused rather than fetched again.
                String device_id = this.getStringPref(SYSAVAN_PREF_DEVICE_ID, null);
                if(device_id == null){
                    //기기 고유 아이디를 얻어오자.
                    device_id = AppUtil.getDeviceId(m_application.getApplicationContext());
                    this.setStringPref(SYSAVAN_PREF_DEVICE_ID, device_id);
                }

                /*********************************************************************************
                 *@TODO - device id 가 1024 주소값을 넘어가지 않는지 검증해야함.
                 ********************************************************************************/
                try{
                    api_url = String.format("%s/player/register/",  m_base_url);
                    params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePairImpl("realm", realm));
                    params.add(new NameValuePairImpl("device_id", device_id));
                } catch(Exception ex){
                }

                HttpTask task = new HttpTask();
                task.setRequest(api_url, params, new StringCallback() {
                    @Override
                    public void onResult(boolean success, String response) {
                        if(success && response != null){
                            JSONObject root = null;
                            boolean new_player=false;
                            try {
                                root = new JSONObject(response);
                                // Same rule as registerKakao: a reply without both keys is treated
                                // as failure and leaves the fields untouched.
                                if(TextUtils.isEmpty(root.optString("public_key")) || TextUtils.isEmpty(root.optString("private_key"))){
                                    throw new JSONException("no credentials");
                                }
                                m_public_key =  root.optString("public_key");
                                m_private_key =  root.optString("private_key");
                                m_player_name =  root.optString("name");
                                m_realm =  root.optString("realm");
                                new_player = root.optBoolean("new");
                            } catch (JSONException e) {
                                root = null;
                                e.printStackTrace();
                            }
                            if(root != null){
                                //성공이라능~~~
                                //프로퍼티에 저장해 놓아야함
                                setStringPref(SYSAVAN_PREF_PUBLIC_KEY, m_public_key);
                                setStringPref(SYSAVAN_PREF_PRIVATE_KEY, m_private_key);
                                setStringPref(SYSAVAN_PREF_REALM, m_realm);
                                // No provider user id is written here, so the kakao and facebook
                                // cached paths still need their own ids to match.
                                setStringPref(SYSAVAN_PREF_PLAYER_INFO_NAME, m_player_name);

                                callback.onResult(true, new_player);

                                return;
                            }
                        }
                        //수신 실패...
                        callback.onResult(false, false);
                    }
                });
                task.executeOnExecutor(ExecutorHolder.getExecutor());
            }
        }
    }



    /**
     * Reports only whether the HTTP request succeeded.
     */
    public interface UnregisterCallback{
        public void onResult(boolean success);
    }
	/***********************************************************************************************
	 * 설명			: 유저 등록해제
	 * 입력			: realm, UnregisterCallback
	 * 결과			: 없음
	 **********************************************************************************************/
	public void unregister(String realm, final UnregisterCallback callback){
		// POSTs private_key and device_id to unregister, then on any HTTP success clears the
		// stored keys, realm and name and nulls the two key fields.
		String api_url = null;
		List<NameValuePair> params = null;


		if(!UpdatePatcher.isNetworkConnected(m_application)){
			callback.onResult(false);
		}else {

			try {
				api_url = String.format("%s/player/unregister/",  m_base_url);
				// Device id resolution sits inside the try, so a failure while obtaining it is
				// reported as onResult(false) rather than thrown to the caller.
				String device_id = this.getStringPref(SYSAVAN_PREF_DEVICE_ID, null);
				if(device_id == null){
					//기기 고유 아이디를 얻어오자.
					device_id = AppUtil.getDeviceId(m_application.getApplicationContext());
					this.setStringPref(SYSAVAN_PREF_DEVICE_ID, device_id);
				}
				params = new ArrayList<NameValuePair>();
				params.add(new NameValuePairImpl("private_key", m_private_key));
				params.add(new NameValuePairImpl("device_id", device_id));

			} catch (Exception ex) {
				callback.onResult(false);
				return;
			}

			HttpTask task = new HttpTask();

			task.setRequest(api_url, params, new StringCallback() {
				@Override
				public void onResult(boolean success, String response) {
					// The body is not inspected, so any successful HTTP response counts as a
					// completed unregistration.
					if (success) {
						// Writing null removes each key; the provider user ids and device id stay
						// in preferences, and m_realm and m_player_name keep their values in
						// memory.
						setStringPref(SYSAVAN_PREF_PUBLIC_KEY, null);
						setStringPref(SYSAVAN_PREF_PRIVATE_KEY, null);
						setStringPref(SYSAVAN_PREF_REALM, null);
						setStringPref(SYSAVAN_PREF_PLAYER_INFO_NAME, null);
						// With both keys null, getPublicKey and getPrivateKey fall back to
						// preferences, which were just cleared, so they return null.
						m_public_key = null;
						m_private_key = null;
						callback.onResult(true);
					} else {
						callback.onResult(false);
					}
				}
			});

			task.executeOnExecutor(ExecutorHolder.getExecutor());
		}
	}



    /**
     * Single flag: true only when the reply's success field is true and the credentials were
     * stored.
     */
    public interface LoginCallback{
        public void onResult(boolean success);
    }
	/***********************************************************************************************
	 * 설명			: 이메일과 비밀번호로 로그인한다.
	 * 입력			: realm, email, password
	 * 결과			: 없음
	 **********************************************************************************************/
	public void login(String realm, String email, String password,   final LoginCallback callback){
		// POSTs realm, email, password and the cached device id to login; on success the returned
		// keys, realm and name replace the fields and are written to preferences, so the next
		// registerAnonymous takes its cached path.
		String api_url;
		List<NameValuePair> params;
		if(!UpdatePatcher.isNetworkConnected(m_application)){
			callback.onResult(false);
		}else{

			// Unlike unregister, this lookup is outside the try, so a null application here throws
			// to the caller instead of reaching the callback.
			String device_id = this.getStringPref(SYSAVAN_PREF_DEVICE_ID, null);
			if(device_id == null){
				//기기 고유 아이디를 얻어오자.
				device_id = AppUtil.getDeviceId(m_application.getApplicationContext());
				this.setStringPref(SYSAVAN_PREF_DEVICE_ID, device_id);
			}

			try{
				api_url = String.format("%s/player/login/",  m_base_url);
				params = new ArrayList<NameValuePair>();
				params.add(new NameValuePairImpl("realm", realm));
				params.add(new NameValuePairImpl("email", email));
				params.add(new NameValuePairImpl("password", password));
				params.add(new NameValuePairImpl("device_id", device_id));
			} catch(Exception ex){
				callback.onResult(false);
				return;
			}

			HttpTask task = new HttpTask();
			task.setRequest(api_url, params, new StringCallback() {
				@Override
				public void onResult(boolean success, String response) {
					try {
						if(success && response != null){
							JSONObject root = new JSONObject(response);
							// optBoolean without a default is false when success is absent, which
							// routes the reply to the logging branch.
							if(root.optBoolean("success")){
								m_public_key = root.optString("public_key");
								m_private_key = root.optString("private_key");
								m_realm = root.optString("realm");
								m_player_name = root.optString("name");

								setStringPref(SYSAVAN_PREF_PUBLIC_KEY, m_public_key);
								setStringPref(SYSAVAN_PREF_PRIVATE_KEY, m_private_key);
								setStringPref(SYSAVAN_PREF_REALM, m_realm);
								setStringPref(SYSAVAN_PREF_PLAYER_INFO_NAME, m_player_name);
								callback.onResult(true);
								return;
							}
							else{
								// The server message is only logged; the callback receives a plain
								// false without it.
								String msg = root.optString("message");
								LogUtil2.logError("SSAPI", msg);
							}

						}
					}catch (Exception ex2){
					}
					callback.onResult(false);
				}
			});

			task.executeOnExecutor(ExecutorHolder.getExecutor());
		}
	}


    /**
     * object is a JSONArray of the kept events on success and null on failure.
     */
    public interface OnAllEventCallback
    {
        public void onResult(boolean success, Object object);
    }


	/***********************************************************************************************
	 * 설명			: 이벤트 목록을 조회한다.
	 * 입력			: all(전체를 보약 한다면 true 아니면 false) onAllEventCallback(전체 이벤트를 받아 온다.)
	 * 결과			: event_list json 형태
	 **********************************************************************************************/
	public void listEvents(boolean all, final OnAllEventCallback onAllEventCallback){
		// GETs the event list with public key, realm, tz offset and the all flag, then keeps only
		// events that may be applied to again. The reply must be a top-level JSON array; a JSON
		// object fails in the JSONArray constructor and is reported as failure.
		String api_url = null;
		if(!UpdatePatcher.isNetworkConnected(m_application)){
            onAllEventCallback.onResult(false, null);
		}else{
            int tz_offset_seconds = TimeZone.getDefault().getRawOffset()/1000;
            // Same offset rule as applyEvent: raw offset in seconds with an explicit sign, such as
            // "+32400".
            String tz_offset = String.format(Locale.US, "%+d",tz_offset_seconds);

            // all is sent as "true" or "false" through String.valueOf.
            api_url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s",  m_base_url, m_public_key, m_realm, tz_offset,String.valueOf(all));
			HttpTask task = new HttpTask();
			task.setRequest(api_url, null, new StringCallback() {
				@Override
				public void onResult(boolean success, String response) {
					if(success && response != null){
						//중복 참여가 가능하거나 아직 참여하지 않은 이벤트만 리스트에 포함시킨다.
						try {
							JSONArray evt_list = new JSONArray(response);
							JSONArray real_evt_list = new JSONArray();

							if(evt_list != null){
								for(int i=0; i<evt_list.length(); i++){
									JSONObject evt = evt_list.optJSONObject(i);
									if(evt != null){
										// Keeps an event when allow_multiple is true or
										// applied_count is 0, both defaulting when absent.
										// Example: {allow_multiple:false, applied_count:1} is
										// dropped, {allow_multiple:true, applied_count:3} is kept,
										// and {applied_count:0} is kept.
										if(evt.optBoolean("allow_multiple", false) || evt.optInt("applied_count", 0) == 0){
											real_evt_list.put(evt);
										}
									}
								}
                                // The callback receives the filtered JSONArray itself, not a
                                // String as the other list-like calls do.
                                onAllEventCallback.onResult(true, real_evt_list);
								return;
							}
						} catch (Exception e) {
						}
					}
					onAllEventCallback.onResult(false, null);
				}
			});
			task.executeOnExecutor(ExecutorHolder.getExecutor());
		}
	}



	/************************************************************************************************
	 * 설명		: 네트워크 통신하는 백그라운드 테스크
	 **********************************************************************************************/

	class HttpTask extends BackgroundTask<Long, Long, Long> {
		/**
		 * Null means a GET; a non-null list, even an empty one, makes doInBackground send a form
		 * POST.
		 */
		private List<NameValuePair> params = null;
		private String url = "";
        private StringCallback callback = null;
        public HttpTask(){
            
        }
        /**
         * A new client is built for each task; the default ConnectionPool set below lets these
         * separate clients share pooled connections.
         */
        OkHttpClient client = new OkHttpClient();

        /**
         * Builds and runs one request synchronously inside doInBackground. Any exception,
         * including a non-2xx status, becomes onResult(false, null). The return value is always
         * null, so results reach callers only through the callback. setRequest must be called
         * before the task is executed, or the request is built from the empty url.
         */
        @Override
        protected Long doInBackground(Long... i_aParams) {
            try {
                client.setConnectionPool(ConnectionPool.getDefault());
                // Only the connect timeout is set to 10 seconds; read and write timeouts keep the
                // client's defaults.
                client.setConnectTimeout(10L, TimeUnit.SECONDS);
                Request.Builder req_builder =  new Request.Builder().url(url);
                if(params != null){
                    // 파라미터가 있으면 form 형식으로 POST 한다.
                    FormEncodingBuilder form_body_builder = new FormEncodingBuilder();

                    // Fields are encoded in list order, so each caller's add order is the order
                    // sent.
                    for(NameValuePair it:params){
                        form_body_builder.add(it.getName(), it.getValue());
                    }

                    req_builder.post(form_body_builder.build());
                }

                Request req = req_builder.build();
                Response resp = client.newCall(req).execute();
                // A non-2xx status becomes an IOException so that it follows the same failure
                // path; for example, a 404 reaches the caller as (false, null) and the error body
                // is never read.
                if(!resp.isSuccessful()){
                    throw new IOException("Unexpected HTTP response: " + resp.code() + " " + resp.message());
                }
                // string() reads the whole body into memory and closes it, so on success response
                // is never null.
                String responseText = resp.body().string();
                callback.onResult(true, responseText);
            }catch(Exception ex){
                LogUtil2.logDebug("ssapi", String.format("httpRequest exception : %s", ex.getMessage()));
                // Guards the failure callback so that an exception thrown inside it does not
                // escape doInBackground.
                try {
                    callback.onResult(false, null);
                }catch (Exception ex2){}

            }
            return null;
        }


	    /**
	     * Only stores the values; nothing is sent until the task is executed.
	     */
	    public void setRequest(String conn_url, List<NameValuePair> post_params, StringCallback string_callback){
			params = post_params;
			url = conn_url;
            callback = string_callback;

		}
	}

    /**
     * Bridge between HttpTask and the public methods: success true comes with the full body text,
     * and false comes with null.
     */
    public interface StringCallback{
        public void onResult(boolean success, String response);
    }

    
    /**
     * These strings are the keys inside the preferences file; changing one makes entries saved
     * under the old key unreadable.
     */
    private final static String SYSAVAN_PREF_PUBLIC_KEY = "SSAPI_PUBLIC_KEY";
    private final static String SYSAVAN_PREF_PRIVATE_KEY = "SSAPI_PRIVATE_KEY";
    private final static String SYSAVAN_PREF_PLAYER_INFO_NAME = "SSAPI_PLAYER_INFO_NAME";
	private final static String SYSAVAN_PREF_REALM = "SSAPI_REALM";
    private final static String SYSAVAN_PREF_KAKAO_USER_ID = "SSAPI_KAKAO_USERID";
    /**
     * Written by registerFacebook and removed by clearCredentials; it gates the facebook cached
     * path just as the kakao id gates registerKakao.
     */
    private final static String SYSAVAN_PREF_FACEBOOK_USER_ID = "SSAPI_FACEBOOK_USERID";
    /**
     * Not removed by clearCredentials or unregister, so the same device id survives sign-out.
     */
    private final static String SYSAVAN_PREF_DEVICE_ID = "SSAPI_DEVICE_ID";

    public String getPublicKey(){
        // Prefers the in-memory key and otherwise reads preferences without copying the value back
        // into the field; it returns null when neither holds a key or no application is set.
        String ret_value;
        if(m_public_key == null){
            ret_value = this.getStringPref(SYSAVAN_PREF_PUBLIC_KEY, null);
        }else{
            ret_value = m_public_key;
        }

        return ret_value;
    }

    public String getPrivateKey(){
        // Same fallback as getPublicKey, applied to the private key.
        String ret_value;
        if(m_private_key == null){
            ret_value = this.getStringPref(SYSAVAN_PREF_PRIVATE_KEY, null);
        }else{
            ret_value = m_private_key;
        }

        return ret_value;
    }

    public String getPlayerName(){
        // Same fallback; note that getPlayerInfo may have set the field to "", which is returned
        // as is instead of falling back.
        String ret_value;
        if(m_player_name == null){
            ret_value = this.getStringPref(SYSAVAN_PREF_PLAYER_INFO_NAME, null);
        }else{
            ret_value = m_player_name;
        }

        return ret_value;
    }

    public void clearCredentials(){
        // Clears memory first and then removes six stored keys; the device id is kept. Removal
        // needs setApplication, otherwise only the fields are cleared.
        m_public_key = null;
        m_private_key = null;
        m_player_name = null;
        m_email = null;
        m_realm = null;

        this.removePref(SYSAVAN_PREF_PUBLIC_KEY);
        this.removePref(SYSAVAN_PREF_PRIVATE_KEY);
        this.removePref(SYSAVAN_PREF_REALM);
        this.removePref(SYSAVAN_PREF_PLAYER_INFO_NAME);
        this.removePref(SYSAVAN_PREF_KAKAO_USER_ID);
        this.removePref(SYSAVAN_PREF_FACEBOOK_USER_ID);
    }

    // true이면 https, false이면 http 주소를 사용한다.
    public void setUseSecure(boolean bFlag){
        // Affects only calls started afterwards, because each method formats its URL from
        // m_base_url when it is called.
        if(bFlag){
            m_base_url = "https://api.sysavan.co.kr";
        }else{
            m_base_url = "http://api.sysavan.co.kr";
        }
    }


    /****************************************************************************
     * @param realm
     * @param user_id
     * @param access_token
     * @param client_id
     * @param callback
     * @brief   : 페이스북 서비스 이용자 등록
     * @return  :void
     ****************************************************************************/
    public void registerFacebook(final String realm
            , final String user_id
            , final String access_token
            , final String client_id
            , final RegisterCallback callback){
        // Same flow as registerKakao but keyed on the stored facebook user id and without sdkver:
        // reuse stored keys when the ids match, otherwise need the network, cache a device id and
        // POST realm, user_id, access_token and client_id.
        String api_url = "";
        List<NameValuePair> params = null;

        String public_key = null;
        String private_key = null;
        String _realm = null;
        String storedFacebookUserId = null;

        public_key = this.getStringPref(SYSAVAN_PREF_PUBLIC_KEY, null);
        private_key = this.getStringPref(SYSAVAN_PREF_PRIVATE_KEY, null);
        _realm = this.getStringPref(SYSAVAN_PREF_REALM, null);
        storedFacebookUserId = this.getStringPref(SYSAVAN_PREF_FACEBOOK_USER_ID, null);

        // All three stored values and a matching facebook user id are required; a kakao id stored
        // by registerKakao is not consulted here.
        if( public_key != null && private_key != null
                && _realm != null && storedFacebookUserId != null && storedFacebookUserId.equals(user_id) ) {
            //이미 등록이 되어있구만. 기사용 키값으로 다시 셋틴...
            m_public_key = public_key;
            // Cached path: the fields come from preferences and no request is sent.
            m_private_key = private_key;
            m_realm = _realm;
            m_player_name = this.getStringPref(SYSAVAN_PREF_PLAYER_INFO_NAME, null);
            LogUtil2.logDebug(LOG_TAG, "Already registered. Call listener with local data, user_id=" + m_player_name);
            // Called synchronously, before registerFacebook returns.
            callback.onResult(true, false); //new player = false
        } else{

            if(!UpdatePatcher.isNetworkConnected(m_application)){
                LogUtil2.logDebug(LOG_TAG, "network is not activated.");
                callback.onResult(false, false);
            }else{
                // The device id is cached here even though the request below does not send it, so
                // later login and unregister calls reuse it.
                String device_id = this.getStringPref(SYSAVAN_PREF_DEVICE_ID, null);
                if(device_id == null){
                    //기기 고유 아이디를 얻어오자.
                    device_id = AppUtil.getDeviceId(m_application.getApplicationContext());
                    this.setStringPref(SYSAVAN_PREF_DEVICE_ID, device_id);
                }
                // Logs the resolved device id under LOG_TAG through LogUtil2.
                LogUtil2.logDebug(LOG_TAG, String.format("device id = %s", device_id));

                /*********************************************************************************
                 *@TODO - device id 가 1024 주소값을 넘어가지 않는지 검증해야함.
                 ********************************************************************************/
                try{
                    api_url = String.format("%s/player/connect/facebook/register/",  m_base_url);
                    params = new ArrayList<NameValuePair>();
                    params.add(new NameValuePairImpl("realm", realm));
                    params.add(new NameValuePairImpl("user_id", user_id));
                    params.add(new NameValuePairImpl("access_token", access_token));
                    params.add(new NameValuePairImpl("client_id", client_id));
                } catch(Exception ex){
                }

                HttpTask task = new HttpTask();
                task.setRequest(api_url, params, new StringCallback() {
                    @Override
                    public void onResult(boolean success, String response) {
                        if(success && response != null){
                            JSONObject root = null;
                            boolean new_player = false;
                            try {
                                // optString turns each absent field into an empty string, which is
                                // what gets assigned and stored below.
                                root = new JSONObject(response);
                                m_public_key =  root.optString("public_key");
                                m_private_key =  root.optString("private_key");
                                m_player_name = root.optString("name");
                                m_realm =  root.optString("realm");
                                // optBoolean gives false when the new field is missing, so such a
                                // reply is reported as an existing player.
                                new_player = root.optBoolean("new");
                            } catch (JSONException e) {
                                root = null;
                                e.printStackTrace();
                            }
                            if(root != null){
                                //성공이라능~~~
                                //프로퍼티에 저장해 놓아야함
                                setStringPref(SYSAVAN_PREF_PUBLIC_KEY, m_public_key);
                                setStringPref(SYSAVAN_PREF_PRIVATE_KEY, m_private_key);
                                setStringPref(SYSAVAN_PREF_REALM, m_realm);
                                setStringPref(SYSAVAN_PREF_PLAYER_INFO_NAME, m_player_name);
                                // Storing the facebook user id with the keys lets the next call
                                // with the same user_id take the cached path.
                                setStringPref(SYSAVAN_PREF_FACEBOOK_USER_ID, user_id);

                                callback.onResult(true, new_player);

                                return;
                            }
                        }
                        //수신 실패...
                        callback.onResult(false, false);
                    }
                });
                task.executeOnExecutor(ExecutorHolder.getExecutor());
            }
        }
    }

}
