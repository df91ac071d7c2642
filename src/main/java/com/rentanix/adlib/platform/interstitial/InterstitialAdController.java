/*
 * Fetches one interstitial ad by walking an ordered list of source codes, requesting them one at a
 * time. The codes are 11 for native, 21 for exchange and 31 for dravibex. queryAd starts at the
 * first entry. Each loader callback either accepts the ad through notifyAdLoaded or moves on
 * through loadNextAd. When the list runs out, notifyFailure posts a failure message. Results reach
 * the caller only as Messages on the Handler given to queryAd. The queried flag blocks overlapping
 * queries until one of those messages is sent.
 */
package com.rentanix.adlib.platform.interstitial;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.rentanix.adlib.AdlibManagerCore;
import com.rentanix.adlib.dravibex.AdListener;
import com.rentanix.adlib.dravibex.DravibexAdLoader;
import com.rentanix.adlib.nativead.NativeAdListener;
import com.rentanix.adlib.nativead.NativeAdLoader;
import com.rentanix.adlib.nativead.NativeAdManager;
import com.rentanix.adlib.nativead.aditem.ImageAdItem;
import com.rentanix.adlib.nativead.aditem.NativeAdItem;
import com.rentanix.adlib.nativead.aditem.VideoAdItem;
import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.PlatformConstants;
import com.rentanix.adlib.util.LogUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public final class InterstitialAdController extends InterstitialAdBase {

    private Context context;
    private String adlibKey;
    private AdlibManagerCore managerCore;

    /**
     * Position in adList of the source currently being requested.
     */
    private int index = 0;
    private ArrayList<String> adList = new ArrayList<String>();
    
    /**
     * Set by queryAd and cleared by both notify methods; while it is true, further queryAd calls
     * are ignored.
     */
    private boolean queried = false;
    private Handler handler = null;
    
    private NativeAdLoader nativeLoader;
    private com.rentanix.adlib.exad.ExchangeAdLoader exchangeLoader;
    private DravibexAdLoader dravibexLoader;
    
    /**
     * When true, buildAdList drops dravibex (code "31") from the platform list, and test mode
     * tries native only.
     */
    private boolean preRequest = false;
    private boolean defaultRequest = false;
    
    /**
     * Code of the source last requested; it is copied into the success message so the receiver
     * knows how to read adData.
     */
    private int adMode = 0;

    public InterstitialAdController(Context context, AdlibManagerCore managerCore) {
    	this.context = context;
    	this.managerCore = managerCore;
    	this.preRequest = true;
    	this.defaultRequest = true;
    	initLoaders();
    }
    
    public InterstitialAdController(Context context, AdlibManagerCore managerCore, boolean preRequest) {
    	this.context = context;
    	this.managerCore = managerCore;
    	this.preRequest = preRequest;
    	this.defaultRequest = false;
    	initLoaders();
    }
    
	// Requests the ad source at the given position of the loading order (11 native, 21 exchange, 31 dravibex).
	private void requestAdAt(int i) {
		try {
			// A non-numeric entry or an out-of-range index throws, and the catch ends the query.
			// An unknown numeric code also ends the whole query in the default branch instead of
			// moving to the next source.
			adMode = Integer.parseInt(adList.get(i));
			switch(adMode) {
			case 11:
				nativeLoader.request();
				break;
			case 21:
				exchangeLoader.request(2);
				break;
			case 31:
				dravibexLoader.request(2);
				break;
			default:
				notifyFailure();
				break;
			}
		} catch (Exception e) {
			LogUtil.getInstance().error(getClass(), e);
			notifyFailure();
		}
	}
	
	/**
	 * Builds the source list first, then creates all three loaders. Each loader gets a listener
	 * that either reports success or advances through adList.
	 */
	private void initLoaders() {
		index = 0;
		buildAdList();

		nativeLoader = new NativeAdLoader(context);
		nativeLoader.defaultRequest = this.defaultRequest;
		if (managerCore.testMode) {
			nativeLoader.sdkMode = 1;
		} else {
			nativeLoader.sdkMode = PlatformConstants.SDK_NATIVE_AD_MODE;
		}
		nativeLoader.listener = new NativeAdListener() {

			@Override public void onRequest(){}
			@Override public void onSecondaryRequest(){}
			@Override public void onSecondaryAdsLoaded(JSONObject result){}
			@Override public void onSecondaryError(int error){}

			@Override
			public final void onAdsLoaded(JSONObject result) {
				boolean isValidAd = false;
				
				try {
					LogUtil.getInstance().info(getClass(), "NI-onAdsLoaded:" + result.toString());

					NativeAdManager.getInstance();
					NativeAdItem ad = NativeAdManager.parseAd(result);

					if (ad instanceof VideoAdItem) {
						
						isValidAd = false;
						
						VideoAdItem vad = (VideoAdItem)ad;
						String vurl = vad.videoUrl;
						if (vurl != null) {
							
							NativeAdManager.getInstance();
							if (NativeAdManager.getLocalPath(vurl) != null) {
								try {
									// The player only probes whether the cached file is playable.
									// It is released below whether or not setDataSource succeeded.
									MediaPlayer player = new MediaPlayer();
									NativeAdManager.getInstance().registerPlayer(player);
									
									FileInputStream fis = null;
									try {
										NativeAdManager.getInstance();
										String vlocal = NativeAdManager.getLocalPath(vurl);
										fis = new FileInputStream(vlocal);
										player.setDataSource(fis.getFD());
										
										isValidAd = true;
									} catch (Exception e) {
										LogUtil.getInstance().error(getClass(), e);
									} finally {
										if (fis != null) {
											try {
												fis.close();
											} catch (Exception e) {
											}
										}
									}
									
									NativeAdManager.getInstance().releasePlayer(player);
								} catch (Exception e) {
									LogUtil.getInstance().error(getClass(), e);
								}
							}
						}
					
					} else {
						
						isValidAd = false;
						
						ImageAdItem aimg = (ImageAdItem)ad;
						
						String aurl = aimg.imageUrl;
						if (AdlibPlatformManager.getInstance().isFileSaved(aurl)) {
							isValidAd = true;
						} else {
							LogUtil.getInstance().debug(getClass(), "NI : The image file is not saved. -> " + aurl);
						}
					}
				} catch (Exception e) {
					LogUtil.getInstance().error(getClass(), e);
				}

				// The raw result JSON, not the parsed item, is what the handler receives.
				if (isValidAd) {
					notifyAdLoaded(result);
				} else {
					loadNextAd();
				}
			}

			@Override
			public final void onError(int error) {
				LogUtil.getInstance().info(getClass(), "NI-onError:" + error);
				loadNextAd();
			}
		};
		
		exchangeLoader = new com.rentanix.adlib.exad.ExchangeAdLoader(context);
		exchangeLoader.defaultRequest = this.defaultRequest;
		exchangeLoader.sdkMode = PlatformConstants.SDK_EXCHANGE_AD_MODE;
		exchangeLoader.listener = new com.rentanix.adlib.exad.ExchangeAdListener() {

			@Override
			public final void onAdsLoaded(String rep, String nurl) {
				try {
					LogUtil.getInstance().info(getClass(), "EI-onAdsLoaded:" + rep);
					notifyAdLoaded(rep);
				} catch (Exception e) {
					LogUtil.getInstance().error(getClass(), e);
					loadNextAd();
				}
			}

			@Override
			public final void onError(int error) {
				LogUtil.getInstance().info(getClass(), "EI-onError:" + error);
				loadNextAd();
			}
		};
		
		dravibexLoader = new DravibexAdLoader(context);
		dravibexLoader.defaultRequest = this.defaultRequest;
		if (managerCore.testMode) {
			dravibexLoader.sdkMode = 1;
		} else {
			dravibexLoader.sdkMode = PlatformConstants.SDK_DRAVIBEX_AD_MODE;
		}
		dravibexLoader.listener = new AdListener() {

			@Override
			public final void onAdsLoaded(JSONObject result) {
				boolean isValidAd = false;
				
				try {
					LogUtil.getInstance().info(getClass(), "GI-onAdsLoaded:" + 
					result);
					
					int ads = AdlibPlatformManager.getInstance().engineInfo.getEngineVersion();
					String path = AdlibPlatformManager.getInstance().engineInfo.getEnginePath();
					
					LogUtil.getInstance().debug(getClass(), "i ver >>> " + ads);
					LogUtil.getInstance().debug(getClass(), "i path >>> " + path);
					LogUtil.getInstance().debug(getClass(), "i pakpath >>> " + result.getString("pak_path"));
					
					// Same validity rule as the dravibex controller: positive engine version, an
					// engine path, and a "pak_path" in the result.
					isValidAd = (!(ads <= 0 || path == null || result.getString("pak_path") == null)) ? true : false;
					
				} catch (Exception e) {
					LogUtil.getInstance().error(getClass(), e);
				}
				
				if (isValidAd) {
					notifyAdLoaded(result);
				} else {
					loadNextAd();
				}
			}

			@Override
			public final void onError(int error) {
				LogUtil.getInstance().info(getClass(), "GI-onError:" + error);
				loadNextAd();
			}
		};
	}
	
    private void buildAdList() {
        adList.clear();
        
        //Build the ad loading order
    	if (preRequest) {
    		//Only support Native ad if now in test mode
    		if (managerCore.testMode) {
    			adList.add("11");
    		} else {
    			// The list returned by the platform manager replaces adList, so later checks guard
    			// against null.
    			adList = AdlibPlatformManager.getInstance().getAdList();
    			// Pre-requests never use dravibex ads, code "31".
    			adList.remove("31");
    		}
    	} else {
    		if (managerCore.testMode) {
    			// Test mode tries dravibex first, then native.
    			adList.add("31");
    			adList.add("11");
    		} else {
    			adList = AdlibPlatformManager.getInstance().getAdList();
    		}
    	}
        
        if (adList != null && adList.size() != 0) {
            LogUtil.getInstance().debug(getClass(), "InterstitialPreRequest adlibAdList:" + adList.size());
            for (int i = 0; i < adList.size(); i++) {
                LogUtil.getInstance().debug(getClass(), "InterstitialPreRequest adlibAdList[" + i + "]:" + adList.get(i));
            }
        }
    }
	
	/**
	 * Clears queried so a later queryAd is accepted. It then posts what=-1 with a fixed string
	 * object, but only if a handler was given.
	 */
	private void notifyFailure() {
        queried = false;
		if (handler != null) {
			Message msg = Message.obtain(handler, -1, "ADLIBr");
			handler.sendMessage(msg);
		}
	}

	/**
	 * Example: with adList ["31","11"], a dravibex failure at index 0 moves to index 1 and
	 * requests native. If native also fails, 1 is not below 1, so the failure is posted.
	 */
	public final void loadNextAd() {
        if (index < adList.size() - 1) {
            index += 1;
            requestAdAt(index);
        } else {
            notifyFailure();
        }
	}

    /**
     * The handler is stored before the key check, so even a missing key is reported back to it.
     */
    public final void queryAd(Handler h) {
    	if (!queried) {
    		queried = true;
    		
    		handler = h;
    		
    		LogUtil.getInstance().debug(getClass(), "------------query (Interstitial View) -----------");
    		
            // With a null managerCore, adlibKey keeps whatever value an earlier query left.
            if (managerCore != null) adlibKey = managerCore.getAdlibKey();
            
            if (adlibKey == null) {
            	notifyFailure();
            	return;
            }
            
            nativeLoader.adlibKey = adlibKey;
            exchangeLoader.adlibKey = adlibKey;
            dravibexLoader.adlibKey = adlibKey;
            
            // The list is rebuilt only when it is empty or null, for example when the platform
            // list was not yet available at construction time.
            if (adList == null || adList.size() == 0) {
        		buildAdList();
            }
            
            if (adList == null || adList.size() == 0) {
            	notifyFailure();
            	return;
            }
            
            // Every query starts from the first source, regardless of where the previous query
            // stopped.
            index = 0;
            requestAdAt(index);
    	}
    }
    
    /**
     * Posts what=1 with a JSON object. adData holds a JSONObject for native and dravibex and a
     * String for exchange. adDate holds the current time in epoch milliseconds. queried is cleared
     * before building the message, so a failure here still frees the controller, and that
     * exception is discarded.
     */
    public final void notifyAdLoaded(Object obj) {
    	queried = false;
		try {
			if (handler != null) {
				JSONObject message = new JSONObject();
				message.put("adMode", adMode);
				message.put("adData", obj);
				message.put("adDate", (new Date()).getTime());
				Message msg = Message.obtain(handler, 1, message);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
		}
	}
}
