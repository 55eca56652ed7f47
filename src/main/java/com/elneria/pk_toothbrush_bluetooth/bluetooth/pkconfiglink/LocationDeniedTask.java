/*
 * When run, sends location code 5 to the config handler's location sink, and does nothing while no
 * sink is set.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

class LocationDeniedTask implements Runnable {
    final LocationPermissionCallback callback;

    @Override
    public void run() {
        if (callback.handler.configHandler.locationSink != null) {
            callback.handler.configHandler.locationSink.success(5);
        }
    }

    LocationDeniedTask(LocationPermissionCallback callback) {
        this.callback = callback;
    }
}
