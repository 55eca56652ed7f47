/*
 * Runnable holding a ConfigMethodHandler; when run it sends 3 to locationSink if a listener is
 * attached.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

class LocationTimeoutTask implements Runnable {
    final ConfigMethodHandler handler;

    @Override
    public void run() {
        if (handler.configHandler.locationSink != null) {
            handler.configHandler.locationSink.success(3);
        }
    }

    LocationTimeoutTask(ConfigMethodHandler handler) {
        this.handler = handler;
    }
}
