/*
 * Parses a 3D ad's JSON into tracking URLs, timing and repeat settings and an action rule table,
 * starts a ViewDravibex in a container, and then drives reporting from the view's onTrigger
 * callbacks. loadAd must run first, because it fills the fields that onTrigger, performAction and
 * the report senders read. Trigger "3" sends the impression request and starts a one-second timer.
 * The request's success sets loaded, which sendReport needs before it will send anything, and the
 * timer sends the duration report once displayTime ticks have passed. In icon mode, replays are
 * counted against pkgRepeat; when they run out, hideRunnable removes the view and asks the
 * controller for a new ad.
 */
package com.rentanix.adlib.platform.dravibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.AdlibDravibexAdListener;
import com.rentanix.adlib.dravibex.view.ViewDravibex;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.util.LogUtil;
import com.rentanix.adlib.util.HttpRequestTask;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Hosts one 3D ad view either as a corner icon (built with an icon alignment and a
 * DravibexAdController) or as a full-screen ad (built with a DravibexFullAdController and a
 * listener), and reacts to trigger callbacks from that view.
 */
public class AdlibAdDravibexFrame implements ViewOnDravibexListener {

    /**
     * Parent of the 3D view. When it is null, loadAd uses the parent of the first ViewGroup child
     * of the activity's content view, which needs the activity that only the icon constructor
     * sets.
     */
    FrameLayout adContainer = null;

    /**
     * Only the icon constructor sets this, by casting its context, so that constructor needs an
     * Activity context; the full-screen constructor leaves it null.
     */
    private Activity activity = null;
    private Context context = null;
    /**
     * A non-null value selects icon mode: startIcon instead of start, a hideRunnable, and replay
     * handling for trigger "4". Null means the full-screen path.
     */
    private AdlibConfig.IconAlign iconAlign = null;

    /**
     * Each constructor sets one of these two and nulls the other; destroy clears the frame
     * reference and stops the loader on whichever is present.
     */
    private DravibexAdController controller = null;
    private DravibexAdController2 holder = null;

    private String placementId = null;

    /**
     * All come from the ad JSON in loadAd. "imp" is required, because a missing key throws and
     * loadAd returns "5". viewUrl can carry {START}, {END}, {IRCNT} and {DURATION} placeholders,
     * and interactionUrl can carry {IDX01} to {IDX10}.
     */
    private String impUrl = null;
    private String viewUrl = null;
    private String interactionUrl = null;
    private String expandUrl = null;

    private String pkgType = null;

    /**
     * Each timer tick that is not paused adds one. When the count equals displayTime (cg_time,
     * default 3), the duration report is sent. For example, with cg_time 5 the fifth tick, about
     * five seconds after trigger "3", sends DURATION=5 and stops the timer.
     */
    private int elapsedSeconds = 0;
    private int displayTime = 3;

    private TimerTask ticker = null;
    private Timer timer = null;

    /**
     * pkgRepeat comes from pkg_repeat: 0 means trigger "4" always replays, and a positive value
     * limits replays. repeatCount goes up on trigger "3" when pkgRepeat is positive and on trigger
     * "5" when it is nonzero. Trigger "10" sets pkgRepeat to -1.
     */
    private int pkgRepeat = 0;
    private int repeatCount = 0;

    /**
     * expanded is set by trigger "10" and blocks replay and hide handling. Each timer tick checks
     * paused and does not count while it is true.
     */
    private boolean expanded = false;
    private boolean paused = false;

    /**
     * interactionThreshold comes from cg_ircnt (default 1). interactionCounts holds one counter
     * per rule index 1 to 10, in slots 0 to 9. hasInteraction becomes true after the first counted
     * interaction and gates the report for trigger "8".
     */
    private int interactionThreshold = 1;
    private int[] interactionCounts = new int[10];
    private boolean hasInteraction = false;

    /**
     * Rule objects keyed "idx" plus a number, each with action_no and an optional action_value.
     * The field stays null when the ad has no "rule", and performAction's lookup then throws and
     * is logged.
     */
    private JSONObject rules = null;

    /**
     * Both hold dateFormat strings: startTime is stamped when the timer starts, and endTime at
     * each sendReport call.
     */
    private String startTime = null;
    private String endTime = null;

