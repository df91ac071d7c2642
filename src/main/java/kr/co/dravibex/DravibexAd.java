/*
 * Shows one ad at a time and reports its lifecycle events. startAd sets up the core ad manager
 * and, after 500 ms, asks DravibexAd2 to load an ad, with this object as the listener. loadAd
 * reads the ad JSON (report URLs, rules and timing), clears the engine folder once, then calls
 * showView to start a DravibexViewLoader and attach it over the activity's content. The loader
 * reports back through onTrigger, which fires impression, view, interaction and expand requests,
 * runs rule actions, or tears the view down. Virtual ads reload when a one-shot refresh timer
 * fires into messageHandler; onPause and onResume tear down and restart the ad.
 */
package kr.co.dravibex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.dravibex.view.ViewOnDravibexListener;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Shows one dravibex ad at a time in the activity's content view. It reports impression, view,
 * interaction and expand URLs and refreshes virtual ads on a timer.
 */
public class DravibexAd implements ViewOnDravibexListener, DravibexAdListener {
    /**
     * activity and context hold the same object. addFlickerGuard sets both and casts the context
     * to Activity.
     */
    private Activity activity = null;
    private Context context = null;
    /**
     * A one-shot refresh for virtual ads. cancelRefreshTimer sets both fields to null, so every
     * scheduleRefresh builds a new task, because a TimerTask cannot be scheduled twice.
     */
    private TimerTask refreshTask;
    private Timer refreshTimer;
    /**
     * Set by startAd. reset sets it to "" rather than null, and onResume checks for "" to skip a
     * restart.
     */
    private String adUnitId = null;
    private PrefStore.AdType adType = null;
    private DravibexAdListener listener = null;
    private PrefStore.MenuState menuState = PrefStore.MenuState.ALL;
    /**
     * Filled from the "ad" object in loadAd. startAd and reset clear only viewUrl, and
     * sendImpressionReport sends nothing while viewUrl is null.
     */
    private String impressionUrl = null;
    private String viewUrl = null;
    private String interactionUrl = null;
    private String expandUrl = null;
    private String pkgType = null;
    /**
     * elapsed counts one-second ticks of countTask after message "3". When it equals cgTime
     * (cg_time, default 3), a view report with {DURATION} is sent.
     */
    private int elapsed = 0;
    private int cgTime = 3;
    private TimerTask countTask = null;
    private Timer countTimer = null;
    /**
     * countTask skips a tick while this is true.
     */
    private boolean paused = false;
    /**
     * interactionThreshold comes from cg_ircnt (default 1). interactionCounts keeps one counter
     * per rule index 1 to 10, and loadAd replaces the array on every load.
     */
    private int interactionThreshold = 1;
    private int[] interactionCounts = new int[10];
    private boolean hasInteraction = false;
    /**
     * The "rule" object, keyed "idx" plus the index, where each entry has action_no and an
     * optional action_value.
     */
    private JSONObject ruleJson = null;
    /**
     * Timestamps in yyyyMMddHHmmss form, such as 20240101120000, that fill {START} and {END}.
     * startTime is taken when message "3" starts the count, and endTime is taken on each report.
     */
    private String startTime = null;
    private String endTime = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private ViewOnDravibexListener externalListener = null;
    private OnNotifyListener notifyListener = null;
    /**
     * Package-private so that ImpressionHandler can set it once the impression request answers.
     * Until then sendImpressionReport only logs an error.
     */
    boolean impressionReady = false;
    com.rentanix.adlib.AdlibManagerCore adInstance;
    /**
     * Set by onPause so that the next onResume restarts the ad once.
     */
    private boolean resumePending = false;
    /**
     * Set when action "05" hands a click to the platform. After that onPause does a full reset,
     * which blanks adUnitId, so onResume does not restart the ad.
     */
    private boolean launchedExternal = false;
    /**
     * When true, scheduleRefresh waits 20 s instead of the interval in minutes.
     */
    private boolean quickRefresh = false;
    private DravibexViewLoader viewLoader;
    /**
     * Passed to the loader as screenParam. It is "BOTTOM" for banners, the side name for icons,
     * and the corner code for virtual ads.
     */
    private String position = "NONE";
    /**
     * Either given to the constructor or found by the first successful showView. It is kept for
     * later shows.
     */
    private FrameLayout container;
    
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object. When the
     * refresh timer fires, and only for a virtual ad with a unit id, a context and a core
     * instance, it resets the second count, tears down the current view and loads a new virtual
     * ad.
     */
    private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (adType != null && adType.equals(PrefStore.AdType.VIRTUAL)) {
				if (adUnitId != null && context != null && adInstance != null) {
					elapsed = 0;
					destroyView();
					new DravibexAd2(context, DravibexAd.this).load(PrefStore.AdType.VIRTUAL, DravibexAd.this);
				}			
			}
		}
	};

    /**
     * Removes any earlier "DravibexView" on the UI thread, then starts the loader and attaches it
     * full size. Returns "0" on success, "5" when there is no root layout, otherwise the loader's
     * code.
     */
    private String showView(Map<String, String> mapValues) {
        if(activity != null) {
            // The removal is done on the UI thread, and only the first child tagged "DravibexView"
            // is removed.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if(DravibexAd.this.context != null) {
                        try {
                            ViewGroup content = (ViewGroup) ((Activity)DravibexAd.this.context).findViewById(android.R.id.content);
                            if(content != null) {
                                for(int i = 0; i < content.getChildCount(); ++i) {
                                    View v = content.getChildAt(i);
                                    if(v != null && v.getTag() != null && ((String)v.getTag()).equals("DravibexView")) {
                                        content.removeView(v);
                                        break;
                                    }
                                }
                            }
                        } catch(Exception e) {
                            LogUtil.getInstance().exception(DravibexAd.this.getClass(), e);
                        }
                    }
                }
            });
        }

        // The loader is built once and reused until destroyView sets it to null. Its
        // "DravibexView" tag is what showView and destroyView look for when removing it.
        if(this.viewLoader == null) {
            this.viewLoader = new DravibexViewLoader(this.context);
            this.viewLoader.setTag("DravibexView");
            this.viewLoader.setActivity((Activity)this.context);
            this.viewLoader.setNotifyListener(this.notifyListener);
        }

        this.viewLoader.setDravibexType(this.adType);
        this.viewLoader.setDravibexMenuState(this.menuState);
        String rlt;
        // Banner, icon and virtual ads pass position as screenParam. Every other type, or a null
        // type, starts as "FULL" and leaves screenParam as a reused loader last had it.
        if(this.adType == PrefStore.AdType.BANNER) {
            this.viewLoader.screenType = "BANNER";
            this.viewLoader.screenParam = this.position;
            rlt = this.viewLoader.start(this.activity,this, mapValues);
        } else if(this.adType == PrefStore.AdType.ICON) {
            this.viewLoader.screenType = "ICON";
            this.viewLoader.screenParam = this.position;
            rlt = this.viewLoader.start(this.activity,this, mapValues);
        } else if(this.adType == PrefStore.AdType.VIRTUAL) {
            this.viewLoader.screenType = "VIRTUAL";
            this.viewLoader.screenParam = this.position;
            rlt = this.viewLoader.start(this.activity,this, mapValues);
        } else {
            this.viewLoader.screenType = "FULL";
            rlt = this.viewLoader.start(this.activity,this, mapValues);
        }

        LogUtil.getInstance().debug(this.getClass(), "[GI] rlt : " + rlt);
        // Only result "0" attaches the view. Any other code is returned unchanged, and loadAd then
        // resets.
        if(rlt.equals("0")) {
        	
        	// The container becomes the parent of the first child of the content view that casts
        	// to ViewGroup. If no child does, the ad is reset and "5" is returned. The parent is
        	// cast to FrameLayout.
        	if (container == null) {
        		ViewGroup wrapper = (ViewGroup) this.activity.findViewById(android.R.id.content);
            	ViewGroup rootLayout = null; 
            	for (int i = 0; i < wrapper.getChildCount(); i++) {
            		try {
            			rootLayout = (ViewGroup) wrapper.getChildAt(i);
            			break;
            		} catch (Exception e) {
            			continue; 
            		}
				}
            	
            	if (rootLayout == null) {
            		reset();
            		return "5";
            	}
            	this.container = (FrameLayout) rootLayout.getParent();
            }
        	// A reused loader may still be attached, and addView throws if the view already has a
        	// parent, so it is removed first.
        	container.removeView(viewLoader);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(this.viewLoader, params);
            rlt = "0";
        }

        return rlt;
    }

    /**
     * Cancels any pending refresh, then schedules a new one-shot task that sends message 0 to
     * messageHandler.
     */
    private void scheduleRefresh(int delay) {
		cancelRefreshTimer();
		
		if (refreshTask == null) {
			refreshTask = new TimerTask() {
				public void run() {
					messageHandler.sendEmptyMessage(0);
				}
			};
		}
		
		refreshTimer = new Timer();
		if (delay <= 0) {
			delay = 5;
		}
		// delay is in minutes and becomes milliseconds. For example, 3 gives 3 × 60 × 1000 =
		// 180000 ms, 0 or a negative value becomes 5 and gives 300000 ms, and quickRefresh gives
		// 20000 ms whatever the input.
		delay = (quickRefresh)?20000:delay * 60 * 1000;
		refreshTimer.schedule(refreshTask, delay);
    }
    
    /**
     * Sends the view URL as a GET request without waiting for the reply. {START} and {END} are
     * always filled. Type 0 fills {IRCNT} with the interaction total, and type 1 fills {DURATION}
     * with seconds, so "d={DURATION}" with cnt 3 becomes "d=3".
     */
    private void sendImpressionReport(int type, int cnt) {
        try {
        	if (!impressionReady) {
        		LogUtil.getInstance().error(getClass(), "Failed to send 3D Ad impression.");
        		return;
        	}
        	
            if(this.viewUrl != null) {
                this.endTime = this.dateFormat.format(new Date());
                String reportUrl = viewUrl;
                if(this.startTime != null) {
                	reportUrl = reportUrl.replace("{START}", String.valueOf(this.startTime));
                }
                if(this.endTime != null) {
                	reportUrl = reportUrl.replace("{END}", String.valueOf(this.endTime));
                }

                switch(type) {
                case 0:
                	reportUrl = reportUrl.replace("{IRCNT}", String.valueOf(cnt));
                    break;
                case 1:
                	reportUrl = reportUrl.replace("{DURATION}", String.valueOf(cnt));
                default:
                	break;
                }
                if(reportUrl != null) {
                    LogUtil.getInstance().debug(this.getClass(), "[GI] sendReport [" + type + "] : " + reportUrl);
                    (new com.rentanix.adlib.util.HttpRequestTask()).execute(reportUrl, null, com.rentanix.adlib.util.HttpRequestTask.HttpMethod.GET);
                }
            }
        } catch(Exception e) {
            LogUtil.getInstance().exception(this.getClass(), e);
        }
    }

    /**
     * Stores the context, casting it to Activity. Adds one hidden zero-size SurfaceView tagged
     * "DravibexFlicker" at index 0 only if none exists yet, so repeated construction does not stack
     * them.
     */
    private void addFlickerGuard(Context context) {
        this.context = context;
        activity = (Activity) context;
        try {
            if(context != null) {
                ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
                if(content != null) {
                    boolean needFlagAdd = true;

                    for(int i = 0; i < content.getChildCount(); ++i) {
                        View sv = content.getChildAt(i);
                        if(sv != null && sv.getTag() != null && ((String)sv.getTag()).equals("DravibexFlicker")) {
                            needFlagAdd = false;
                            break;
                        }
                    }

                    if(needFlagAdd) {
                        SurfaceView sv1 = new SurfaceView(context);
                        sv1.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                        sv1.setVisibility(View.GONE);
                        sv1.setTag("DravibexFlicker");
                        content.addView(sv1, 0);
                    }
                }
            }
        } catch(Exception e1) {
            LogUtil.getInstance().exception(this.getClass(), e1);
        }
    }

    /**
     * Looks up rule "idx" plus adIndex. If the lookup fails, action_no stays null and nothing
     * happens. "03" dials a number, "05" passes action_value to the platform click handler, "07"
     * counts an interaction, and "01", "02", "04" or any other code does nothing.
     */
    private void performAction(String adIndex) {
        String advrts_actn_cd = null;
        String action_value = null;

		try {
			advrts_actn_cd = ruleJson.getJSONObject("idx" + adIndex).getString("action_no");
			action_value = ruleJson.getJSONObject("idx" + adIndex).optString("action_value");
		} catch (Exception e1) {
	        LogUtil.getInstance().exception(this.getClass(), e1);
		}
		
        LogUtil.getInstance().debug(this.getClass(), "[GI] performAction indexNo : " + adIndex + ", advrts_actn_cd : " + advrts_actn_cd + ", actn_val : " + action_value);
        if (advrts_actn_cd == null || advrts_actn_cd.equals("01") || advrts_actn_cd.equals("02")) {
        	// 별도 동작 없음
		} else if (advrts_actn_cd.equals("03")) { //전화걸기
            // A rule with action_no but no action_value reads as "", so nothing is dialled.
            if(!action_value.equals("")) {
                Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + action_value));
                // NEW_TASK lets startActivity work even when the context is not an Activity.
                dialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(dialIntent);
            }
        } else if (advrts_actn_cd.equals("04")) {
        	// 별도 동작 없음
        } else if (advrts_actn_cd.equals("05")) {
            if(!action_value.equals("")) {
                // This local variable hides the field. Each ad type maps to the numeric code
                // passed to handleClick, and an unmatched type keeps 0, which skips the click.
                int adType = 0;
                if(this.adType == PrefStore.AdType.ICON) {
                    adType = 100;
                } else if(this.adType == PrefStore.AdType.BANNER) {
                    adType = 5;
                } else if(this.adType == PrefStore.AdType.INTERSTITIAL) {
                    adType = 6;
                } else if(this.adType == PrefStore.AdType.INTRO) {
                    adType = 7;
                } else if(this.adType == PrefStore.AdType.HOME_SECTION) {
                    adType = 8;
                } else if(this.adType == PrefStore.AdType.VIRTUAL) {
                    adType = 9;
                }

                if(adType != 0) {
                    launchedExternal = true;
                    com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().handleClick(this.context, action_value, this.adUnitId, 4, adType, 3);
                }
            }
        } else if (advrts_actn_cd.equals("07")) {
        	// 인터랙션 횟수 집계
        	try {
        		// For example, adIndex "3" increments interactionCounts[2], and then all ten
        		// counters are summed. The report is sent only when the total equals the threshold
        		// exactly, and since counts only grow, that happens at most once per load. An
        		// index outside 1 to 10, or one that is not a number, throws, and the error is
        		// logged.
        		int idx = Integer.parseInt(adIndex);
        		interactionCounts[(idx - 1)]++;
        		int total = 0;
        		for (int i = 0; i < interactionCounts.length; i++) {
        			total += interactionCounts[i];
        		}
        		if (total > 0) hasInteraction = true;
        		LogUtil.getInstance().debug(this.getClass(), "interactionCnt >> " + total + ", chkInteractionCnt >>" + interactionThreshold);
        		if (total == interactionThreshold) {
        			sendImpressionReport(0, total);
        		}
        		return;
        	} catch (Exception e1) {
        		LogUtil.getInstance().exception(this.getClass(), e1);
        	}
		}
    }

    /**
     * cancel drops the scheduled task, and purge removes it from the timer's queue. Both
     * references are set to null so the next schedule starts fresh.
     */
    private void cancelRefreshTimer() {
    	try {
	        if(refreshTimer != null) {
	            refreshTimer.cancel();
	            refreshTimer.purge();
	            refreshTimer = null;
	        }
	        if(refreshTask != null) {
	            refreshTask = null;
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * Stops the one-second counter. Any exception here is ignored.
     */
    private void cancelCountTimer() {
    	try {
    		if(countTimer != null) {
    			countTimer.cancel();
    			countTimer.purge();
    			countTimer = null;
    		}

    		if(countTask != null) {
    			countTask = null;
    		}
    	} catch (Exception e) {
    	}
    }

    /**
     * Replaces {IDX01} through {IDX09}, and then {IDX10}, with the ten counters. For example,
     * interactionCounts[0] = 2 turns {IDX01} into "2". A placeholder that is not in the URL is
     * left unchanged.
     */
    private void sendInteractionReport() {
        try {
            if(this.interactionUrl != null) {
            	String reportUrl = this.interactionUrl;
            	for(int i = 0; i < interactionCounts.length; i++) {
            		if (i < 9) {
            			reportUrl = reportUrl.replace("{IDX0" + (i + 1) + "}", String.valueOf(interactionCounts[i]));
            		} else {
            			reportUrl = reportUrl.replace("{IDX" + (i + 1) + "}", String.valueOf(interactionCounts[i]));
            		}
            	}
            	LogUtil.getInstance().debug(this.getClass(), "[GI] sendReport [transInteractionURL] : " + reportUrl);
            	(new com.rentanix.adlib.util.HttpRequestTask()).execute(reportUrl, null, com.rentanix.adlib.util.HttpRequestTask.HttpMethod.GET);
            }
        } catch(Exception e) {
        	LogUtil.getInstance().exception(this.getClass(), e);
        }
    }

    /**
     * On the UI thread this removes the flicker SurfaceView and the "DravibexView", then releases
     * the loader and its parts and sets viewLoader to null, so the next showView builds a new one.
     * The remaining steps run at once on the calling thread. The refresh timer is left for the
     * caller to cancel.
     */
    private void destroyView() {
    	try {
    		activity.runOnUiThread(new Runnable() {
    			public void run() {
    				Context context = DravibexAd.this.context;
                    try {
                        if(context != null) {
                            ViewGroup targetLayout = (ViewGroup) ((Activity)DravibexAd.this.context).findViewById(android.R.id.content);
                            if(targetLayout != null) {
                                for(int i = 0; i < targetLayout.getChildCount(); ++i) {
                                    View sv = targetLayout.getChildAt(i);
                                    if(sv != null && sv.getTag() != null && ((String)sv.getTag()).equals("DravibexFlicker")) {
                                        targetLayout.removeView(sv);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        LogUtil.getInstance().exception(DravibexAd.this.getClass(), e);
                    }
    				context = DravibexAd.this.context;

                    try {
                        if(context != null) {
                            ViewGroup content = (ViewGroup) ((Activity) DravibexAd.this.context).findViewById(android.R.id.content);
                            if(content != null) {
                                for(int i=0; i<content.getChildCount(); ++i) {
                                    View sv= content.getChildAt(i);
                                    if(sv !=null && sv.getTag()!=null && ((String)sv.getTag()).equals("DravibexView")) {
                                        content.removeView(sv);
                                        break;
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        LogUtil.getInstance().exception(DravibexAd.this.getClass(), e);
                    }

                    // The loader is paused before it is released, and its trid loader and root
                    // layout are cleared before the reference is dropped.
                    if(DravibexAd.this.viewLoader != null) {
                        DravibexAd.this.viewLoader.pause();
                        DravibexAd.this.viewLoader.release();
                        DravibexViewLoader loader = DravibexAd.this.viewLoader;
                        if (loader.tridLoader != null) {
                            loader.tridLoader.release();
                            loader.tridLoader = null;
                        }
                        if (loader.contentsView != null) {
                            loader.contentsView = null;
                        }
                        if (loader.rootLayout != null) {
                            loader.rootLayout.removeAllViews();
                            loader.rootLayout = null;
                        }
                        loader.removeAllViews();
                        DravibexAd.this.viewLoader = null;
                        System.gc();
                    }
    			}
    		});
        } catch(Exception e1) {
            e1.printStackTrace();
        }
    	
    	// These steps run immediately and may finish before the UI-thread teardown above.
    	cancelCountTimer();

        // The core instance is destroyed but the field is kept. startAd destroys and replaces it.
        if(adInstance != null) {
            adInstance.onDestroy(context);
        }

        if(externalListener != null) {
        	externalListener = null;
        }
        
        if (notifyListener != null) {
        	notifyListener = null;
        }
    }

    /**
     * The context must be an Activity, because addFlickerGuard casts it.
     */
    public DravibexAd(Context context, DravibexAdListener listener) {
        this.addFlickerGuard(context);
        this.listener = listener;
    }
    
    /**
     * The given container receives the ad view, so showView does not search the content view for
     * one.
     */
    public DravibexAd(Context context, DravibexAdListener listener, FrameLayout container) {
        this.addFlickerGuard(context);
        this.listener = listener;
        this.container = container;
    }

    /**
     * Expects a JSONObject with "ad" and "pak_path". A missing "ad", "imp" or "pak_path" throws
     * and gives "5", and an engine version of 0 or a null engine path gives "1". The optional
     * fields keep their previous values when they are absent. Any result other than "0" resets the
     * ad.
     */
    public final String loadAd(Object data) {
        String rlt = "0";
        this.interactionCounts = new int[10];
        this.hasInteraction = false;

        try {
            JSONObject json = (JSONObject)data;
            JSONObject ad = json.getJSONObject("ad");

            try {
                this.cgTime = ad.getInt("cg_time");
            } catch (Exception e1) {
            }

            try {
                this.interactionThreshold = ad.getInt("cg_ircnt");
            } catch (Exception e1) {
            }

            this.impressionUrl = ad.getString("imp");

            try {
            	this.ruleJson = ad.getJSONObject("rule");
            } catch (Exception e1) {
            }

            try {
                this.viewUrl = ad.getString("view");
            } catch (Exception e1) {
            }

            try {
                this.interactionUrl = ad.getString("interaction");
            } catch (Exception e1) {
            }

            // isNull is true both for a missing key and for JSON null, so in either case expandUrl
            // keeps its earlier value.
            if(!ad.isNull("expand")) {
                this.expandUrl = ad.getString("expand");
            }
            if(!ad.isNull("pkg_type")) {
            	this.pkgType = ad.getString("pkg_type");
            }

            int i_ver = com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().engineInfo.getEngineVersion();
            String i_pk_path = com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().engineInfo.getEnginePath();
            LogUtil.getInstance().debug(this.getClass(), "i ver >>> " + i_ver);
            LogUtil.getInstance().debug(this.getClass(), "i path >>> " + i_pk_path);
            LogUtil.getInstance().debug(this.getClass(), "i pakpath >>> " + json.getString("pak_path"));

            // 엔진 폴더를 한 번 삭제하고 그 결과를 "4.300" 플래그로 기록한다.
            if(!PrefStore.getInstance().readFlag(this.context, "4.300")) {
                PrefStore prefStore = PrefStore.getInstance();
                Context ctx = this.context;
                if (ctx != null) {
                    try {
                        String engineVersion = String.valueOf(com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().engineInfo.getEngineVersion());
                        File engineDir = new File(new StringBuilder(String.valueOf(ctx.getFilesDir().getAbsolutePath()))
                                .append("/tridadrra").append(engineVersion).toString());
                        if (engineDir.exists() && engineDir.isDirectory()) {
                            boolean deleted = prefStore.deleteRecursively(engineDir);
                            if (ctx != null) {
                                try {
                                    SharedPreferences.Editor editor = ctx.getSharedPreferences("dravibexPref", Context.MODE_PRIVATE).edit();
                                    editor.putBoolean("4.300", deleted);
                                    editor.commit();
                                } catch (Exception e1) {
                                    LogUtil.getInstance().exception(prefStore.getClass(), e1);
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // These three values reach the loader through the map passed to showView.
            if(i_ver != 0 && i_pk_path != null && json.getString("pak_path") != null) {
                Map<String, String> mapValues = new HashMap<String, String>();
                mapValues.put("ENGINE_VERSION", String.valueOf(com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().engineInfo.getEngineVersion()));
                mapValues.put("ENGINE_PATH", com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().engineInfo.getEnginePath());
                mapValues.put("CONTENTS_PATH", json.getString("pak_path"));
                rlt = this.showView(mapValues);
            } else {
                rlt = "1";
            }
        } catch(Exception e1) {
            LogUtil.getInstance().exception(this.getClass(), e1);
            rlt = "5";
        }

        if(!rlt.equals("0")) {
            this.reset();
        }

        return rlt;
    }
    
    /**
     * Forwards to the listener given to the constructor, which must not be null.
     */
    @Override
    public void onAdLoaded() {
    	if (adType != null && adType.equals(PrefStore.AdType.VIRTUAL)) {
    		// Only virtual ads refresh. getRefreshMinutes() gives the interval in minutes for scheduleRefresh.
    		scheduleRefresh(com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().engineInfo.getRefreshMinutes());
    	}
    	listener.onAdLoaded();
    }

    @Override
    public void onAdError(AdError error) {
    	// Only NO_AD and DRAVIBEX_NO_PAK schedule another refresh for a virtual ad. Any other
    	// error leaves no refresh pending.
    	if (adType != null && adType.equals(PrefStore.AdType.VIRTUAL)) {
    		if (error.equals(AdError.NO_AD) || error.equals(AdError.DRAVIBEX_NO_PAK)) {
    			scheduleRefresh(com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().engineInfo.getRefreshMinutes());
    		}
    	}
    	listener.onAdError(error);
    }

    /**
     * This listener gets every onTrigger call before it is handled here, but only while a view is
     * loaded. destroyView and reset clear it.
     */
    public void setExternalListener(ViewOnDravibexListener listener) {
        this.externalListener = listener;
    }

	/**
	 * Banners are always placed at the bottom.
	 */
	public void showBanner(String unitId) {
        this.position = PrefStore.VerticalAlign.BOTTOM.name();
		this.startAd(unitId, PrefStore.AdType.BANNER);
	}
    
    /**
     * Does nothing without a context. It replaces the core instance, destroying the old one first.
     * The load runs 500 ms later on a Handler bound to the calling thread, which must have a
     * Looper.
     */
    public void startAd(final String adUnitId, final PrefStore.AdType adType) {
        if(this.context != null) {
            this.adUnitId = adUnitId;
            this.adType = adType;
            this.viewUrl = null;
            if (adInstance != null) {
            	adInstance.onDestroy(context);
            	adInstance = null;
            }
            adInstance = new com.rentanix.adlib.AdlibManagerCore(adUnitId);
            adInstance.bindPlatforms();
            adInstance.onCreate(this.context);

            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    (new DravibexAd2(context, DravibexAd.this)).load(adType, DravibexAd.this);
                }
            }, 500L);
        }
    }
    
	/**
	 * A null side falls back to LEFT.
	 */
	public void showIcon(String unitId, PrefStore.HorizontalSide side) {
    	if (side != null) {
            this.position = side.name();
    	} else {
    		this.position = PrefStore.HorizontalSide.LEFT.name();
    	}
    	this.startAd(unitId, PrefStore.AdType.ICON);
	}
    
    /**
     * A null corner falls back to DEFAULT, whose code is "BR".
     */
    public void showVirtual(String unitId, PrefStore.ScreenCorner corner) {
	    if (corner != null) {
            this.position = corner.getCode();
		} else {
			this.position = PrefStore.ScreenCorner.DEFAULT.getCode();
		}
	    this.startAd(unitId, PrefStore.AdType.VIRTUAL);
    }
	    

    
    /**
     * Sets the dravibex menu state.<br>
     *
     * @param menuState Dravibex menu state
     * <p>
     * ALL : All menu<br>
     * CLOSE_ONLY : "Close" menu<br>
     * CLOSE_EXCEPT : All menu except for "Close"<br>
     * DISABLE : No menu
     * </p>
     */
    public void setMenuState(PrefStore.MenuState menuState) {
        // Applied to the loader on the next showView.
        this.menuState = menuState;
    }

    /**
     * Sets the dravibex test mode enabled.<br>
     */
    public void setTestMode(boolean debug) {
        // adInstance is created by startAd, so this must be called after startAd.
        adInstance.setAdlibTestMode(debug);
    }
    
    public String getAdUnitId() {
    	return adUnitId;
    }

	/**
	 * scheduleRefresh reads this each time it schedules, so a change affects the next refresh.
	 */
	public void setQuickRefresh(boolean bool) {
		quickRefresh = bool;		
	}
	
	public boolean isQuickRefresh() {
		return quickRefresh;
	}
    /**
     * Resumes the dravibex view and restarts the ad after a pause.
     *
     */
    public void onResume() {
    	// The ad restarts only after onPause and only while a unit id and type remain. A pause
    	// that went through reset leaves adUnitId as "" and adType null, so nothing restarts.
    	if (viewLoader != null) {
    		viewLoader.resume();
    	}
    	if (resumePending == true) {
    		if (this.adUnitId != null && !this.adUnitId.equals("") && this.adType != null) {
    			this.startAd(this.adUnitId, this.adType);
    		}
    		resumePending = false;
    	}
    }

    /**
     * Pauses the dravibex view and releases the ad.<br>
     */
    public void onPause() {
    	// Without an external launch only the view and the refresh timer are dropped, so the unit
    	// id and type survive for onResume.
    	if (viewLoader != null) {
    		viewLoader.pause();
    	}
    	
    	resumePending = true;
    	if (launchedExternal) {
    		this.reset();
        } else {
        	destroyView();
        	cancelRefreshTimer();
        }
    }
    
    /**
     * Clears the unit, type, view URL and external listener. The other URLs and rules stay until
     * the next loadAd replaces them.
     */
    public void reset() {
    	destroyView();
    	cancelRefreshTimer();
    	this.externalListener = null;
    	this.adUnitId = "";
    	this.adType = null;
    	this.viewUrl = null;
    }
    
    /**
     * After 300 ms the loader's stored screen type and parameter are applied again. The null check
     * is repeated because destroyView may clear the loader during the delay.
     */
    public void reloadView() {
    	if (viewLoader != null) {
    		(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (viewLoader != null) {
						viewLoader.updateScreenLayout(viewLoader.screenType, viewLoader.screenParam);
					}
				}
			}, 300);
    	}
    }


    /**
     * Ignored while no view is loaded. Result 200 carries a rule index or "close", 100 carries a
     * string code, and 300 with "0" tears the ad down.
     */
    @Override
    public void onTrigger(int result, String msg) {
        LogUtil.getInstance().debug(this.getClass(), "[GI] onTrigger message : " + msg + ", result : " + result);
        if(this.viewLoader != null) {
            if(this.externalListener != null) {
                this.externalListener.onTrigger(result, msg);
            }
            
            switch (result) {
	            case 200:
	            	if (!msg.equals("close")) {
	            		performAction(msg);
	            	} else {
	            		reset();
	            	}
	            	break;
	            case 100:
	            	if(msg.equals("1")) {
	                    View errorView = new View(this.context);
	                    errorView.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
	                    errorView.setVisibility(View.INVISIBLE);
	                } else if(msg.equals("2")) {
	                } else if(msg.equals("3")) {
	                    // Message "3" sends the impression URL, and ImpressionHandler sets
	                    // impressionReady when it answers. It also starts the one-second count,
	                    // but only if none is running. For example, with cgTime 3 the third tick
	                    // sends DURATION 3 and stops the timer. A cgTime of 0 or less never
	                    // matches, so the timer keeps running until destroyView.
	                    try {
	                        if(this.impressionUrl != null) {
	                            ImpressionHandler impressionHandler = new ImpressionHandler(this);
	                            (new com.rentanix.adlib.util.HttpRequestTask(impressionHandler)).execute(this.impressionUrl, null, com.rentanix.adlib.util.HttpRequestTask.HttpMethod.GET);
	                        }
	                    } catch(Exception e1) {
	                    }
	                    if(this.countTask == null) {
	                        this.countTask = new TimerTask() {
	                            public void run() {
	                                (new Handler(Looper.getMainLooper())).post(new Runnable() {
	                                    public void run() {
	                                        if(!DravibexAd.this.paused) {
	                                            DravibexAd.this.elapsed = DravibexAd.this.elapsed + 1;
	                                            if(DravibexAd.this.elapsed == DravibexAd.this.cgTime) {
	                                                DravibexAd.this.sendImpressionReport(1, DravibexAd.this.elapsed);
	                                                DravibexAd.this.cancelCountTimer();
	                                            }
	                                        }
	                                    }
	                                });
	                            }
	                        };
	                        this.countTimer = new Timer();
	                        this.elapsed = 0;
	                        this.countTimer.schedule(this.countTask, 1000L, 1000L);
	                        this.startTime = this.dateFormat.format(new Date());
	                    }
	                } else if(msg.equals("4") || msg.equals("5")) {
	
	                } else if(msg.equals("6") || msg.equals("7") || msg.equals("9")) {
	                    // Messages "6", "7" and "9" pause the loader without releasing it.
	                    if(this.viewLoader != null) {
	                        this.viewLoader.pause();
	                    }
	                } else if(msg.equals("8")) {
	                    // The interaction report is sent only if an "07" action has been counted
	                    // since the last loadAd.
	                    if(this.hasInteraction) {
	                        this.sendInteractionReport();
	                    }
	                } else if(msg.equals("10")) {
	                    try {
	                        if(this.expandUrl != null) {
	                            LogUtil.getInstance().debug(this.getClass(), "[GI] sendReport [expandURL] : " + this.expandUrl);
	                            (new com.rentanix.adlib.util.HttpRequestTask()).execute(this.expandUrl, null, com.rentanix.adlib.util.HttpRequestTask.HttpMethod.GET);
	                        }
	                    } catch(Exception e1) {
	                        LogUtil.getInstance().exception(this.getClass(), e1);
	                    }
	                } else if(msg.equals("11")) {
	                }
	            	break;
	            case 300:
	            	// A virtual ad drops only its view, keeping the unit, type and pending refresh
	            	// so the timer can load the next ad. Other types reset fully. adType must not
	            	// be null here.
	            	if (msg.equals("0")) {
	            		if (adType.equals(PrefStore.AdType.VIRTUAL)) {
	            			destroyView();
	            		} else {
	            			reset();
	            		}
	            	}
            }

        }
    }
}
