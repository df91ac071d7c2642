/*
 * Embeds a 3D ad engine in a LinearLayout and turns its events into numbered listener triggers.
 * start reads the engine version, engine path and contents path from a map, builds a root
 * RelativeLayout and two main-looper handlers, then has TriDLoader prepare the engine. Loader
 * messages drive the rest: message 0 builds the contents view and menu and loads the contents
 * path, and message 100 (sent once the engine notifies "ready") starts playback. Engine key/value
 * notifications become listener.onTrigger(code, message) calls, with 100 for status, 200 for
 * actions, 300 for close and 500 for gyro and mic. Sound and vibrate flags start from the ringer
 * mode and are shared by the menu icon and the engine's "sound" notifications; menu taps come back
 * through onResult.
 */
package com.rentanix.adlib.dravibex.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.dravibex.util.DravibexConfig;
import com.rentanix.adlib.dravibex.util.DravibexLogger;
import com.rentanix.adlib.dravibex.util.StringDefaults;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ViewDravibex extends LinearLayout implements IntCallback {
	/**
	 * Set by the constructors and used later to build the loader, menu and contents view, so a
	 * constructor must have run before start.
	 */
	Context context;
	RelativeLayout rootLayout;
	ViewTriDContentsView contentsView;
	ViewDravibexMenu menu;

	/**
	 * Both handlers are created in start before prepareEngine, because the TriDLoader constructor
	 * is given them.
	 */
	Handler messageHandler;
	Handler stateHandler;

	/**
	 * The three path fields come from the info map in start, and an empty value makes start return
	 * "1".
	 */
	String engineVersion = "";
	
	String enginePath = "";

	String contentsPath = "";
	
	TriDLoader loader;
	ViewOnDravibexListener listener;
	
	/**
	 * vibrateMode only changes which menu icon is shown, while soundOff alone decides the "sound"
	 * value sent to the engine.
	 */
	private boolean vibrateMode = false;
	private boolean soundOff = false;
	
	/**
	 * Set when the engine notifies play/tap or play/ready; the 4-second timer armed in message 0
	 * reports "6" while it is still false.
	 */
	boolean engineReady = false;

	/**
	 * Stays "FULL" unless startIcon sets "ICON"; setContentType resends it to the engine after
	 * each play and replay.
	 */
	public String contentType = "FULL";
	public String contentId = "";
	String dataPath = "";

	/**
	 * When true, showMenu registers no close icon, so layoutMenu places only the sound and replay
	 * icons.
	 */
	public boolean hideClose = false;
	
	protected ViewOnDravibexListener engineListener = new ViewOnDravibexListener(){
		@Override
		public void onTrigger(final int type, final String message) {
			DravibexLogger.logInfo("result : " + String.valueOf(type));
			DravibexLogger.logInfo("message : " + message);
			if(listener != null)
				listener.onTrigger(type, message);
		}
		
	};
	
	public ViewDravibex(Context context) {
		super(context);
		this.context = context;
	}

	public ViewDravibex(Context context, AttributeSet attrs){
		super(context, attrs);
		DravibexLogger.logVerbose("{");
		this.context = context;
		DravibexLogger.logVerbose("}");
	}

	// Sets up the menu icons and places them at the given relative height.
	private void showMenu(float top){
		if(!hideClose)
			menu.setClosePath("adlib/dravibex_btn_close.png");
		menu.setReplayPath("adlib/dravibex_btn_replay.png");
		// The sound icon is registered through updateSound before layoutMenu runs, because
		// layoutMenu only places icons whose path has been set.
		updateSound();
		menu.layoutMenu(top);
	}

	/**
	 * The icon is chosen with vibrate first, then off, then on: with vibrateMode and soundOff both
	 * true the menu shows the vibrate icon and the engine gets "off". Both targets are
	 * null-checked, so this can run before the views exist.
	 */
	final void updateSound(){
		DravibexLogger.logVerbose("{");
		String soundPath = "adlib/dravibex_sound_on.png";
		if(vibrateMode){
			soundPath = "adlib/dravibex_vib_mode.png";
		}else if(soundOff){
			soundPath = "adlib/dravibex_sound_off.png";
		}
		if(menu != null)
			menu.setSoundPath(soundPath);
		if(contentsView != null)
			contentsView.notify("sound", soundOff ? "off":"on");
		DravibexLogger.logVerbose("}");
	}
	
	/**
	 * Returns true only if the device reports OpenGL ES 2.0 or higher (reqGlEsVersion keeps the
	 * major version in its upper 16 bits, so 0x20000 is 2.0) and the new loader is ready or in
	 * state 0 or 1.
	 */
	private boolean prepareEngine(){
		DravibexLogger.logVerbose("{");
		DravibexLogger.logVerbose("{");
		boolean support;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo deviceInfo = 
			manager.getDeviceConfigurationInfo();
		support =  
		    (deviceInfo.reqGlEsVersion >= 0x20000) ? true : false;
		DravibexLogger.logVerbose("}");
		boolean result = false;
		if(support){
			if(context == null){
				DravibexLogger.logError("context is null");
			}else{
				DravibexConfig.getInstance();
				loader = new TriDLoader(context, messageHandler, engineVersion, enginePath, stateHandler, DravibexConfig.isLocalMode());
			}
			if(loader != null){
				result = loader.ready();
				// When ready() is false, states 0 and 1 still count as success; any other state,
				// or an exception from getState, leaves result false, and start then returns "4".
				if(!result){
					try{
						int state = loader.getState();
						DravibexLogger.logVerbose("state ::: " + state);
						if(state == 0 || state == 1){
							result = true;
						}
						DravibexLogger.logInfo("state : " + String.valueOf(state));
					}catch(Exception e){}
				}
			}
		}else{
			DravibexLogger.logError("Check the GLES version used by an application");
		}
		DravibexLogger.logInfo("resut : " + String.valueOf(result));
		DravibexLogger.logVerbose("}");
		return result;
	}
   
	/**
	 * Returns "1" if any of the three map values is empty, "2" if setup throws, "4" if
	 * prepareEngine fails and "0" otherwise. infoMap must be non-null. The listener is stored and
	 * told "1" before any view or handler is created.
	 */
	public final String start(final Context parentContext, ViewOnDravibexListener dravibexListener, Map<String, String> infoMap){
		DravibexLogger.logVerbose("{");
		String result;
		StringDefaults.getInstance();
		engineVersion = StringDefaults.orDefault(infoMap.get("ENGINE_VERSION"), "");
		StringDefaults.getInstance();
		enginePath = StringDefaults.orDefault(infoMap.get("ENGINE_PATH"), "");
		StringDefaults.getInstance();
		contentsPath = StringDefaults.orDefault(infoMap.get("CONTENTS_PATH"), "");
		if(engineVersion.equals("")){
			result = "1";
			DravibexLogger.logError("path does not exist");
		}else if(enginePath.equals("")){
			result = "1";
			DravibexLogger.logError("path does not exist");
		}else if(contentsPath.equals("")){
			result = "1";
			DravibexLogger.logError("path does not exist");
		}else{
			try{
				this.listener = dravibexListener;
				if(this.listener != null)
					this.listener.onTrigger(100, "1");
				// The root is attached by a runnable posted to the main looper, so it is not yet a
				// child when start returns; a failure there reports "7".
				rootLayout = new RelativeLayout(parentContext);
				rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				new Handler(Looper.getMainLooper()).post(new Runnable(){
					public void run(){
						try{
							addView(rootLayout);
						}catch(Exception e){	
							if(ViewDravibex.this.listener != null)
								ViewDravibex.this.listener.onTrigger(100, "7");
							DravibexLogger.logError("Exception : " + e.toString());
						}
					}
				});
				// Every callback here runs on the main thread; only message codes 100 and 0 are
				// acted on.
				messageHandler = new Handler(Looper.getMainLooper()){
					public void handleMessage(Message msg){
						DravibexLogger.logVerbose("{");
						DravibexLogger.logInfo("msg.what : " + msg.what);
						switch(msg.what){
						// Sent from onNotify on play/ready. Starts playback, sends the current
						// sound state and screen layout, then reports "3"; with no contents view
						// it reports "7" instead.
						case 100 : // engine ready
							if(contentsView == null) {
								if(ViewDravibex.this.listener != null){
									ViewDravibex.this.listener.onTrigger(100, "7");
									DravibexLogger.logError("triDContentsView is null");
								}
							} else {
								contentsView.notify("action", "play");
								contentsView.notify("sound", soundOff ? "off" : "on");
								setContentType(contentType, contentId);
								if(ViewDravibex.this.listener != null)
									ViewDravibex.this.listener.onTrigger(100, "3");
								DravibexLogger.logWarning("try play...");
							}
							break;
						// Loads the contents: arms a 4000 ms timer, works out the engine path,
						// builds a fresh menu and contents view if the engine file exists, then
						// calls goToApp with contentsPath.
						case 0 :
						{
							String path = contentsPath;
							DravibexLogger.logVerbose("{");
							DravibexLogger.logInfo("path : " + path);
							// The TimerTask runs on the Timer's own thread, not the main looper.
							new Timer().schedule(new TimerTask(){
								public void run(){
									if(!engineReady && listener != null){
										listener.onTrigger(100, "6");
										DravibexLogger.logError("no response from the engine");	
									}
								}
							}, 4000);
							// A contents path containing "banner" gets match-parent params and any
							// other path gets wrap-content; the result is kept in layoutParams.
							if(path.contains("banner"))
								ViewDravibex.this.layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
							else
								ViewDravibex.this.layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
							// Null key or value becomes "". play: tap and ready set engineReady,
							// ready reports "2", end reports "4", getDataPath sends dataPath back.
							// actn: close gives 300 "0" and any other value gives 200 with that
							// value. expend: start and complete give 100 "10" and "11". gyro
							// on/off give 500 "1"/"2", and mic on/off give 500 "3"/"4". The method
							// returns 0 for every key.
							OnNotifyListener onNotifyListener = new OnNotifyListener(){
								@Override
								public int onNotify(String key, String value) {
									if(key == null) key = "";
									if(value == null) value = "";
									DravibexLogger.logInfo("key : " + key);
									DravibexLogger.logInfo("value : " + value);
									if(key.equals("play")){
										if(value.equals("tap")){
											engineReady = true;
										}else if(value.equals("ready")){
											engineReady = true;
											if(listener != null)
												listener.onTrigger(100, "2");
											// Playback starts through message 100 on the handler,
											// not directly inside this callback.
											messageHandler.sendEmptyMessage(100);
											DravibexLogger.logWarning("ready");
										}else if(value.equals("end")){
											if(listener != null)
												listener.onTrigger(100, "4");
											DravibexLogger.logWarning("end");
										}else if(value.equals("getDataPath")){
											contentsView.notify("getData", dataPath);
										}
									}else if(key.equals("actn")){
										if(value.equals("")){
											DravibexLogger.logError("value does not exist");
										}else{
											if(value.equals("close")){
												if(listener != null)
													listener.onTrigger(300, "0");
											}else{
												if(listener != null)
													listener.onTrigger(200, value);
											}
										}
									}else if(key.equals("expend")) {
										if(value.equals("")){
											DravibexLogger.logError("value does not exist");
										}else if(value.equals("start")) {
											if(listener != null)
												listener.onTrigger(100, "10");
										}else if(value.equals("complete")) {
											if(listener != null)
												listener.onTrigger(100, "11");
										}
									}else if(key.equals("layout")) {
										// A value such as "0,0.8,1,0.2" gives four floats for
										// setTouchAdMode, and the second one (0.8) is also the
										// menu's relative top, so on a 1000 px tall menu the icons
										// sit at y 800. A value with any other number of parts is
										// ignored, and banner or icon contents get no menu.
										if(!value.equals("")) {
											String[] position = value.split(",");
											if(position.length == 4) {
												contentsView.setTouchAdMode(true, Float.valueOf(position[0]), Float.valueOf(position[1]), Float.valueOf(position[2]), Float.valueOf(position[3]));
												if(!contentsPath.contains("banner") && !contentsPath.contains("icon")) {
													showMenu(Float.valueOf(position[1]));
												}
											}
										}
									}else if(key.equals("point")){
										// point events are ignored
									}else if(key.equals("gyro")){
										if(value.equals("")){
											DravibexLogger.logError("value does not exist");
										}else{
											if(value.equals("on")){
												if(listener != null)
													listener.onTrigger(500, "1");
											}else if(value.equals("off")){
												if(listener != null)
													listener.onTrigger(500, "2");
											}
										}
									}else if(key.equals("mic")){
										if(value.equals("")){
											DravibexLogger.logError("value does not exist");
										}else{
											if(value.equals("on")){
												if(listener != null)
													listener.onTrigger(500, "3");
											}else if(value.equals("off")){
												if(listener != null)
													listener.onTrigger(500, "4");
											}
										}	
									}else{
										DravibexLogger.logError("Unknown key : " + key + " (value : " + value + ")");
									}
									return 0;
								}
							};
							// The loader is built again here if prepareEngine left none.
							if(loader == null){
								DravibexLogger.logDebug("tridloader is null");
								try{
									DravibexConfig.getInstance();
									loader = new TriDLoader(context, messageHandler, engineVersion, enginePath, stateHandler, DravibexConfig.isLocalMode());
								}catch(Exception e){
									DravibexLogger.logDebug("Exception : " + e.toString());
								}
							}
							if(loader == null){
								DravibexLogger.logError("tridloader is null");
							}else{
						        enginePath = loader.getEnginePath();
								localEngine = loader.isLocalEngine();
							}
							// With no path from the loader, the engine is looked for in the app
							// files directory; version "2" gives .../tridadrra2, and the engine is
							// marked not local.
							if(enginePath.equals("")){
								DravibexLogger.logInfo("tridloader is none : try set value...");
								enginePath = context.getFilesDir().getPath() + "/tridadrra" + engineVersion;
								localEngine = false;
							}
							DravibexLogger.logWarning("engine_path : " + enginePath);
							DravibexLogger.logWarning("is_local_engine : " + String.valueOf(localEngine));
							try{
								File engineFile= new File(enginePath);
								// An earlier contents view is released before new ones are built.
								// The runnable adds contents at index 0 and the menu at index 1,
								// so the menu lies above the engine view.
								if(engineFile.exists()){
									if(contentsView != null)
										contentsView.release();

									menu = new ViewDravibexMenu(context, ViewDravibex.this);

									contentsView = new ViewTriDContentsView(ViewDravibex.this.context, onNotifyListener, enginePath, localEngine);
									contentsView.setFocusable(true);
									contentsView.setFocusableInTouchMode(true);
									contentsView.setZOrderOnTop(true);
									contentsView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
									Looper mainLooper = Looper.getMainLooper();
									new Handler(mainLooper).post(new Runnable() {
										@Override
										public void run() {
											try {
												rootLayout.addView(contentsView, 0);
												rootLayout.addView(menu, 1);
											} catch (Exception e) {
												if (listener != null) {
													listener.onTrigger(100, "7");
												}
												DravibexLogger.logError("Exception : " + e.toString());
											}
										}
									});
								}else{
									if(listener != null)
										listener.onTrigger(100, "6");
									DravibexLogger.logError("internal-engine does not exist");
								}
							}catch(Exception e){
								if(listener != null)
									listener.onTrigger(100, "7");
								DravibexLogger.logError("Exception : " + e.toString());
							}
							// This runs even when the engine file was missing or construction
							// failed, and then uses an earlier contentsView if there is one.
							if(contentsView != null){
								contentsView.setVisibility(View.VISIBLE);
								contentsView.goToApp(path, null);
								DravibexLogger.logWarning("gotoapp [" + path + "]");
							}
							DravibexLogger.logVerbose("}");
						}
							break;
						default:break;
						}
						DravibexLogger.logVerbose("}");
					}
				};
				// Each message reads the loader state whatever msg.what is, and only state 2 sends
				// an outward trigger ("9").
				stateHandler = new Handler(Looper.getMainLooper()){
					public void handleMessage(Message msg){
						DravibexLogger.logVerbose("{");
						DravibexLogger.logInfo("msg.what : " + msg.what);
						int state = loader.getState();
						switch(state){
						case 0 :
							break;
						case 1 :
							break;
						case 2 :
							if(listener != null)
								listener.onTrigger(100, "9");
							break;
						default:break;
						}
						DravibexLogger.logInfo("triDLoader state : " + String.valueOf(state));
						DravibexLogger.logVerbose("}");
					}
				};
				rootLayout.setVisibility(View.VISIBLE);


				// The ringer mode sets the sound flags only when the engine could be prepared.
				if(prepareEngine()){
					autoSoundSetting(context);
					result = "0";
				}else{
					result = "4";
				}
			}catch(Exception e){
				result = "2";
				DravibexLogger.logError("Exception : " + e.toString());
			}
		} 
		DravibexLogger.logInfo("result : " + result);
		DravibexLogger.logVerbose("}");
		return result;
	}
		
	/**
	 * The type and id are set before start, so setContentType in message 100 sends the ICON
	 * layout.
	 */
	public final String startIcon(final Context context, ViewOnDravibexListener listener, Map<String, String> infoMap, String id) {
		this.contentType = "ICON";
		this.contentId = id;
		return (start(context, listener, infoMap));
	}

	/**
	 * Drops the engine view, menu and root but keeps the listener and handlers, while onDestroy
	 * clears the listener.
	 */
	public final void release(){
		if(contentsView != null){
			contentsView.release();
			contentsView = null;
		}
		menu = null;
		if(rootLayout != null){
			rootLayout.removeAllViews();
			rootLayout = null;
		}
		removeAllViews();
	}

	@Override
	public final void onResult(int what) {
		switch(what){
		case 0 :
			if(listener != null)
				listener.onTrigger(300, "0");
			break;
		case 1 :
			contentsView.notify("Replay", "");
			contentsView.notify("sound", soundOff ? "off" : "on");
			setContentType(contentType, contentId);
			if(listener != null)
				listener.onTrigger(100, "5");
			break;
		case 2 :
			vibrateMode = false;
			soundOff = soundOff ? false : true;
			updateSound();
			if(menu != null)
				menu.redraw();
			break;
		}
	}
	
	/**
	 * Needs a contents view, so it only works after message 0 has built one.
	 */
	public final void replay(){
		contentsView.notify("Replay", "");
		contentsView.notify("sound", soundOff ? "off" : "on");
		setContentType(contentType, contentId);
		if(listener != null)
			listener.onTrigger(100, "5");
		DravibexLogger.logWarning("replay");
	}

	/**
	 * Reports "8" and releases the contents view only when both a contents view and a listener are
	 * present. The listener is cleared in every case, so later engine events are not reported.
	 */
	public void onDestroy(){
		DravibexLogger.logVerbose("{");
		if(contentsView != null && listener != null){
			if(listener != null)
				listener.onTrigger(100, "8");
			contentsView.release();
		}
		listener = null;
		DravibexLogger.logVerbose("}");
	}
	
	public void onPause(){
		DravibexLogger.logVerbose("{");
		if(contentsView != null){
			contentsView.onPause();
		}
		DravibexLogger.logVerbose("}");
	}

	/**
	 * The sound state is sent again on resume, since the ringer or toggle may have changed while
	 * paused.
	 */
	public void onResume(){
		DravibexLogger.logVerbose("{");
		if(contentsView != null){
			contentsView.onResume();
			updateSound();
			if(!contentsView.isFocused())
				contentsView.requestFocus();
			contentsView.requestRender();
		}
		DravibexLogger.logVerbose("}");
	}

	/**
	 * Assigned in message 0 of messageHandler.
	 */
	RelativeLayout.LayoutParams layoutParams;
    /**
     * This field is static, so its value is shared by all ViewDravibex instances.
     */
    static boolean localEngine = false;

	/**
	 * For an ICON with id "a7" on a 320x480 view the string is "ICON,a7,320,480,1,1,0.3,0.3". A
	 * BANNER gives "BANNER,id,w,h", and any other type gives "FULL,w,h" without the id. Width and
	 * height are 0 until the view has been laid out.
	 */
	public void setContentType(String type, String id) {
		this.contentType = type;
		this.contentId = id;
		int w = getWidth();
		int h = getHeight();
		String layout;
		if(type.equals("ICON")) {
			layout = String.format("%s,%s,%s,%s,1,1,0.3,0.3", type, id, String.valueOf(w), String.valueOf(h)); 
		}else if(type.equals("BANNER")) {
			layout = String.format("%s,%s,%s,%s", type, id, String.valueOf(w), String.valueOf(h)); 
		}else{
			layout = String.format("FULL,%s,%s", String.valueOf(w), String.valueOf(h)); 
		}
		if(contentsView != null) {
			contentsView.notify("screenLayout", layout);
		}
	}

	/**
	 * Silent turns sound off, vibrate turns sound off and shows the vibrate icon, and normal turns
	 * sound on. An unknown mode leaves both flags unchanged, and active music forces sound off
	 * whatever the ringer mode is.
	 */
	private void autoSoundSetting(final Context context) {
		DravibexLogger.logVerbose("{");
		int audioStatus = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		switch (audioStatus) {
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
				DravibexLogger.logInfo("AudioManager.getRingerMode() : " + String.valueOf(audioStatus));
				break;
		}
		if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
			DravibexLogger.logWarning("music active");
			soundOff = true;
		}
		DravibexLogger.logVerbose("}");
	}
	
}