    /**
     * Produces 14 digits, year through second, with no separators, in the default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    ViewDravibex dravibexView;

    /**
     * hideRunnable is built only in icon mode. handler is replaced on each use, after the previous
     * one's pending hide has been removed.
     */
    private Runnable hideRunnable;
    private Handler handler;

    /**
     * Set only by the impression request's handler when it receives message 2. Until then,
     * sendReport logs an error and sends nothing.
     */
    boolean loaded = false;

    private AdlibDravibexAdListener listener;

    private String prefsName = "dravibexPref";

    /**
     * Passed to the view as hideClose.
     */
    private boolean fullScreen = false;

    /**
     * Icon-mode constructor. The cast throws ClassCastException if context is not an Activity.
     */
    public AdlibAdDravibexFrame(Context context, String placementId, AdlibConfig.IconAlign iconAlign, DravibexAdController controller, FrameLayout adContainer) {

        this.context = context;
        this.activity = (Activity) context;
        this.placementId = placementId;

        this.iconAlign = iconAlign;

        this.controller = controller;
        this.holder = null;

        this.adContainer = adContainer;

        fullScreen = false;

    }

    /**
     * Full-screen constructor. With iconAlign null, loadAd calls start rather than startIcon and
     * builds no hideRunnable, and close triggers notify listener.
     */
    public AdlibAdDravibexFrame(Context context, String placementId, DravibexAdController2 holder, FrameLayout adContainer, boolean fullScreen, AdlibDravibexAdListener listener) {

        this.context = context;
        this.activity = null;
        this.placementId = placementId;

        this.iconAlign = null;

        this.controller = null;
        this.holder = holder;

        this.adContainer = adContainer;

        this.fullScreen = fullScreen;

        this.listener = listener;

    }

    /**
     * Fills the viewUrl template and sends it as a GET request. Action 0 fills {IRCNT} and action
     * 1 fills {DURATION}, while both fill {START} and {END}; a placeholder with no value stays in
     * the URL. For example, with threshold 2 the second interaction calls sendReport(0, 2), so
     * IRCNT=2. Nothing is sent when viewUrl is null, and exceptions are only logged.
     */
    private void sendReport(int action, int value){

        try{

            if(!loaded){
                LogUtil.getInstance().error(getClass(), "Failed to send 3D Ad impression.");
                return;
            }

            String requestUrl = null;

            if(viewUrl != null){

                // Stamped here, so {END} is the time of this report.
                endTime = dateFormat.format(new Date());

                requestUrl = viewUrl;

                // startTime stays null until the timer has started, and {START} is then left
                // unreplaced.
                if(startTime != null) requestUrl = requestUrl.replace("{START}", startTime+"");

                if(endTime != null) requestUrl = requestUrl.replace("{END}", endTime+"");

                switch(action){
                case 0:
                    requestUrl = requestUrl.replace("{IRCNT}", value+"");
                    break;
                case 1:
                    requestUrl = requestUrl.replace("{DURATION}", value+"");
                    break;
                }

                if(requestUrl != null){
                    LogUtil.getInstance().debug(getClass(), "[GI] sendReport ["+action+"] : "+requestUrl);
                    new HttpRequestTask().execute(requestUrl, null, HttpRequestTask.HttpMethod.GET);
                }
            }

        }catch(Exception e){
            LogUtil.getInstance().exception(getClass(), e);
        }

    }

