/*
 * Hosts a 3D ad player inside a LinearLayout. start reads the engine version, engine path and
 * contents path from params, adds a full-size RelativeLayout, builds two main-looper handlers and
 * a TriDLoader, and sets the first sound state from the ringer mode. Message 0 on playHandler
 * creates a TriDContentsView for the engine path and opens the contents path in it. The contents
 * report back through an OnNotifyListener, and a "ready" event posts message 100, which starts
 * playback and, for non-banner contents, adds replay, sound and close buttons. Progress and errors
 * reach the caller as onTrigger codes, 100 with a step string or 200 with an action, and the host
 * activity is expected to forward onPause, onResume and onDestroy.
 */
package com.rentanix.adlib.dravibex.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDContentsView;
import com.rentanix.adlib.adrra.trid.TriDLoader;
import com.rentanix.adlib.dravibex.util.DravibexConfig;
import com.rentanix.adlib.dravibex.util.DravibexLogger;
import com.rentanix.adlib.dravibex.util.StringDefaults;
import com.rentanix.adlib.platform.AdlibPlatformManager;

import java.io.File;
import java.util.Map;
import java.util.Timer;

public class ViewDravibexOld extends LinearLayout {
    /**
     * Stored by the constructor and used for dp conversion, system services, the loader and the
     * contents view.
     */
    Context context;
	/**
	 * Set by start or setActivity; setDim and the UI-thread posts depend on it.
	 */
	Activity activity;
	
	/**
	 * A new instance is made on each start call and added to this view on the UI thread; the
	 * button bar goes inside it.
	 */
	RelativeLayout rootLayout;
	/**
	 * Chosen in message 0: a banner gets full width and 50dp height, anything else wraps its
	 * content.
	 */
	RelativeLayout.LayoutParams layoutParams;
	
	private LinearLayout buttonBar;
	
	TriDLoader loader;
	
	/**
	 * The caller's callback; onDestroy sets it to null, which is why every trigger checks it
	 * first.
	 */
	ViewOnDravibexListener listener;
		
	String engineVersion = "";
	/**
	 * May be replaced in message 0 by the loader's path or by a fallback under the app files
	 * directory.
	 */
	String enginePath = "";
	private String contentsPath = "";
	        
    TriDContentsView contentsView;

    /**
     * vibrateMode only picks the button icon, while soundOff is the value sent to the contents as
     * "sound" on or off.
     */
    boolean vibrateMode = false;
    boolean soundOff = false;
    /**
     * Set to true once the contents report "tap" or "ready".
     */
    boolean started = false;
    
	private ImageView soundButton;
	/**
	 * Given in dp and converted with dpToPx when the buttons are built.
	 */
	private int buttonSize = 35;
	/**
	 * Static, so every instance shares it and the last message 0 to run decides its value.
	 */
	static boolean localEngine = false;
	
	
	/**
	 * Logs each trigger, then passes it on only while listener is still set.
	 */
	protected ViewOnDravibexListener forwardListener = new ViewOnDravibexListener() {		
		@Override
		public final void onTrigger(final int resultCode, final String message) {			
			DravibexLogger.logInfo("result : " + String.valueOf(resultCode));
			DravibexLogger.logInfo("message : " + message);
			
			if (listener != null) {
				listener.onTrigger(resultCode, message);
			}
			
		}
	};

	
	
	/**
	 * Created in start before initLoader, because the TriDLoader constructor receives it; message
	 * 0 builds the view and message 100 starts playback.
	 */
	Handler playHandler;
	
	Handler loaderHandler;
	
	/**
	 * Only stores the context; no views, handlers or loader exist until start runs.
	 */
	public ViewDravibexOld(final Context context, final AttributeSet attrs) {
		super(context,attrs);
        DravibexLogger.logVerbose("{");
		
        this.context = context;
				
        DravibexLogger.logVerbose("}");
	}


