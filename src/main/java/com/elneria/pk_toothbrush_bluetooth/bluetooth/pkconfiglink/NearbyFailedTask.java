/*
 * Posted by NearbyPermissionCallback when a denial has isDispatchToSettings false; sends 2 to
 * nearbySink when a listener is attached.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

class NearbyFailedTask implements Runnable {
    final NearbyPermissionCallback callback;

    @Override
    public void run() {
        if (callback.handler.configHandler.nearbySink != null) {
            callback.handler.configHandler.nearbySink.success(2);
        }
    }

    NearbyFailedTask(NearbyPermissionCallback callback) {
        this.callback = callback;
    }
}
