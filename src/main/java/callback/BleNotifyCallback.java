/*
 * An abstract listener for one characteristic's notifications, subclassed per caller.
 */
package callback;

import exception.BleException;

/**
 * Notifications of one characteristic: switched on, refused, and each value it sends.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /**
     * BleDeviceConnection passes a copy that it took when the value arrived.
     */
    public abstract void onCharacteristicChanged(byte[] data);
}
