/*
 * Runs one Dravibex ad request for the owning DravibexAd and turns each outcome into a
 * DravibexAdListener call. load records the ad type and callback and checks the ad key and
 * context. It then requests at once, or, when the platform check fails, calls loadByType after one
 * second on a Handler. The loader answers through the anonymous AdListener. Errors go straight to
 * notifyError. A loaded ad is checked against the engine info and passed to DravibexAd.loadAd, and
 * its string result is mapped to an error code or to onAdLoaded. The loading flag guards against
 * overlapping requests.
 */
package kr.co.dravibex;

import android.content.Context;
import android.os.Handler;

import com.rentanix.adlib.AdError;
import com.rentanix.adlib.util.LogUtil;

import org.json.JSONObject;

/**
 * Wraps the Dravibex loader so that its success and failure reach the DravibexAdListener callback as
 * AdError values.
 */
public final class DravibexAd2 extends DravibexAdBase {
        /**
         * Set by load and cleared by notifyError or by a validated ad; while it is true, further
         * load calls return without doing anything.
         */
        boolean	   loading  = false;
    	
    	private Context context;
    	private PrefStore.AdType      adType;
    	private String                adKey;
    	
		/**
		 * Owning ad object, which supplies the test mode, the ad unit id and the loadAd step that
		 * consumes a loaded ad; when it is null, loadAd is skipped.
		 */
		DravibexAd listener = null;
		DravibexAdListener callback = null;
		
        private com.rentanix.adlib.dravibex.DravibexAdLoader loader;
          
		public DravibexAd2(Context context, DravibexAd listener) {
    		this.context = context;
    		this.listener = listener;
    		loader = new com.rentanix.adlib.dravibex.DravibexAdLoader(this.context);
    		
    		// Test mode on the owning DravibexAd forces mode 1; otherwise the platform's SDK mode
    		// is used.
    		if ( this.listener != null && this.listener.adInstance.testMode == true )
    			loader.sdkMode = 1;
    		else 
    			loader.sdkMode = com.rentanix.adlib.platform.PlatformConstants.SDK_DRAVIBEX_AD_MODE;
    		
    		loader.listener = new com.rentanix.adlib.dravibex.AdListener() { 
    		    			
    			@Override
    			public final void onError(int errorCode)
    			{
    				LogUtil.getInstance().info(getClass(), "DI-onError:"+errorCode);
    				notifyError(errorCode);
    			}
    			
				@Override
				public final void onAdsLoaded(JSONObject ad)
    			{
					boolean res = true;
					try {
	    		        LogUtil.getInstance().info(getClass(), "GI-onAdsLoaded:"+ad.toString());
	    		        int iVersion = com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().engineInfo.getEngineVersion();
	    				String sPath = com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().engineInfo.getEnginePath();
	    				LogUtil.getInstance().debug(getClass(), "i ver >>> "+iVersion);
	    				LogUtil.getInstance().debug(getClass(), "i path >>> "+sPath);
	    				LogUtil.getInstance().debug(getClass(), "i pakpath >>> "+ad.getString("pak_path"));
	    				// A missing version (<= 0) or path rejects the ad, which is then reported
	    				// as code 500. A missing "pak_path" key throws instead and is reported as
	    				// 400 alone.
	    				if ( iVersion <= 0 || sPath == null || ad.getString("pak_path") == null )
	    					res = false;
					} catch(Exception e) {
						LogUtil.getInstance().exception(getClass(), e);
						notifyError(400);
						return;
					}
					
					// Stays empty when listener is null, which falls to the last branch and
					// reports code 100 (INTERNAL_ERROR); a null from loadAd makes rtn.equals
					// throw, which the catch reports as code 0 (AD_SDK_LOADING).
					String rtn = ""; 
			    	if (res) {
			    		loading = false;
			    		try {
			    			if ( listener != null )
			    				rtn = listener.loadAd(ad);
			    			if ( rtn.equals("0"))
			    			{
			    				if ( callback != null )
			    					callback.onAdLoaded();
			    			} else if ( rtn.equals("1"))
			    				notifyError(501);
			    			else if ( rtn.equals("2"))
			    				notifyError(0);
			    			else if ( rtn.equals("3"))
			    				notifyError(500);
			    			else if ( rtn.equals("4"))
			    				notifyError(502);
			    			else 
			    				notifyError(100);
			    		} catch(Exception e) {
			    			LogUtil.getInstance().exception(DravibexAd2.this.getClass(), e);
			    			notifyError(0);
			    		} 
			    	} else {
			    		notifyError(500);
			    	}
			    	
    			}
    		};
    	}
    
