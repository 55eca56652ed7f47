/*
 * Handed to onScanTimeOut; BleScanManager creates it with the message "No device found".
 */
package scantimeout;

import exception.BleException;

/**
 * A scan ended by itself without a matching device.
 */
public class ScanTimeoutReason extends BleException {

    public ScanTimeoutReason(String message) {
        super(message);
    }
}
