/*
 * Posted 80 ms after the Bluetooth runtime permissions are found already held; sends 1 to
 * nearbySink when a listener is attached.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

class BluetoothPermissionTask implements Runnable {
    final ConfigMethodHandler handler;

    @Override
    public void run() {
        if (handler.configHandler.nearbySink != null) {
            handler.configHandler.nearbySink.success(1);
        }
    }

    BluetoothPermissionTask(ConfigMethodHandler handler) {
        this.handler = handler;
    }
}
