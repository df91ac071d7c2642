// Stand-in for the 3D ad renderer's view (the TriD engine is an outside component that is not in
// the project): a GL surface that renders nothing and ignores what it is told.
package com.rentanix.adlib.adrra.trid;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class TriDContentsView extends GLSurfaceView {

    public TriDContentsView(Context context, Object a, Object b, Object c, OnNotifyListener listener,
            String enginePath, boolean flag, boolean localEngine) {
        super(context);
    }

    public void notify(String key, String value) {
    }

    public void goToApp(String contentsPath, Object option) {
    }

    public void release() {
    }

    public boolean canProcessTouchEvent(MotionEvent event) {
        return false;
    }
}
