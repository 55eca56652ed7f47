/*
 * The reason handed to onConnectFail; it carries the cause only as message text.
 */
package connecterror;

import exception.BleException;

/**
 * Why a connection failed: Bluetooth off, no device, or the GATT status of the last attempt.
 */
public class ConnectFailReason extends BleException {

    public ConnectFailReason(String message) {
        super(message);
    }
}
