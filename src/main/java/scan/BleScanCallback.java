/*
 * Subclasses must handle start, first sightings and stop. onLeScan, onScanFinished and
 * onScanTimeOut have empty bodies, so overriding them is optional.
 */
package scan;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;

import scantimeout.ScanTimeoutReason;

import java.util.List;

/**
 * What a scan reports, each on the main looper: its start, every matching result (onLeScan), a
 * device's first sighting (onScanning), its end by itself (onScanFinished with the devices found,
 * or onScanTimeOut when none was found), and onScanStop when stopScan ended it.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public void onLeScan(PkBlueDevice bleDevice) {
    }

    public abstract void onScanning(PkBlueDevice bleDevice);

    public void onScanFinished(List<PkBlueDevice> scanResultList) {
    }

    /**
     * isScanTimeout is true whenever BleScanManager calls this, with a reason saying no device was
     * found.
     */
    public void onScanTimeOut(boolean isScanTimeout, ScanTimeoutReason reason) {
    }

    public abstract void onScanStop();
}
