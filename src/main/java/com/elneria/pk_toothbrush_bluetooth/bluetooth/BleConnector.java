/*
 * Works on one characteristic of a BleDeviceConnection: withUuid picks it, and the other methods
 * act on it through the connection's GATT client and callback maps. Each callback is stored under
 * the characteristic's UUID before the request goes out. It is removed again when the request is
 * refused, so no stale entry is left for a later answer. A refused request, or a characteristic
 * that was never found, is reported through the handler rather than thrown.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

import callback.BleNotifyCallback;
import callback.BleWriteCallback;
import exception.BleException;

/**
 * Operations on one characteristic of a connection, chosen by withUuid. Failures found at once
 * are reported on the main looper too, after the call has returned.
 */
public class BleConnector {

  private final BleDeviceConnection connection;
  /**
   * Stays null until withUuid finds a match; while it is null every operation reports failure.
   */
  private BluetoothGattCharacteristic characteristic;

  BleConnector(BleDeviceConnection connection) {
    this.connection = connection;
  }

  /**
   * Services must already be discovered. When nothing matches, the characteristic becomes null,
   * even if an earlier call had found one.
   */
  public BleConnector withUuid(String serviceUuid, String characteristicUuid) {
    characteristic = connection.findCharacteristic(serviceUuid, characteristicUuid);
    return this;
  }

  /** onNotifySuccess once the configuration descriptor is written, then each value it sends. */
  public void enableNotify(BleNotifyCallback callback, String uuid, boolean useCharacteristicDescriptor) {
    if (characteristic != null) {
      // Registered in both maps before the descriptor write: onNotifySwitched takes the pending
      // entry, while notifyCallbacks keeps the one that receives values.
      connection.notifyCallbacks.put(characteristic.getUuid(), callback);
      connection.pendingNotify.put(characteristic.getUuid(), callback);
      if (connection.setNotification(characteristic, true, useCharacteristicDescriptor)) return;
      connection.notifyCallbacks.remove(characteristic.getUuid());
      connection.pendingNotify.remove(characteristic.getUuid());
    }
    // uuid is used only to build the message.
    BleException exception = new BleException("Notify of " + uuid + " can not be switched on");
    connection.handler.post(() -> callback.onNotifyFailure(exception));
  }

  /** Switches notifications on without a callback; true when the descriptor write went out. */
  public boolean setCharacteristicNotification(boolean useCharacteristicDescriptor) {
    return characteristic != null && connection.setNotification(characteristic, true, useCharacteristicDescriptor);
  }

  /** One write; its answer comes as onWriteSuccess(1, 1, data) or onWriteFailure. */
  public void writeCharacteristic(byte[] data, BleWriteCallback callback, String uuid) {
    if (characteristic != null) {
      // Only one write callback is kept per characteristic; a second write before the first answer
      // replaces it.
      connection.writeCallbacks.put(characteristic.getUuid(), callback);
      characteristic.setValue(data);
      if (connection.getBluetoothGatt().writeCharacteristic(characteristic)) return;
      connection.writeCallbacks.remove(characteristic.getUuid());
    }
    BleException exception = new BleException("Write to " + uuid + " failed");
    connection.handler.post(() -> callback.onWriteFailure(exception));
  }
}
