/*
 * An abstract listener for the outcome of one characteristic write.
 */
package callback;

import exception.BleException;

/**
 * A write: each piece written (current of total, counted from 1), or the failure that ends it.
 */
public abstract class BleWriteCallback {

    /**
     * BleDeviceConnection always reports a write as one piece, 1 of 1.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
