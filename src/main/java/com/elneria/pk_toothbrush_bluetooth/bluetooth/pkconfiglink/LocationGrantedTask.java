/*
 * Posted 80 ms after LocationPermissionCallback.onGranted; sends 3 to locationSink when a listener
 * is attached.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

class LocationGrantedTask implements Runnable {
    final LocationPermissionCallback callback;

    @Override
    public void run() {
        if (callback.handler.configHandler.locationSink != null) {
            callback.handler.configHandler.locationSink.success(3);
        }
    }

    LocationGrantedTask(LocationPermissionCallback callback) {
        this.callback = callback;
    }
}
