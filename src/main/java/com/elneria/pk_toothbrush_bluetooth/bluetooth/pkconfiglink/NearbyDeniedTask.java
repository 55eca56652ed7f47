/*
 * Posted by NearbyPermissionCallback when a denial has isDispatchToSettings true; sends 3 to
 * nearbySink when a listener is attached.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

class NearbyDeniedTask implements Runnable {
    final NearbyPermissionCallback callback;

    @Override
    public void run() {
        if (callback.handler.configHandler.nearbySink != null) {
            callback.handler.configHandler.nearbySink.success(3);
        }
    }

    NearbyDeniedTask(NearbyPermissionCallback callback) {
        this.callback = callback;
    }
}
