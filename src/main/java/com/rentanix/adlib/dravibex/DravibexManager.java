/*
 * Manages 3D ad package files, keeping one shared instance through getInstance(). parseContents
 * maps an ad's package URL and product code to a local path under DravibexConfig.pakPath. It then
 * compares the file there with the length the server reported, and either hands the ad to the
 * AdListener or reports an error and starts a download. DravibexResponseHandler calls
 * parseContents on a good response and updateCacheEntry on a failed one. The manager also
 * re-downloads the engine file when it is missing or the wrong size, and clears stored resources
 * at most once a week.
 */
package com.rentanix.adlib.dravibex;

import android.content.Context;

import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.EngineInfo;
import com.rentanix.adlib.platform.PlatformConstants;
import com.rentanix.adlib.dravibex.util.DravibexConfig;
import com.rentanix.adlib.util.Downloader;
import com.rentanix.adlib.util.LogUtil;

import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public final class DravibexManager {

	/**
	 * Failure records keyed by request URL, written only by updateCacheEntry; release() sets this
	 * to null.
	 */
	Hashtable<String, CacheEntry> cacheEntries;

	/**
	 * Created lazily by getInstance() and reset by release(), so the next getInstance() call
	 * builds a fresh manager with empty maps.
	 */
	private static DravibexManager instance = null;

	private Hashtable<String, String> pathCache;
	/**
	 * Passed to isDownloadAllowed when parseContents decides whether it may start a download.
	 */
	Context context;

	public DravibexManager() {
		this.pathCache = new Hashtable<String, String>();
		this.cacheEntries = new Hashtable<String, CacheEntry>();
		this.context = null;
	}

	public static DravibexManager getInstance() {
		if (instance == null) {
			instance = new DravibexManager();
		}
		return instance;
	}

	public static String getFileName(String url) {
		String r = "";
		try {
			r = url.substring(url.lastIndexOf("/") + 1, url.length());
		} catch (Exception e) {
		}
		return r;
	}

	/**
	 * Product codes 1/5, 2/6, 100, 7, 8 and 9 choose the subfolder. For example, ".../game_v2.pak"
	 * with prod 1 gives pakPath + "/banner/game/v2.pak". A name without '_', such as "game.pak",
	 * gives ".../game/game.pak". An empty name or suffix returns "", which parseContents reports
	 * as error 200.
	 */
	static String buildLocalPath(String url, int prod) {
		String pakPath = "";
		String name = getPakName(url);
		String suffix = getPakSuffix(url);
		try {
			if (prod == 1
					|| prod == 5) {
				pakPath = DravibexConfig.pakPath + "/" + "banner";
			} else if (prod == 2
					|| prod == 6) {
				pakPath = DravibexConfig.pakPath + "/" + "inters";
			} else if (prod == 100) {
				pakPath = DravibexConfig.pakPath + "/" + "icon";
			} else if (prod == 7) {
				pakPath = DravibexConfig.pakPath + "/" + "intro";
			} else if (prod == 8) {
				pakPath = DravibexConfig.pakPath + "/" + "section";
			} else if (prod == 9) {
				pakPath = DravibexConfig.pakPath + "/" + "virtual";
			} else {
				pakPath = "";
			}

			if (name == null || name.equals("") || suffix == null || suffix.equals("")) {
				pakPath = "";
			} else {
				pakPath = pakPath + "/" + name + "/" + suffix;
			}
		} catch (Exception e) {
			pakPath = "";
		}
		return pakPath;
	}

	/**
	 * Always replaces any earlier entry with a new failure record stamped with the current time.
	 * For code 300, the retry index moves one step past the old entry's index and wraps to 0 after
	 * the last slot of NETWORK_INTERVAL; with 3 intervals, old index 2 becomes 0. For other codes,
	 * or when there is no earlier entry, retryIndex keeps CacheEntry's default.
	 */
	static void updateCacheEntry(DravibexManager agent, String url,
			int resultCode) {
		try {
			CacheEntry cache = new CacheEntry();
			cache.success = false;
			cache.resultCode = resultCode;
			cache.data = null;

			cache.updatedAt = new Date();

			// on a connection failure, move on to the next retry interval (wrapping around)
			if (resultCode == 300) {
				CacheEntry oldEntry = agent.cacheEntries.get(url);
				if (oldEntry != null) {
					if (oldEntry.retryIndex < PlatformConstants.NETWORK_INTERVAL.length - 1) {
						cache.retryIndex = oldEntry.retryIndex + 1;
					} else {
						cache.retryIndex = 0;
					}
				}
			}
			agent.cacheEntries.put(url, cache);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Any missing "contents", "length" or "main" key throws JSONException to the caller, which
	 * records it as error 400. The error callback fires before the download starts, so this
	 * request fails and a later request can use the downloaded file.
	 */
	static void parseContents(DravibexManager agent, JSONObject ad,
			AdListener adListener, int prod) throws JSONException {
		JSONObject content = ad.getJSONObject("contents");
		long serverPakSize = content.getInt("length");
		String url = content.getString("main");

		String pakPath = buildLocalPath(url, prod);
		LogUtil.getInstance().debug(agent.getClass(), "[parseContents] url:" + url
				+ ", path:" + pakPath + " ->  serverPakSize : " + serverPakSize);

		if (pakPath == null || pakPath.equals("")) {
			if (adListener != null)
				adListener.onError(200);
			return;
		}
		File pakFile = new File(pakPath);
		if (pakFile.exists()) {
			long localPakSize = pakFile.length();

			LogUtil.getInstance().debug(
					agent.getClass(),
					"[parseContents] path:" + pakPath + " ->  localPakSize : "
							+ localPakSize + ", serverPakSize : "
							+ serverPakSize);

			// A server length of zero or less skips the size check, so any existing file is
			// accepted as loaded.
			if (serverPakSize > 0 && localPakSize != serverPakSize) {
				if (adListener != null)
					adListener.onError(200);
				// A download starts when the engine is not restricted, or when isDownloadAllowed
				// grants it for the stored context.
				if (!AdlibPlatformManager.getInstance().engineInfo.isDownloadRestricted()
						|| AdlibPlatformManager.getInstance().isDownloadAllowed(agent.context)) {
					Downloader down = new Downloader();
					down.download(url, pakPath);
				}
			} else {
				JSONObject param = new JSONObject();
				param.put("pak_path", pakPath);
				param.put("length", serverPakSize);
				param.put("ad", ad);
				if (adListener != null)
					adListener.onAdsLoaded(param);
			}
		} else {
			if (adListener != null)
				adListener.onError(501);
			if (!AdlibPlatformManager.getInstance().engineInfo.isDownloadRestricted()
					|| AdlibPlatformManager.getInstance().isDownloadAllowed(agent.context)) {
				Downloader down = new Downloader();
				down.download(url, pakPath);
			}
		}
	}

	/**
	 * Takes the file name up to its first '.' and parses everything from character 4 onward, so
	 * "item12.pak" gives 12. Any failure, such as a short name or non-digits, returns 0.
	 */
	public static int getPakIndex(String url) {
		int index = 0;
		try {
			url = url.substring(url.lastIndexOf("/") + 1);
			url = url.substring(0, url.indexOf("."));
			index = Integer.parseInt(url.substring(4));
		} catch (Exception e) {
		}
		return index;
	}

	/**
	 * A '_' at index 0 counts as no underscore. When the name has neither a later '_' nor ".pak",
	 * indexOf returns -1, substring throws, and the result is "".
	 */
	private static String getPakName(String url) {
		String r = "";
		try {
			url = url.substring(url.lastIndexOf("/") + 1);
			if (url.indexOf("_") > 0) {
				r = url.substring(0, url.indexOf("_"));
			} else {
				r = url.substring(0, url.indexOf(".pak"));
			}
		} catch (Exception e) {
		}

		return r;
	}

	/**
	 * Everything after the first '_', or the whole file name when no '_' appears after index 0.
	 */
	private static String getPakSuffix(String url) {
		String r = "";
		try {
			url = url.substring(url.lastIndexOf("/") + 1);
			if (url.indexOf("_") > 0) {
				r = url.substring(url.indexOf("_") + 1);
			} else {
				r = url;
			}
		} catch (Exception e) {
		}

		return r;
	}

	/**
	 * Does nothing when both 3D flags are 0, or when downloads are restricted and not allowed for
	 * ctx. Otherwise it downloads the engine if the file is missing, or if it exists with a size
	 * different from a positive expected length. Any exception is logged and not rethrown.
	 */
	public final void updateDravibexSource(Context ctx) {

		try {
			EngineInfo ei = AdlibPlatformManager.getInstance().engineInfo;
			LogUtil.getInstance().debug(getClass(), "setDravibexSource - engine path ::: " + ei.getEnginePath());
			LogUtil.getInstance().debug(getClass(), "setDravibexSource - engine version ::: " + ei.getEngineVersion());
			LogUtil.getInstance().debug(getClass(), "setDravibexSource - engine length ::: " + ei.getEngineLength());
			
			if(ei.getPrimary3dFlag()==0 && ei.getSecondary3dFlag()==0) {
				LogUtil.getInstance().info(getClass(), "The 3D advertising of Adlib is disable!");
			} else {
				if (AdlibPlatformManager.getInstance().engineInfo.isDownloadRestricted()) {
					if(!AdlibPlatformManager.getInstance().isDownloadAllowed(ctx))
						return;
				}
				
				File file = new File(ei.getEnginePath());
				if (file.exists()) {
					long fileSize = file.length();
					long engineSize = ei.getEngineLength();
					if (engineSize > 0 && fileSize != engineSize) {
						new Downloader().downloadEngine(ctx);
					}
				} else {
					new Downloader().downloadEngine(ctx);
				}
			}
		} catch (Exception e) {
			LogUtil.getInstance().printException(getClass(), e);
		}
	}

	/**
	 * Leaves this object with null maps and drops the shared instance, so callers must get a new
	 * manager through getInstance() afterwards.
	 */
	public final void release() {
		if (cacheEntries != null) {
			cacheEntries.clear();
			cacheEntries = null;
		}
		if (pathCache != null) {
			pathCache.clear();
			pathCache = null;
		}
		instance = null;
	}

	/**
	 * A stored value of 0 deletes at once. Otherwise deletion happens only once a full week has
	 * passed; last = 1,000 and now = 604,801,000 gives a difference of exactly 604,800,000, which
	 * triggers it. The timestamp is written before the files are deleted.
	 */
	public final void deleteResourcesIfExpired(Context context) {
		Date currentTime = new Date();
		long currentTimeMillis = currentTime.getTime();
		// 604,800,000 fits in an int, so the int multiplication does not overflow before it is
		// widened to long.
		long millisOfAWeek = 60 * 60 * 24 * 7 * 1000;
		long lastDeletedTime = AdlibPlatformManager.getInstance().getLong(context, "3D_resouce_delete_date");
		if (lastDeletedTime == 0) {
			LogUtil.getInstance().debug(getClass(), "Dravibex deleteResource : " + lastDeletedTime);
			AdlibPlatformManager.getInstance().putLong(context, "3D_resouce_delete_date", currentTimeMillis);
			DravibexConfig.deleteFiles();
			DravibexConfig.deleteResources(context);
		} else {
			long diffBetweenCurrentAndDeletedTime = currentTimeMillis - lastDeletedTime;
			if (diffBetweenCurrentAndDeletedTime >= millisOfAWeek) {
				AdlibPlatformManager.getInstance().putLong(context, "3D_resouce_delete_date", currentTimeMillis);
				LogUtil.getInstance().debug(getClass(), "Dravibex deleteResource : " + lastDeletedTime);
				DravibexConfig.deleteFiles();
				DravibexConfig.deleteResources(context);
			}
		}
	}
}