    /**
     * Looks up rule "idx"+indexNo and acts on its action_no. Only 03 (dial the number), 05 (click
     * through handleClick and notify the listener) and 07 (count an interaction) have an effect
     * here; other codes fall through.
     */
    private void performAction(String indexNo){

        String advrts_actn_cd = null;
        String actn_val = null;

        try{

            advrts_actn_cd = rules.getJSONObject("idx"+indexNo).getString("action_no");
            actn_val = rules.getJSONObject("idx"+indexNo).optString("action_value", "");

        } catch (Exception e) {
            LogUtil.getInstance().exception(getClass(), e);
        }

        LogUtil.getInstance().debug(getClass(), "[GI] performAction indexNo : "+indexNo+", advrts_actn_cd : "+advrts_actn_cd+", actn_val : "+actn_val);

        // A missing rule or failed lookup leaves the code null and ends here. A present code with
        // a missing value gets an empty value.
        if(advrts_actn_cd == null) return;

        if(advrts_actn_cd.equals("01")){

        }else if(advrts_actn_cd.equals("02")){

        }else if(advrts_actn_cd.equals("03")){ // 03 : 전화걸기

            if(!actn_val.equals("")){
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + actn_val));
                // Starting an activity from a context that is not an Activity needs
                // FLAG_ACTIVITY_NEW_TASK, and the full-screen constructor accepts any Context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

        }else if(advrts_actn_cd.equals("04")){

        }else if(advrts_actn_cd.equals("05")){

            if(!actn_val.equals("")){

                // Passes action_value as the click target for this placement. The listener is
                // notified only when that value is non-empty.
                AdlibPlatformManager.getInstance().handleClick(context, actn_val, placementId, 4, 100, 3);

                if(listener != null) listener.onClicked();
            }

        }else if(advrts_actn_cd.equals("06")){

        }else if(advrts_actn_cd.equals("07")){

            try{
                int interactionCnt = 0;
                // Rule index n increments slot n-1. An index of 0, above 10 or not a number throws
                // inside this try and is logged without counting.
                int idx = Integer.parseInt(indexNo);
                interactionCounts[idx-1]++;
                for(int i=0;i<interactionCounts.length;i++){
                    interactionCnt += interactionCounts[i];
                }
                if(interactionCnt > 0) hasInteraction = true;
                LogUtil.getInstance().debug(getClass(), "interactionCnt >> "+interactionCnt+", chkInteractionCnt >>"+interactionThreshold);
                // The test is equality, so the report goes out once, when the total across all
                // indexes first reaches the threshold. With threshold 3, the third interaction
                // sends IRCNT=3 and later ones send nothing. A threshold of 0 or less is never
                // matched.
                if(interactionCnt == interactionThreshold) sendReport(0, interactionCnt);

            }catch(Exception e){
                LogUtil.getInstance().exception(getClass(), e);
            }
        }

    }

    /**
     * Deletes depth first and returns false at the first child that fails, leaving the rest in
     * place. Otherwise it returns the result of deleting the top entry.
     */
    private boolean deleteRecursive(File fileOrDirectory) {

        boolean rst = false;

        if (fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list()) {
                rst = deleteRecursive(new File(fileOrDirectory, child));
                if(!rst) return rst;
            }

        // A directory can only be deleted once it is empty, which is why the children go first.
        rst = fileOrDirectory.delete();
        return rst;
    }

    /**
     * Reads a flag from the "dravibexPref" preferences and returns false when there is no context
     * or the read fails.
     */
    private boolean getBooleanPref(String key) {
        boolean rlt = false;
        try {
            synchronized (this) {
                if (context != null) {
                    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    rlt = prefs.getBoolean(key, false);
                }
            }
        } catch (Exception e) {
            LogUtil.getInstance().exception(getClass(), e);
        }
        return rlt;
    }

    /**
     * Sends the per-index interaction counts, with each {IDXnn} replaced by the count of its slot.
     * For example, counts of 2 in slot 0 and 1 in slot 9 give {IDX01}=2 and {IDX10}=1. Unlike
     * sendReport, this does not wait for loaded.
     */
    private void sendInteractionReport(){

        try{
            if(interactionUrl != null){
                String requestUrl = interactionUrl;
                for(int i=0;i<interactionCounts.length;i++){
                    // placeholders use two-digit indexes: {IDX01} ... {IDX10}
                    if(i < 9){
                        // Slots 0 to 8 map to IDX01 to IDX09.
                        requestUrl = requestUrl.replace("{IDX0"+(i+1)+"}", interactionCounts[i]+"");
                    }else{
                        requestUrl = requestUrl.replace("{IDX"+(i+1)+"}", interactionCounts[i]+"");
                    }
                }
                LogUtil.getInstance().debug(getClass(), "[GI] sendReport [transInteractionURL] : "+requestUrl);
                new HttpRequestTask().execute(requestUrl, null, HttpRequestTask.HttpMethod.GET);
            }
        }catch(Exception e){
            LogUtil.getInstance().exception(getClass(), e);
        }

    }

    /**
     * Parses the ad JSON and starts the 3D view, returning a status string. "0" means the view was
     * added; "1" means the engine or pak is missing; "5" means an exception occurred or no
     * container was found; other values come from ViewDravibex. Every non-"0" path calls destroy().
     */
    public final String loadAd(Object obj) {

        String rlt = "";

        try {

            // A non-JSONObject argument, or a missing "ad" key, throws to the outer catch and
            // returns "5".
            JSONObject json = (JSONObject) obj;

            JSONObject ad = json.getJSONObject("ad");

            // 노출시간
            try{
                // A missing or non-integer value keeps the default of 3 seconds.
                if(!ad.isNull("cg_time")) displayTime = ad.getInt("cg_time"); // 광고 노출 시간
            }catch(Exception e){
                // skip
            }

            try{
                if(!ad.isNull("cg_ircnt")) interactionThreshold = ad.getInt("cg_ircnt");
            }catch(Exception e){
                // skip
            }

            // 노출 트래킹 URL
            impUrl = ad.getString("imp");

            try{
                // rule, view and interaction are optional, and each failure is ignored on its own.
                rules = ad.getJSONObject("rule");
            }catch(Exception e){
                // skip
            }

            try{
                viewUrl = ad.getString("view");
            }catch(Exception e){
                // skip
            }

            try{
                interactionUrl = ad.getString("interaction");
            }catch(Exception e){
                // skip
            }

            if(!ad.isNull("expand")) expandUrl = ad.getString("expand"); // 패키지 확장 트래킹 URL

            if(!ad.isNull("pkg_type")) pkgType = ad.getString("pkg_type"); // 패키지 타입

            if(!ad.isNull("pkg_repeat")) pkgRepeat = ad.getInt("pkg_repeat"); // 패키지 반복 노출

            // 3D 라이브러리 확인
            int i_ver = AdlibPlatformManager.getInstance().engineInfo.getEngineVersion();
            String i_path = AdlibPlatformManager.getInstance().engineInfo.getEnginePath();

            LogUtil.getInstance().debug(getClass(), "i ver >>> "+i_ver);
            LogUtil.getInstance().debug(getClass(), "i path >>> "+i_path);

            LogUtil.getInstance().debug(getClass(), "i pakpath >>> "+json.getString("pak_path"));

            // An engine version of 0 or a null engine path returns "1". A missing pak_path makes
            // getString throw, which the outer catch turns into "5".
            if(i_ver == 0 || i_path == null || json.getString("pak_path") == null){
                destroy();
                return "1";
            }

                // 엔진 폴더 제거
                if (!getBooleanPref("4.300")) {

                    try {
                        if (context != null) {

                            String engineVersion = AdlibPlatformManager.getInstance().engineInfo.getEngineVersion()+"";
                            // Deletes the folder named "tridadrra" plus the engine version under
                            // the app's files directory, and stores the outcome under key "4.300".
                            // A failed delete stores false, so the deletion is retried on the next
                            // load. When the folder is absent, nothing is stored and the check
                            // runs again on every load.
                            File engineDir = new File(context.getFilesDir().getAbsolutePath() + "/tridadrra" + engineVersion);
                            if(engineDir.exists() && engineDir.isDirectory()){
                                boolean status = deleteRecursive(engineDir);
                                try {
                                    // The flag is written only when placementId is non-null.
                                    if (context != null && placementId != null) {
                                        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("4.300", status);
                                        editor.commit();
                                    }
                                } catch (Exception e) {
                                    LogUtil.getInstance().exception(getClass(), e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            // Engine version and path, plus the ad's pak path, passed to the view's start call.
            Map<String, String> map = new HashMap<String, String>();
            map.put("ENGINE_VERSION", AdlibPlatformManager.getInstance().engineInfo.getEngineVersion()+"");
            map.put("ENGINE_PATH", AdlibPlatformManager.getInstance().engineInfo.getEnginePath());
            map.put("CONTENTS_PATH", json.getString("pak_path"));

            if (iconAlign != null) {
                // After the icon's replays are used up, switches to the UI thread, queues removal
                // of the view on the main looper, stops the timer, and asks the controller for the
                // next ad. Because removal is only posted, refresh is called before the view is
                // actually removed.
                hideRunnable = new Runnable() {

                    @Override

                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                                try{
                                    if (dravibexView != null) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable(){
                                            @Override
                                            public void run() {
                                                // Checked again because destroy may have cleared the
                                                // view between the post and this run.
                                                if(dravibexView == null) return;
                                                if(adContainer!=null) adContainer.removeView(dravibexView);
                                                dravibexView.onPause();
                                                dravibexView.onDestroy();
                                                dravibexView.release();
                                                dravibexView = null;
                                            }
                                        });
                                    }
                                }catch (Exception e){

                                }

                                stopTimer();
                                // controller is non-null here, because only the icon constructor
                                // sets iconAlign.
                                controller.refresh();
                            }
                        });
                    }
                };
            }

            if (dravibexView == null) {
                dravibexView = new ViewDravibex(context);
                // A full-screen frame hides the view's close control.
                dravibexView.hideClose = fullScreen;
            }

            if(iconAlign == null){
                dravibexView.contentType = "FULL";
                rlt = dravibexView.start(context, this, map);
            }else{
                // Any other alignment leaves rlt empty, so the view is destroyed and "" is
                // returned.
                if(iconAlign == AdlibConfig.IconAlign.BOTTOM_LEFT){
                    rlt = dravibexView.startIcon(context, this, map, "LEFT");
                }else if(iconAlign == AdlibConfig.IconAlign.BOTTOM_RIGHT){
                    rlt = dravibexView.startIcon(context, this, map, "RIGHT");
                }
            }

            LogUtil.getInstance().debug(getClass(), "[GI] rlt : "+rlt);

            if (rlt != null && rlt.equals("0")) {
                if (adContainer == null) {
                    ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                    ViewGroup rootLayout = null;
                    // first child that is a ViewGroup
                    for (int i = 0; i < content.getChildCount(); i++) {
                        try {
                            // A child that is not a ViewGroup fails the cast, and the loop moves
                            // on to the next child.
                            rootLayout = (ViewGroup) content.getChildAt(i);
                            break;
                        } catch (Exception e) {

                        }
                    }

                    if (rootLayout == null) {
                        destroy();
                        rlt = "5";
                        return rlt;
                    }

                    // The parent must be a FrameLayout; otherwise the cast throws and the outer
                    // catch returns "5".
                    adContainer = (FrameLayout) rootLayout.getParent();
                }

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // The view fills the whole container.
                adContainer.addView(dravibexView, layoutParams);

                rlt = "0";

            } else {
                destroy();
            }
        } catch (Exception e) {
            LogUtil.getInstance().exception(getClass(), e);
            rlt = "5";
        }

        return rlt;
    }

    /**
     * Cancelling and purging stops any further ticks. The null ticker lets the next trigger "3"
     * create a new timer.
     */
    final void stopTimer() {
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            if (ticker != null) {
                ticker = null;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public final void pause(){
        if(dravibexView!=null){
            dravibexView.onPause();
        }
    }

    public final void resume(){
        if(dravibexView!=null){
            dravibexView.onResume();
        }
    }

    /**
     * Can be called from any thread and more than once. View teardown is posted to the main looper
     * and checks for null again, and exceptions from the owner cleanup are swallowed so stopTimer
     * still runs.
     */
    public final void destroy(){

        try{

            if(dravibexView != null){

                new Handler(Looper.getMainLooper()).post(new Runnable(){
                    @Override
                    public void run() {
                        if(dravibexView == null) return;
                        if(adContainer!=null) adContainer.removeView(dravibexView);
                        dravibexView.onPause();
                        dravibexView.onDestroy();
                        dravibexView.release();
                        dravibexView = null;
                    }
                });

            }

            // Clears the owner's reference to this frame and stops its loader, so no further ad
            // callbacks reach it.
            if(controller != null){
                controller.iconAd.dravibexFrame = null;
                controller.dravibexLoader.stop();
            }
            if(holder != null){
                holder.dravibexAd.dravibexFrame = null;
                holder.dravibexLoader.stop();
            }

        }catch (Exception e){

        }

        stopTimer();

    }

    /**
     * Reapplies the view's current content type and content id.
     */
    public final void applyContentType(){
        if(dravibexView != null) dravibexView.setContentType(dravibexView.contentType, dravibexView.contentId);
    }

    /**
     * Type 100 carries view events as message codes, type 200 carries "close" or a rule index, and
     * type 300 closes on "0". All triggers are ignored once the view has been destroyed.
     */
    @Override
    public void onTrigger(int type, final String message) {
        LogUtil.getInstance().debug(getClass(), "[GI] onTrigger message : "+message+", result : "+type);
        if(dravibexView == null) return;
        switch(type){
        case 100:
            if (message.equals("1")) {
                View view = new View(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
                view.setLayoutParams(params);
                view.setVisibility(View.INVISIBLE);

            } else if (message.equals("2")) {

            } else if (message.equals("3")) {

                try{
                    // 노출리포트 발송
                    if(impUrl != null){
                        // The no-argument Handler binds to the calling thread's Looper, so this
                        // trigger must arrive on a thread that has one. Only message 2 sets
                        // loaded.
                        new HttpRequestTask(new Handler(){
                            public void handleMessage(
                                    Message msg) {
                                switch (msg.what) {
                                case 2:

                                    loaded = true;

                                    break;
                                }
                            }
                        }).execute(impUrl, null, HttpRequestTask.HttpMethod.GET);
                    }
                }catch(Exception e){
                    //
                }

                if(pkgRepeat>0) repeatCount++;

                // Only one timer runs at a time. A repeated "3" while it runs resends the
                // impression and bumps repeatCount, but does not restart timing.
                if (ticker == null) {

                    ticker = new TimerTask() {
                        @Override
                        public void run() {

                            // Each tick is posted to the main looper, so the counter, the report
                            // and stopTimer run on the same thread as the other UI work. The first
                            // tick fires after one second.
                            new Handler(Looper.getMainLooper()).post(new Runnable(){
                                @Override
                                public void run() {
                                    if (!paused) {

                                        elapsedSeconds++;

                                        // With the default displayTime 3, the ticks at 1, 2 and 3
                                        // seconds bring the count to 3, and the third tick sends
                                        // DURATION=3.
                                        if(elapsedSeconds == displayTime){
                                            sendReport(1, elapsedSeconds);
                                            stopTimer();
                                        }

                                    }
                                }
                            });
                        }
                    };
                    timer = new Timer();
                    timer.schedule(ticker, 1000, 1000);

                    startTime = dateFormat.format(new Date());
                }

            } else if (message.equals("4")) {
                // Only icon ads that have not expanded handle this trigger.
                if(iconAlign != null && !expanded){

                    if(pkgRepeat == 0){

                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if(!expanded && dravibexView != null){
                                    dravibexView.replay();
                                }
                            }
                        });

                    }else{

                        // Below the limit a replay runs; at exactly the limit a hide is scheduled
                        // one second later; above it nothing happens. For example, with pkgRepeat
                        // 2 and only "3"/"4" triggers, the first pair gives a count of 1 and a
                        // replay, and the second pair gives 2 and the hide.
                        if(repeatCount < pkgRepeat){

                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if(!expanded && dravibexView != null){
                                        dravibexView.replay();
                                    }
                                }
                            });

                        }else if(repeatCount <= pkgRepeat){
                            // Removes any pending hide first, so only one is ever queued.
                            if(handler != null) handler.removeCallbacks(hideRunnable);
                            handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(hideRunnable, 1000);
                        }

                    }

                }
            } else if (message.equals("5")) {

                if(pkgRepeat != 0) repeatCount++;

            } else if (message.equals("6") || message.equals("7") || message.equals("9")) {

                // Triggers "6", "7" and "9" pause the view's rendering.
                if(dravibexView != null){
                    dravibexView.onPause();
                }

            } else if (message.equals("8")) {

                // Sends the interaction counts only after at least one action "07" rule has been
                // counted.
                if (hasInteraction) {
                    sendInteractionReport();
                }

            } else if (message.equals("10")) {

                // Expand리포트 발송
                expanded = true;
                // With expanded set, later "4" triggers neither replay nor hide.
                pkgRepeat = -1;

                try {
                    if (expandUrl != null) {
                        LogUtil.getInstance().debug(getClass(), "[GI] sendReport [expandURL] : " + expandUrl);
                        new HttpRequestTask().execute(expandUrl, null, HttpRequestTask.HttpMethod.GET);
                    }

                } catch (Exception e) {
                    LogUtil.getInstance().exception(getClass(), e);
                }

            } else if (message.equals("11")) {

            }
            break;
        case 200:
            if (message.equals("close")) {

                if(listener != null) listener.onClosed();

                destroy();

            } else {

                // The message is used as the rule index, so "3" looks up "idx3".
                performAction(message);

            }
            break;
        case 300:

            // Any other message with type 300 is ignored.
            if(message.equals("0")){
                if(listener != null) listener.onClosed();

                destroy();
            }

            break;
        }
    }

}
