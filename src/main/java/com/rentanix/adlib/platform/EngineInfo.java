/*
 * A value holder with package-private fields and public getters, so only code in the platform
 * package can change what the engine offer says; its defaults describe no engine at all.
 */
package com.rentanix.adlib.platform;

/**
 * The 3D engine that the ad server offers with its platform settings: where the engine package
 * comes from and where it is kept, its version and size, whether 3D ads are on (primary and
 * secondary flags), whether it may be fetched on Wi-Fi only, and how many minutes apart virtual
 * 3D ads refresh (0 lets the caller pick its default). The ad server's stand-in sends no settings,
 * so no engine is offered: version 0 and no path, which every 3D ad path reports as "no engine".
 */
public final class EngineInfo {

    /**
     * A null URL makes Downloader.downloadEngine return without fetching anything.
     */
    String engineUrl = null;
    String enginePath = null;
    /**
     * DravibexConfig.deleteResources builds the name of the engine folder to keep from this value.
     */
    int engineVersion = 0;
    long engineLength = 0;
    int primary3dFlag = 0;
    int secondary3dFlag = 0;
    boolean downloadRestricted = false;
    int refreshMinutes = 0;

    public String getEngineUrl() {
        return engineUrl;
    }

    public String getEnginePath() {
        return enginePath;
    }

    public int getEngineVersion() {
        return engineVersion;
    }

    public long getEngineLength() {
        return engineLength;
    }

    public int getPrimary3dFlag() {
        return primary3dFlag;
    }

    public int getSecondary3dFlag() {
        return secondary3dFlag;
    }

    public boolean isDownloadRestricted() {
        return downloadRestricted;
    }

    public int getRefreshMinutes() {
        return refreshMinutes;
    }
}
