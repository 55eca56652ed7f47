/*
 * Connection events a caller implements; every method is abstract, so each must be handled.
 */
package connect;

import android.bluetooth.BluetoothGatt;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;

import connecterror.ConnectFailReason;
import connecterror.ConnectTimeoutReason;

/**
 * What happens to a connection, each on the main looper.
 */
public abstract class BleConnectCallback {

    public abstract void onStartConnect();

    /** Services are discovered and the connection is registered. */
    public abstract void onConnectSuccess(PkBlueDevice bleDevice, BluetoothGatt gatt, int status);

    /** Every attempt failed. */
    public abstract void onConnectFail(PkBlueDevice bleDevice, ConnectFailReason reason);

    /**
     * Used for a connect that got no answer; a refused connect goes to onConnectFail instead.
     */
    public abstract void onConnectTimeOut(boolean isTimeOut, ConnectTimeoutReason reason);

    /** isActiveDisConnected: the app asked for it; false when the link dropped. */
    public abstract void onDisConnected(boolean isActiveDisConnected, PkBlueDevice device, BluetoothGatt gatt, int status);
}
