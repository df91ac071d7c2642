/*
 * Each download runs on its own thread named "adlib-download" and reports only to the log; a
 * caller learns of completion only by checking whether the file exists.
 */
package com.rentanix.adlib.util;

import android.content.Context;

import com.rentanix.adlib.platform.AdlibPlatformManager;
import com.rentanix.adlib.platform.EngineInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches 3D ad packages and the 3D engine into local files on a background thread. The bytes go
 * to "<path>.part" first, so a file only appears under its own name once it is complete.
 */
public final class Downloader {

    public void download(final String url, final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                File part = new File(path + ".part");
                try {
                    // Creates missing parent folders; any failure from here on is caught below and
                    // logged.
                    file.getParentFile().mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting may take 10 s and each read 30 s before the download fails.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    try {
                        // Any status outside 2xx, such as 404 or 304, fails before anything is
                        // written.
                        if (conn.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + conn.getResponseCode() + " " + url);
                        InputStream in = conn.getInputStream();
                        OutputStream out = new FileOutputStream(part);
                        byte[] buf = new byte[8192];
                        // Copies 8 KB at a time until read returns -1 at the end of the stream.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        out.close();
                        in.close();
                    } finally {
                        conn.disconnect();
                    }
                    // The old file is deleted first, because renameTo may fail when the target
                    // exists.
                    file.delete();
                    if (!part.renameTo(file)) throw new java.io.IOException("cannot rename " + part);
                    LogUtil.getInstance().debug(Downloader.class, "downloaded " + url + " -> " + path);
                } catch (Exception e) {
                    // Any failure removes the partial file, so no half-written data is left in the
                    // .part file.
                    part.delete();
                    LogUtil.getInstance().error(Downloader.class, e);
                }
            }
        }, "adlib-download").start();
    }

    /** Fetches the engine that the ad server offers; nothing happens while none is offered. */
    public void downloadEngine(Context context) {
        EngineInfo info = AdlibPlatformManager.getInstance().engineInfo;
        // Returns without starting a thread when no engine URL is set.
        if (info.getEngineUrl() == null) return;
        download(info.getEngineUrl(), info.getEnginePath());
    }
}