		public final void loadByType() {
    		try { 
				// Each ad type maps to one request code; any other type sends nothing, so no
				// callback fires and loading stays true. A request that throws is reported as code
				// 100.
				if ( adType == PrefStore.AdType.ICON )
					loader.request(100);
				else if ( adType == PrefStore.AdType.BANNER )
			    	loader.request(5);
				else if ( adType == PrefStore.AdType.INTERSTITIAL )
					loader.request(6);
				else if ( adType == PrefStore.AdType.INTRO )
					loader.request(7);
				else if ( adType == PrefStore.AdType.HOME_SECTION )
					loader.request(8);
				else if ( adType == PrefStore.AdType.VIRTUAL )
					loader.request(9);
    		} catch (Exception e) {
    			LogUtil.getInstance().exception(getClass(), e);
    			notifyError(100);
    		}  		
    	}

    	// Maps internal error codes to the AdError reported to the callback.
    	public final void notifyError(int errorCode) {
    		// Cleared before the switch, so a new load can start even when no callback is set or
    		// the code has no case; codes without a case produce no callback.
    		loading = false;
    		
    		if (callback != null)
	    	{
	    		switch ( errorCode )
	    		{	    			
		    		case 0:
		    			callback.onAdError(AdError.AD_SDK_LOADING);
		    			break;
		    		case 100:
		    			callback.onAdError(AdError.INTERNAL_ERROR);
		    			break;
		    		case 200:
		    			callback.onAdError(AdError.NO_AD);
		    			break;
		    		case 300:
		    			callback.onAdError(AdError.NETWORK_ERROR);
		    			break;
		    		case 400:
		    			callback.onAdError(AdError.INTERNAL_ERROR);
		    			break;
		    		case 500:
		    			callback.onAdError(AdError.DRAVIBEX_NO_ENGINE);
		    			break;
		    		case 501:
		    			callback.onAdError(AdError.DRAVIBEX_NO_PAK);
		    			break;
		    		case 502:
		    			callback.onAdError(AdError.DRAVIBEX_UNSUPPORTED_3D);
		    			break;
		    		case 900:
		    			callback.onAdError(AdError.INTERNAL_ERROR);
		    			break;
	    		}
	    	}
    	}

    	public final void load(PrefStore.AdType adType, DravibexAdListener callback)
    	{
    		if ( loading == true )	return;
    		loading = true;
    		this.adType = adType;
    		this.callback = callback;
    		// When listener is null, adKey is not refreshed and keeps any earlier value.
    		if ( listener != null ) adKey = listener.getAdUnitId();
    		// A null key reports code 0 (AD_SDK_LOADING) and a null context reports code 900
    		// (INTERNAL_ERROR); both clear loading through notifyError.
    		if (adKey == null) {
    			notifyError(0);    			
    		} else if (context == null) {
    			notifyError(900);
    		} else {    		
    			loader.adlibKey = adKey;
    			loader.defaultRequest = false;
    			LogUtil.getInstance().debug(getClass(), "------------query (Dravibex) -----------");
    			
    	        boolean cheked = com.rentanix.adlib.platform.AdlibPlatformManager.getInstance().checkPlatform(context, adKey);
    	        if(cheked)
    	        	loadByType();
    	        else
    	        {
    	        	// new Handler() binds to the calling thread's Looper, so load must run on a
    	        	// thread that has one whenever the platform check fails; the delayed run calls
    	        	// loadByType once without checking again.
    	        	Handler handler = new Handler();
    	            handler.postDelayed(new Runnable()
    	            {
    	                public final void run()
    	                {
    	                	loadByType();
    	                }

    	            }, 1000L);
    	        }
    		}
    	}
    	   	
    }
