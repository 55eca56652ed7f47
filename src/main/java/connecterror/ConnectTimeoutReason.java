/*
 * The reason handed to onConnectTimeOut; it holds only a message.
 */
package connecterror;

import exception.BleException;

/**
 * No connection within the connect timeout.
 */
public class ConnectTimeoutReason extends BleException {

    public ConnectTimeoutReason(String message) {
        super(message);
    }
}
