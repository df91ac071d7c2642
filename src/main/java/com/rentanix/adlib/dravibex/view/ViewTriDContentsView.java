/*
 * Subclass of TriDContentsView that filters touches: normally one flag accepts or rejects every
 * touch, and in touch-ad mode only touches inside a rectangle, given as fractions of the view
 * size, are accepted.
 */
package com.rentanix.adlib.dravibex.view;

import android.content.Context;
import android.view.MotionEvent;

import com.rentanix.adlib.adrra.trid.OnNotifyListener;
import com.rentanix.adlib.adrra.trid.TriDContentsView;

public class ViewTriDContentsView extends TriDContentsView {
    private boolean touchEnabled = true;
    private boolean touchAdMode = false;

    private float touchX = -1;
    private float touchY = -1;
    private float touchWidth = 0;
    private float touchHeight = 0;


    public ViewTriDContentsView(Context context, OnNotifyListener nofityListener, String path, boolean isLocal) {
        super(context, null,null,null,nofityListener, path,false,isLocal);
    }


    @Override
    public boolean canProcessTouchEvent(MotionEvent motionEvent) {
        int eventX = (int) motionEvent.getX();
        int eventY = (int) motionEvent.getY();

        if(touchAdMode) {
            // A rectangle that was never set (-1 position) or has zero size falls back to the
            // plain flag.
            if(touchX == -1 || touchY == -1 || touchWidth == 0 || touchHeight == 0) {
                return touchEnabled;
            }
            else {
                boolean result = touchX <= eventX && eventX <= (touchX + touchWidth) &&
                        touchY <= eventY && eventY <= (touchY + touchHeight);
                return result;
            }
        }
        else {
            return touchEnabled;
        }
    }

    /**
     * Scales the fractions by the current view size, e.g. a 1000x2000 view with 0.1, 0.5, 0.8, 0.2
     * gives x 100 to 900 and y 1000 to 1400.
     */
    public void setTouchAdMode(boolean flag, float x, float y, float width, float height) {
        float vpWidth = getWidth();
        float vpHeight = getHeight();

        touchAdMode = flag;
        touchX = vpWidth * x;
        touchY = vpHeight * y;
        touchWidth = vpWidth * width;
        touchHeight = vpHeight * height;
    }

    /**
     * Also turns touch-ad mode off, so the flag alone decides again.
     */
    public void setTouchEnable(boolean flag) {
        touchAdMode = false;
        touchEnabled = flag;
    }
}
