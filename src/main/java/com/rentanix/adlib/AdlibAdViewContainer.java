/*
 * A plain FrameLayout subclass; AdlibManager adds a platform view or the 3D banner to it and
 * empties it on destroy.
 */
package com.rentanix.adlib;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The place in a layout where the library shows banner ads; it stays empty while there is no ad.
 */
public class AdlibAdViewContainer extends FrameLayout {

    public AdlibAdViewContainer(Context context) {
        super(context);
    }
}
