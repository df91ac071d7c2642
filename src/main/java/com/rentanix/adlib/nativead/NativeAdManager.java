/*
 * Static helpers turn a JSON answer into an ImageAdItem or VideoAdItem and map a media URL to its
 * file in the platform cache; the singleton tracks MediaPlayers so that each is released once. A
 * player must be registered before releasePlayer will release it.
 */
package com.rentanix.adlib.nativead;

import android.media.MediaPlayer;

import com.rentanix.adlib.nativead.aditem.ImageAdItem;
import com.rentanix.adlib.nativead.aditem.NativeAdItem;
import com.rentanix.adlib.nativead.aditem.VideoAdItem;
import com.rentanix.adlib.platform.AdlibPlatformManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Native ads: reads an ad from the native source's answer, finds its downloaded media, and keeps
 * the media players in use so that each is released.
 */
public final class NativeAdManager {

    private static NativeAdManager instance = null;

    private final ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();

    public static synchronized NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    /** A video ad when the answer names a "video", otherwise an image ad with its "image". */
    public static NativeAdItem parseAd(JSONObject result) {
        // A missing or empty video means an image ad: {"video":"","image":"a"} gives an
        // ImageAdItem with imageUrl "a".
        String video = result.optString("video", "");
        if (video.length() > 0) {
            VideoAdItem item = new VideoAdItem();
            item.videoUrl = video;
            return item;
        }
        ImageAdItem item = new ImageAdItem();
        // imageUrl is null when the answer has no image.
        item.imageUrl = result.optString("image", null);
        return item;
    }

    /** The downloaded copy of an ad's media file, or null when it is not there. */
    public static String getLocalPath(String url) {
        File file = AdlibPlatformManager.getInstance().getFile(url);
        // Null both before the platform is set up and while the file hasn't been downloaded.
        return (file != null && file.exists()) ? file.getPath() : null;
    }

    /**
     * Both methods lock the manager, so players may be registered and released from different
     * threads.
     */
    public synchronized void registerPlayer(MediaPlayer player) {
        players.add(player);
    }

    public synchronized void releasePlayer(MediaPlayer player) {
        // Releases only players still in the list, so a second call or an unregistered player is
        // ignored rather than released twice.
        if (players.remove(player)) player.release();
    }
}
