package com.rentanix.adlib.platform.dravibex;

/**
 * Runnable that asks the controller to refresh, for posting to a handler.
 */
public final class DravibexAdController$2 implements Runnable {

    final DravibexAdController this$0;

    public DravibexAdController$2(DravibexAdController controller) {
        this$0 = controller;
    }

    @Override
    public final void run() {
        this$0.refresh();
    }
}
