/*
 * Runs scans through one current Scan at a time. start swaps the Scan in and clears the registry;
 * a main-looper task starts the phone's scanner; results are posted back to the looper, filtered
 * by name and recorded. The Scan itself is posted as its own delayed timeout. Every posted task
 * first checks that its Scan is still current, so late results or timeouts of a replaced or
 * stopped scan do nothing. end stops the scanner and removes the pending timeout, and must run
 * before a Scan is dropped.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;

import scan.BleScanCallback;
import scantimeout.ScanTimeoutReason;

import java.util.List;

/**
 * Runs one scan at a time (a new one replaces the running one) and reports it on the main looper:
 * onScanStarted; for each result whose name starts with one of the filters, onLeScan, and
 * onScanning at the device's first sighting; when the scan ends by itself (the first match with
 * auto-stop, or its time is up) onScanFinished with the devices found, or onScanTimeOut when none
 * was found. onScanStop comes only from stopScan.
 */
public class BleScanManager {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ScanCallbackRegistry registry = new ScanCallbackRegistry();
    /**
     * Null between scans; read and written both by the public methods and by main-looper tasks.
     */
    private Scan current;

    public static BleScanManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /** Lasts BleManager.DEFAULT_SCAN_TIMEOUT unless autoStop ends it at the first match. */
    public void scan(boolean autoStop, String[] filters, BleScanCallback callback) {
        start(new Scan(autoStop, filters, callback), BleManager.DEFAULT_SCAN_TIMEOUT);
    }

    public void scanForPeriod(String[] filters, long period, BleScanCallback callback) {
        start(new Scan(false, filters, callback), period);
    }

    public void stopScan() {
        Scan scan = current;
        if (scan == null) return;
        end(scan);
        // end has already cleared current, so results still queued on the looper are ignored.
        handler.post(scan.callback::onScanStop);
    }

    /** Cancels the running scan without reporting it, and forgets the devices found. */
    public void clearScanResults() {
        if (current != null) end(current);
        registry.clear();
    }

    public ScanCallbackRegistry getScanCallbackRegistry() {
        return registry;
    }

    private void start(Scan scan, long period) {
        // A replaced scan gets neither onScanStop nor onScanFinished.
        if (current != null) end(current);
        registry.clear();
        current = scan;
        handler.post(() -> {
            // If a later start or stopScan ran before this task, the scanner is left untouched.
            if (current != scan) return;
            boolean started = BleManager.getInstance().getScanner().startScan(scan);
            if (started) {
                // The Scan is its own timeout Runnable; end removes it again.
                handler.postDelayed(scan, period);
            } else {
                current = null;
            }
            scan.callback.onScanStarted(started);
        });
    }

    private void end(Scan scan) {
        BleManager.getInstance().getScanner().stopScan(scan);
        handler.removeCallbacks(scan);
        // Ending an old scan must not clear a newer one.
        if (current == scan) current = null;
    }

    private void finish(Scan scan) {
        end(scan);
        List<PkBlueDevice> found = registry.getDevices();
        // A scan whose time ran out with no match gives onScanTimeOut(true, ...), never
        // onScanFinished with an empty list.
        if (found.isEmpty()) {
            scan.callback.onScanTimeOut(true, new ScanTimeoutReason("No device found"));
        } else {
            scan.callback.onScanFinished(found);
        }
    }

    private void onResult(Scan scan, ScanResult result) {
        if (current != scan) return;
        PkBlueDevice device = BleManager.getInstance().fromScanResult(result);
        ScanRecord record = result.getScanRecord();
        // The name from the scan record wins; the device's own name is the fallback when the
        // record or its name is missing.
        String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : device.getName();
        if (!scan.matches(name)) return;
        scan.callback.onLeScan(device);
        // onLeScan fires for every matching result, onScanning only for a key the registry did not
        // already hold.
        if (registry.add(device)) scan.callback.onScanning(device);
        // The current check covers a callback that stopped or replaced the scan itself.
        if (scan.autoStop && current == scan) finish(scan);
    }

    /** One scan: the phone's callback, and, run when its time is up, its end. */
    private class Scan extends ScanCallback implements Runnable {
        final boolean autoStop;
        final String[] filters;
        final BleScanCallback callback;

        Scan(boolean autoStop, String[] filters, BleScanCallback callback) {
            this.autoStop = autoStop;
            this.filters = filters;
            this.callback = callback;
        }

        /** Names starting with one of the filters; any name without filters. */
        boolean matches(String name) {
            // With filters set, a null name never matches.
            if (filters == null || filters.length == 0) return true;
            for (String filter : filters) {
                if (name != null && filter != null && name.startsWith(filter)) return true;
            }
            return false;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handler.post(() -> onResult(this, result));
        }

        @Override
        public void run() {
            if (current == this) finish(this);
        }
    }

    private static class SingletonHolder {
        private static final BleScanManager INSTANCE = new BleScanManager();
    }
}
