/*
 * Posted by NearbyPermissionCallback.onGranted; sends 1 to nearbySink, the same value as when the
 * permissions were already held.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

class NearbyGrantedTask implements Runnable {
    final NearbyPermissionCallback callback;

    @Override
    public void run() {
        if (callback.handler.configHandler.nearbySink != null) {
            callback.handler.configHandler.nearbySink.success(1);
        }
    }

    NearbyGrantedTask(NearbyPermissionCallback callback) {
        this.callback = callback;
    }
}
