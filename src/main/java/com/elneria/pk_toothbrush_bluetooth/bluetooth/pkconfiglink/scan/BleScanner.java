/*
 * Starts and stops LE scans on the adapter BleManager gives. The scanner is looked up again on
 * every call, and a missing or disabled adapter counts as no scanner.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;

/**
 * The phone's LE scanner, from BleManager's adapter while Bluetooth is on.
 */
public class BleScanner {

    /** False when there is no LE scanner to start. */
    public boolean startScan(ScanCallback callback) {
        BluetoothLeScanner scanner = getLeScanner();
        // Returning false lets BleScanManager report onScanStarted(false) at once instead of
        // waiting for a timeout.
        if (scanner == null) return false;
        scanner.startScan(callback);
        return true;
    }

    public void stopScan(ScanCallback callback) {
        BluetoothLeScanner scanner = getLeScanner();
        if (scanner != null) scanner.stopScan(callback);
    }

    private BluetoothLeScanner getLeScanner() {
        BluetoothAdapter adapter = BleManager.getInstance().getBluetoothAdapter();
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }
}