	/**
	 * Sets the sound button icon from the two flags and tells the contents whether sound is on;
	 * any exception is logged rather than thrown.
	 */
	final void updateSoundButton() {
	    DravibexLogger.logVerbose("{");
		
	    try {
	        
	        // Checked first because vibrate ringer mode also sets soundOff, and the vibrate icon
	        // must win over the sound-off icon.
	        if ( vibrateMode ) {	            
	            AdlibPlatformManager.getInstance().displayImage("assets://adlib/dravibex_vib_mode.png", soundButton);
	        } else if ( soundOff ) {	            
	            AdlibPlatformManager.getInstance().displayImage("assets://adlib/dravibex_sound_off.png", soundButton);
	        } else {
	            AdlibPlatformManager.getInstance().displayImage("assets://adlib/dravibex_sound_on.png", soundButton);
	        }
		
	        if( contentsView != null ) {
                // Only soundOff reaches the contents; vibrateMode has no effect on playback.
                contentsView.notify("sound", (soundOff?"off":"on"));
            }
	    }
	    catch (final Exception e) {
	        DravibexLogger.logError("Exception : " + e.toString());
	    }
	    
	    DravibexLogger.logVerbose("}");
	}

	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncation, e.g. 35dp at density 2.0 gives
	 * 70.5, which becomes 70.
	 */
	public final int dpToPx( final int dp ) {
        
        return (int)((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }
	
	/**
	 * Returns "1" if any of the three params is empty, "4" if initLoader fails, "2" if setup
	 * throws, and "0" otherwise; the contents appear later, through the handlers.
	 */
	public final String start(final Activity activity, final ViewOnDravibexListener listener, final Map<String, String> params) {
		         
		DravibexLogger.logVerbose("{");
        
		// Runs before this.activity is assigned below, so on a first call it only works if
		// setActivity was used; any failure is ignored inside setDim.
		this.setDim();
		
		String result = "0"; //초기화 시작.
		
		StringDefaults.getInstance();
		this.engineVersion = StringDefaults.orDefault(params.get("ENGINE_VERSION"), "");
		StringDefaults.getInstance();
        this.enginePath = StringDefaults.orDefault(params.get("ENGINE_PATH"), "");
        StringDefaults.getInstance();
        this.contentsPath = StringDefaults.orDefault(params.get("CONTENTS_PATH"), "");
        
        // An empty value ends setup here with "1", before the activity or listener are stored and
        // before any trigger is sent.
        if( engineVersion.equals("") ) {
            DravibexLogger.logError("path does not exist");
            result = "1";
        } else if( enginePath.equals("") ) {
            DravibexLogger.logError("path does not exist");
            result  = "1";
        } else if( contentsPath.equals("") ) {
            DravibexLogger.logError("path does not exist");
            result  = "1";
        } else {
        
			
			this.activity = activity;
			
			try {
			    			   
			    
			    this.listener = listener;
			    
			    if( listener != null ) {
			        // Trigger "1" is sent synchronously, before any view has been added.
			        this.listener.onTrigger(100, "1");
			    }
			    			    
	            rootLayout = new RelativeLayout(activity);
	            rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	            
	            
	            // addView has to run on the UI thread; runOnUiThread runs it at once if start is
	            // already on that thread and posts it otherwise, and a failure becomes trigger
	            // "7".
	            activity.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            ViewDravibexOld.this.addView(rootLayout);
                            
                        }catch(Exception e) {
                            if( ViewDravibexOld.this.listener != null ) {
                                ViewDravibexOld.this.listener.onTrigger(100, "7");
                            }
                            DravibexLogger.logError("Exception : " + e.toString());
                        }
                    }
                });
	            
	            playHandler = new Handler(Looper.getMainLooper()) {
					      
					@Override
					public final void handleMessage(final Message msg) {					    
						DravibexLogger.logVerbose("{");
						DravibexLogger.logInfo("msg.what : " + msg.what);
						
						switch (msg.what) {
							// Message 0 builds the contents view for contentsPath and opens it.
							case 0:
							     {
							        final ViewDravibexOld owner = ViewDravibexOld.this;
				                    final String path = contentsPath;
                                
							        DravibexLogger.logVerbose("{");
					                DravibexLogger.logInfo("path : " + path);
							        
					                // The Timer runs AutoHideTask on its own background thread
					                // after 4000 ms.
					                new Timer().schedule(new AutoHideTask(owner), 4000);
									         
					                // Banner mode is detected only by the substring "banner"
					                // anywhere in the contents path.
					                if (path.contains("banner")) {
					                    int height = (int)owner.dpToPx(50);
					            
					                    owner.layoutParams = new RelativeLayout.LayoutParams(-1, height);					                  
						            }
						            else {
						                owner.layoutParams = new RelativeLayout.LayoutParams(-2, -2);					                  
						            }
				
					                final OnNotifyListener notifyListener = new OnNotifyListener() {
					                      
					                    @Override
					                    public final int onNotify(String key, final String value) {
					                        // A null key is turned into "" so the equals checks
					                        // below cannot throw on it.
					                        if (key == null) {
					                            key = "";
					                        }
					                        DravibexLogger.logInfo("key : " + key);
					                        DravibexLogger.logInfo("value : " + value);
					                        
					                        if (key.equals("play")) {
					                            if (value.equals("tap")) {
					                                // A tap sends the current sound state to the
					                                // contents again.
					                                owner.started = true;
					                                
													if( contentsView != null ) {
														contentsView.notify("sound", (soundOff?"off":"on"));
													}
						                        }
					                            else if (value.equals("ready")) {
					                                // On "ready" the step is reported as "2" and message
					                                // 100 is posted, so playback starts in a later pass
					                                // of the main looper and not inside this callback.
					                                owner.started = true;
					                                
					                                if( owner.listener != null ) {
														owner.listener.onTrigger(100, "2");
													}
													
													playHandler.sendEmptyMessage(100);
							
													DravibexLogger.logWarning("ready");
												
												}
							                    else if (value.equals("end")) {
													// The end of playback is reported as "4".
													if ( owner.listener != null ) {
														owner.listener.onTrigger(100, "4");
													}
												
													DravibexLogger.logWarning("end");
												}
							                }
					                        else if (key.equals("actn")) {
					                            if (value.equals("")) {
					                                DravibexLogger.logError("value does not exist");
					                            }
							                    else if (!(value.equals("close"))) {
					                                // Any non-empty action except "close" is passed on
					                                // as code 200 with the action as the message, e.g.
					                                // "x" becomes onTrigger(200, "x").
					                                if( owner.listener != null ) {
														owner.listener.onTrigger(200, value);
													}
												}
							                }
					                        else if( !(key.equals("point")) ) {
					                            // The "point" key is ignored without a log; any
					                            // other unknown key is logged as an error.
					                            DravibexLogger.logError("Unknown key : " + key + " (" + "value : " + value + ")");
					                        }
					                        
					                        // Returns 0 whatever the key or value.
					                        return 0;
					                    }
					                };
									         
					                // Reuses the loader made by initLoader; if it has to be built
					                // here and the constructor throws, loader stays null and the
					                // error is only logged.
					                if (loader == null) {
												DravibexLogger.logDebug("tridloader is null");
												
												try {
												    DravibexConfig.getInstance();
												    loader = new TriDLoader(context, playHandler, engineVersion, enginePath, loaderHandler, DravibexConfig.isLocalEngineEnabled() );
												}catch(Exception e) {
												    DravibexLogger.logDebug("Exception : " + e.toString());
												}
					                }
					
									if (loader == null) {
									    DravibexLogger.logError("tridloader is null");					                    
					                }
					                else {
					                  //엔진 정보 및 엔진 상태 정상 여부 확인
					                    owner.enginePath = loader.getEnginePath();					                    
					                    localEngine = loader.isLocalEngine();
					                    
					                }
					                
					                // Fallback path is the files directory plus "/tridadrra" plus
					                // the version, e.g. files dir "/f" and version "12" give
					                // "/f/tridadrra12", with localEngine forced to false.
					                if (      owner.enginePath.equals("")) {
					                	DravibexLogger.logInfo("tridloader is none : try set value...");
					                    
					                    final String modulePath = String.valueOf(owner.context.getFilesDir().getPath());
					                    
					                    owner.enginePath = new StringBuilder(modulePath).append("/tridadrra").append(owner.engineVersion).toString();
					                    localEngine = false;
					                }
					                
					                DravibexLogger.logWarning("engine_path : " + owner.enginePath);
					                DravibexLogger.logWarning("is_local_engine : " + String.valueOf(localEngine));
					                
					                try {
					                    final String engpath = owner.enginePath;
					                    
					                    // The contents view is only created when the engine path
					                    // exists on disk; otherwise trigger "6" is sent.
					                    if (new File(engpath).exists() ) {
												owner.contentsView = new TriDContentsView(owner.context, null, null, null, notifyListener, owner.enginePath, false, localEngine);
												owner.contentsView.setZOrderOnTop(false);
												
												owner.contentsView.setFocusable(true);
												owner.contentsView.setFocusableInTouchMode(true);
												
												// The view is created on this handler's thread and
												// then handed to ShowContentsRunnable on the
												// activity's UI thread.
												owner.activity.runOnUiThread(new ShowContentsRunnable(owner));
										}
									    else {
									        if( owner.listener != null ) {
												owner.listener.onTrigger(100, "6");
											}
											
									        DravibexLogger.logError("internal-engine does not exist");
										}
									}
									catch (final Exception e) {
									    // Any failure while building the view is reported as
									    // trigger "7".
									    if( owner.listener != null ) {
											owner.listener.onTrigger(100, "7");
										}
									    
									    DravibexLogger.logError("Exception : " + e.toString());
									}
									
									// Runs whenever contentsView is non-null, including a view
									// left by an earlier message 0 if creation failed this time.
									if (owner.contentsView != null) {
										owner.contentsView.setVisibility(VISIBLE);
										owner.contentsView.goToApp(path, null);
									}
									
									DravibexLogger.logWarning("gotoapp [" + path + "]");
									
									DravibexLogger.logVerbose("}");
							        break;
							    }
							// Message 100 starts playback; it is posted when the contents report
							// "ready".
							case 100:
							    // Without a view nothing plays and the handler stops here; trigger
							    // "7" is sent only if a listener is set.
							    if( contentsView == null ) {
							        if( ViewDravibexOld.this.listener != null ) {
										ViewDravibexOld.this.listener.onTrigger(100, "7");
										
										DravibexLogger.logError("triDContentsView is null");
									}
							        break;
							    }
				
				                // "play" is sent first, then the current sound state.
				                contentsView.notify("action", "play");
							    contentsView.notify("sound", (soundOff?"off":"on"));
				                
				                if (ViewDravibexOld.this.listener != null) {
				                    // Trigger "3" reports that playback was requested.
				                    ViewDravibexOld.this.listener.onTrigger(100, "3");
				                }
				
				                DravibexLogger.logWarning("try play...");
				
							    // Banner contents get no buttons.
							    if (!(contentsPath.contains("banner"))) {
				                    DravibexLogger.logVerbose("{");
				                    
				                    final Context btnContext = context;
				                    // E.g. 35dp at density 3.0 gives 105.5, which becomes 105 px
				                    // per side.
				                    final int size = dpToPx(buttonSize);
				                    
									final ImageView replayButton = new ImageView(btnContext);
									
									// This one params object is shared by all three buttons.
									final FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(size, size);
									
				                    
				                    replayButton.setLayoutParams(layoutParam);
				                    
				                    AdlibPlatformManager.getInstance().displayImage("assets://adlib/dravibex_btn_replay.png", replayButton);
				                    
				                    replayButton.setOnClickListener(new ReplayClickListener(ViewDravibexOld.this));
				                    
				                    
				                    // Kept in a field so updateSoundButton and onResume can change
				                    // its icon later.
				                    soundButton = new ImageView(btnContext);
				                    
				                    soundButton.setLayoutParams(layoutParam);
				
									updateSoundButton();
									
				                    // A tap leaves vibrate mode, flips soundOff, then refreshes
				                    // the icon and tells the contents.
				                    soundButton.setOnClickListener(new View.OnClickListener(){
										 @Override
										 public final void onClick(final View v) {
										     
											 final ViewDravibexOld owner = ViewDravibexOld.this;
										     
										     owner.vibrateMode = false;
											 owner.soundOff = !(owner.soundOff);
											 
											 owner.updateSoundButton();
										 }
				                    });
									
				                   
									final ImageView closeButton = new ImageView(btnContext);
									
									closeButton.setLayoutParams(layoutParam);
				                    
				                    AdlibPlatformManager.getInstance().displayImage("assets://adlib/dravibex_btn_close.png", closeButton);
				                    
				                    closeButton.setOnClickListener(new CloseClickListener(ViewDravibexOld.this));
									
									
									// A horizontal bar aligned right, holding replay, sound and
									// close in that order, added to rootLayout at full width and
									// content height.
									buttonBar = new LinearLayout(btnContext);
									
									final LinearLayout.LayoutParams layoutParam2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									
				                    
									buttonBar.setOrientation(LinearLayout.HORIZONTAL);
									buttonBar.setGravity(Gravity.RIGHT );
									
				                    buttonBar.addView(replayButton);
									buttonBar.addView(soundButton);
									buttonBar.addView(closeButton);
									
									rootLayout.addView(buttonBar, layoutParam2);
									
									DravibexLogger.logVerbose("}");
								}
								
								// Called again here, where this.activity has been set by start.
								setDim();
								
								break;
			
			
							default:
								break;
						}
				
						DravibexLogger.logVerbose("}");
					}
				};
				
				
				// Ignores msg.what and reads the loader state: 0 and 1 are only logged, 2 sends
				// trigger "9", and any other state is only logged; loader must already exist when
				// a message arrives.
				loaderHandler = new Handler(Looper.getMainLooper()) {
				    
					@Override
					public final void handleMessage(final Message msg) {
					    
						DravibexLogger.logVerbose("{");
						DravibexLogger.logInfo("msg.what : " + msg.what);
						
						final int state = loader.getState();
                        
                        switch( state ) {
                            case 0:
                            case 1:
								break;

                            case 2:
                                if( ViewDravibexOld.this.listener != null ) {
                                    ViewDravibexOld.this.listener.onTrigger(100, "9");
                                }
                        }
                        
                        DravibexLogger.logInfo("triDLoader state : " + String.valueOf(state));
						
						DravibexLogger.logVerbose("}");
					}
				};
				
				
				
				// rootLayout is made visible before the loader is set up.
				rootLayout.setVisibility(VISIBLE);
				
				
				// Runs only after both handlers exist, since the loader is built with them; on
				// failure start returns "4" and the sound defaults below are skipped.
				if( initLoader() == false ) result = "4";
				else {
					// Sound defaults from the device are only set for non-banner contents.
					if( contentsPath.contains("banner") == false ) {
					
						DravibexLogger.logVerbose("{");
						
						final AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
						
						final int mode = audioManager.getRingerMode();
						
						// Silent turns sound off without vibrate, vibrate sets both flags, normal
						// clears both.
						if( mode == AudioManager.RINGER_MODE_SILENT ) {
							DravibexLogger.logInfo("AudioManager.RINGER_MODE_SILENT");
							vibrateMode = false;
							soundOff = true;
						}
						else if( mode == AudioManager.RINGER_MODE_VIBRATE ) {
							DravibexLogger.logInfo("AudioManager.RINGER_MODE_VIBRATE");
							vibrateMode = true;
							soundOff = true;
						}
						else if( mode == AudioManager.RINGER_MODE_NORMAL ) {
							DravibexLogger.logInfo("AudioManager.RINGER_MODE_NORMAL");
							vibrateMode = false;
							soundOff = false;
						}
						else {
							// An unknown ringer mode leaves both flags as they were.
							DravibexLogger.logInfo("AudioManager.unknown");
							DravibexLogger.logInfo("AudioManager.getRingerMode() : " + String.valueOf(mode));
						}
						
                        final AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);                        
                        // Music already playing forces sound off, whatever the ringer mode.
                        if( am.isMusicActive() ) {                            	
                            DravibexLogger.logWarning("music active");
                            soundOff = true;
                        }
						
						DravibexLogger.logVerbose("}");
					}
				}
				
				
			}
			catch (final Exception e) {
                // Triggers sent before the exception are not taken back.
                result = "2";
				DravibexLogger.logError("Exception : " + e.toString());
			}
		}
		
		DravibexLogger.logInfo("result : " + result);
		
		DravibexLogger.logVerbose("}");
		
		return result;
	}
	
	/**
	 * Sends trigger "8" and releases the contents only when both a view and a listener exist, then
	 * drops the listener so later triggers are not forwarded.
	 */
	public void onDestroy() {
	    DravibexLogger.logVerbose("{");
		
	    if( contentsView != null && listener != null ) {
	        if( listener != null ) {
				listener.onTrigger(100, "8");
			}
	        
	        contentsView.release();
	    }
	    
	    listener = null;
	    
	    DravibexLogger.logVerbose("}");
	}
	
	/**
	 * Forwards the pause to the contents view, if one has been created.
	 */
	public void onPause() {
	    
	    DravibexLogger.logVerbose("{");
		
	    if( contentsView != null ) {
	        contentsView.onPause();
	    }
	    
	    DravibexLogger.logVerbose("}");
	}
	
	/**
	 * Resumes the contents, re-sends the sound state and icon, takes focus if the view lacks it,
	 * and asks for a new frame.
	 */
	public void onResume() {
	    
	    DravibexLogger.logVerbose("{");
		
	    if( contentsView != null ) {
		    
	        contentsView.onResume();
	        
	        updateSoundButton();
		    
		    if( contentsView.isFocused() != true ) {
		        contentsView.requestFocus();
		    }
		    
		    contentsView.requestRender();
		}
	    
	    DravibexLogger.logVerbose("}");
	}
		
	/**
	 * Lets setDim work before start assigns the activity.
	 */
	public void setActivity( final Activity a ) {
	    activity = a;
	}
	
	/**
	 * Clears FLAG_DIM_BEHIND on the activity window; any exception, including a null activity, is
	 * ignored.
	 */
	public void setDim() {
	    DravibexLogger.logVerbose("{");
		
		try {
		    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		catch (final Exception e) {
		}
		
		DravibexLogger.logVerbose("}");
	}
	
	
	/**
	 * Returns true when the device supports OpenGL ES 2.0 and the loader is ready or in state 0 or
	 * 1, and false otherwise.
	 */
	private boolean initLoader() {
	    boolean result = false;
	    
	    DravibexLogger.logVerbose("{");
	    
	    boolean requestOK = false;
	    
	    
	    DravibexLogger.logVerbose("{");
	    
	    final ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    final ConfigurationInfo info = manager.getDeviceConfigurationInfo();
	    
	    DravibexLogger.logVerbose("}");
	    
	    // reqGlEsVersion keeps the major version in the upper 16 bits, so 131072 (0x20000) means
	    // version 2.0 or higher.
	    requestOK = info.reqGlEsVersion >= 131072;
	    
	    if (requestOK) {
	        if( context == null ) {
	            DravibexLogger.logError("context is null");
	        } else {
	            DravibexConfig.getInstance();
	            // Built with both handlers, so loaderHandler can read loader.getState() once the
	            // loader posts to it.
	            loader = new TriDLoader(context, playHandler, engineVersion, enginePath, loaderHandler, DravibexConfig.isLocalEngineEnabled() );
	        }
		    
	        if (loader != null) {
	            
	            result = loader.ready();
	            
	            // A loader that is not ready still counts as success in state 0 or 1; if getState
	            // throws, the result stays false.
	            if( result == false ) {
					try {
						final int state = loader.getState();

						DravibexLogger.logVerbose("state ::: " + state);

						if (state == 0 || state == 1 ) {
							result = true;
						}

						DravibexLogger.logInfo("state : " + String.valueOf(state));
					}
					catch (final Exception e) {
					}
				}
	          
	        }
		}
	    else {
	        DravibexLogger.logError("Check the GLES version used by an application");
	    }
	    
	    DravibexLogger.logInfo("resut : " + String.valueOf(result));
	    
	    DravibexLogger.logVerbose("}");
		
	    return result;
	}
}
