// Stand-in for the 3D ad renderer's (TriD engine's) callback type; the renderer is an outside
// component that is not in the project.
package com.rentanix.adlib.adrra.trid;

public interface OnNotifyListener {
    int onNotify(String key, String value);
}
