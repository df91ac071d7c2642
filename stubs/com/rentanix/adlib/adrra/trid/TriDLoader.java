// Stand-in for the 3D ad renderer's engine loader (the TriD engine is an outside component that is
// not in the project): it never gets ready and reports state 2 (failed), so no 3D ad is shown.
package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.os.Handler;

public class TriDLoader {
    private final String enginePath;
    private final boolean localEngine;

    public TriDLoader(Context context, Handler mainHandler, String engineVersion, String enginePath,
            Handler stateHandler, boolean localEngine) {
        this.enginePath = enginePath;
        this.localEngine = localEngine;
    }

    public boolean ready() {
        return false;
    }

    public int getState() {
        return 2;
    }

    public String getEnginePath() {
        return enginePath;
    }

    public boolean isLocalEngine() {
        return localEngine;
    }

    public void release() {
    }
}
