/*
 * Owns the GATT client of one device and runs each connect as three states: IDLE, CONNECTING and
 * CONNECTED. connect arms a timeout and opens a client. Discovered services move the state to
 * CONNECTED. A failed state change or discovery closes the client and opens a new one until the
 * retry count is used up. GATT callbacks are posted to the main-looper handler, so the state
 * changes and the user callbacks happen there. BleConnector fills the three callback maps, and the
 * posted handlers drain them.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.base.DeviceConnectionManager;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;

import callback.BleNotifyCallback;
import callback.BleWriteCallback;
import connect.BleConnectCallback;
import connecterror.ConnectFailReason;
import connecterror.ConnectTimeoutReason;
import exception.BleException;

import java.util.HashMap;
import java.util.UUID;

/**
 * The GATT connection to one device. A failed attempt is retried up to BleManager's retry count;
 * no connection within its connect timeout ends the attempts. Once services are discovered the
 * connection registers itself in the DeviceConnectionManager. Every GATT callback is handed to the
 * main looper, so the connect, notify and write callbacks run there, after the call that caused
 * them has returned.
 */
public class BleDeviceConnection {

  /** The Client Characteristic Configuration descriptor, which switches notifications. */
  private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * IDLE before connect, and after a timeout, a final failure, a drop or close; CONNECTING from
   * connect until services are found; CONNECTED until the link drops.
   */
  private static final int STATE_IDLE = 0;
  private static final int STATE_CONNECTING = 1;
  private static final int STATE_CONNECTED = 2;

  private final PkBlueDevice device;
  /**
   * Every user callback runs through this handler, and close removes everything still queued on
   * it.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /** Keyed by characteristic: the callbacks of notifications, of notifications being switched on, of writes. */
  final HashMap<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
  /**
   * An entry stays in pendingNotify only until its descriptor write answers; on success
   * notifyCallbacks keeps it.
   */
  final HashMap<UUID, BleNotifyCallback> pendingNotify = new HashMap<>();
  final HashMap<UUID, BleWriteCallback> writeCallbacks = new HashMap<>();
  private BleConnectCallback connectCallback;
  /**
   * Replaced on every retry. Events from an earlier client are ignored by comparing against this
   * field.
   */
  private BluetoothGatt bluetoothGatt;
  private boolean autoConnect;
  private int state = STATE_IDLE;
  /**
   * Counts the retries of the current connect; connect resets it to 0.
   */
  private int retries;
  /**
   * Set by disconnect and passed to onDisConnected, so a requested drop can be told apart from a
   * lost link; connect resets it.
   */
  private boolean activeDisconnect;
  /**
   * Reflects the last successful descriptor write on any characteristic. It is not reset when the
   * link drops.
   */
  private boolean notifying;

  /**
   * Armed once per connect, so all retries share the same timeout. When it fires, it closes the
   * client without retrying.
   */
  private final Runnable connectTimeout = new Runnable() {
    @Override
    public void run() {
      // A connection that is already CONNECTED, or has already ended, is left as it is.
      if (state != STATE_CONNECTING) return;
      state = STATE_IDLE;
      bluetoothGatt.close();
      connectCallback.onConnectTimeOut(true, new ConnectTimeoutReason(
          "No connection within " + BleManager.getInstance().getConnectTimeout() + " ms"));
    }
  };

  /**
   * State changes, service discovery, writes and descriptor writes are posted to the handler.
   * Changes and reads go through deliver instead, which copies the value first.
   */
  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      handler.post(() -> onConnectionChanged(gatt, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      handler.post(() -> onServicesFound(gatt, status));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      // Both forms are overridden because newer Android versions call the form that passes the
      // value, and older ones call this form.
      deliver(characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
      deliver(characteristic, value);
    }

    /** A value read goes to the characteristic's notify callback, as a change would. */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // A failed read is dropped without any callback.
      if (status == BluetoothGatt.GATT_SUCCESS) deliver(characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) deliver(characteristic, value);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // Copied on the GATT thread before posting, so a later value set on the same characteristic
      // cannot change what the callback receives.
      byte[] written = copy(characteristic.getValue());
      handler.post(() -> onWritten(characteristic.getUuid(), written, status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      // The characteristic's UUID is the key pendingNotify was filled under.
      handler.post(() -> onNotifySwitched(descriptor.getCharacteristic().getUuid(), status));
    }
  };

  public BleDeviceConnection(PkBlueDevice device) {
    this.device = device;
  }

  public String getKey() {
    return device.getKey();
  }

  public PkBlueDevice getDevice() {
    return device;
  }

  public BluetoothGatt getBluetoothGatt() {
    return bluetoothGatt;
  }

  /**
   * Resets the retry count and the disconnect flag. It then posts onStartConnect, so that runs
   * after connect returns, arms the timeout and opens the first client. The returned client is the
   * first attempt's; a retry replaces it.
   */
  public BluetoothGatt connect(PkBlueDevice bleDevice, boolean autoConnect, BleConnectCallback callback) {
    this.connectCallback = callback;
    this.autoConnect = autoConnect;
    state = STATE_CONNECTING;
    retries = 0;
    activeDisconnect = false;
    handler.post(callback::onStartConnect);
    handler.postDelayed(connectTimeout, BleManager.getInstance().getConnectTimeout());
    return connectGatt();
  }

  private BluetoothGatt connectGatt() {
    // Each call opens a new client and makes it the current one.
    bluetoothGatt = device.getDevice().connectGatt(BleManager.getInstance().getContext(), autoConnect, gattCallback);
    return bluetoothGatt;
  }

  /** The drop that follows is reported as onDisConnected(true, …). */
  public void disconnect() {
    // Before the first connect there is nothing to disconnect.
    if (bluetoothGatt == null) return;
    activeDisconnect = true;
    // This only requests the drop. The state changes when a STATE_DISCONNECTED arrives while
    // CONNECTED.
    bluetoothGatt.disconnect();
  }

  /** Releases the GATT client; nothing is reported after it. */
  public void close() {
    // The state is set to IDLE and everything queued is removed, so neither the timeout nor any
    // posted callback, onStartConnect included, runs afterwards. The closed client stays in
    // bluetoothGatt.
    state = STATE_IDLE;
    handler.removeCallbacksAndMessages(null);
    if (bluetoothGatt != null) bluetoothGatt.close();
  }

  public BleConnector newBleConnector() {
    // Each call gives a new connector with no characteristic chosen yet.
    return new BleConnector(this);
  }

  /** Reads a characteristic of any service; the value comes to its notify callback. */
  public void readCharacteristic(String uuid) {
    BluetoothGattCharacteristic characteristic = findCharacteristic(null, uuid);
    // If the characteristic is not found, nothing is sent and no callback comes.
    if (characteristic != null) bluetoothGatt.readCharacteristic(characteristic);
  }

  /** Writes the value a characteristic of any service holds. */
  public void writeCharacteristic(String uuid) {
    BluetoothGattCharacteristic characteristic = findCharacteristic(null, uuid);
    // Writes whatever value the characteristic object already holds. The answer reaches a write
    // callback only if one is registered for it.
    if (characteristic != null) bluetoothGatt.writeCharacteristic(characteristic);
  }

  /** Switches the notifications of every characteristic with a notify callback on or off. */
  public void setNotify(boolean enable) {
    // Always uses the standard configuration descriptor and registers no pending callback, so the
    // descriptor answers reach no one.
    for (UUID uuid : notifyCallbacks.keySet()) {
      BluetoothGattCharacteristic characteristic = findCharacteristic(null, uuid.toString());
      if (characteristic != null) setNotification(characteristic, enable, false);
    }
  }

  /** Drops every notify callback: values that still come are not delivered. */
  public void clearNotify() {
    // The device keeps sending; only the local delivery stops.
    notifyCallbacks.clear();
    pendingNotify.clear();
  }

  public boolean isNotifying() {
    // Not tracked per characteristic: it follows the last successful setNotification on any of
    // them.
    return notifying;
  }

  /** A null service searches all services. */
  BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String characteristicUuid) {
    // Before connect, or with a null uuid, there is nothing to search.
    if (bluetoothGatt == null || characteristicUuid == null) return null;
    // UUID.fromString throws IllegalArgumentException for a malformed string.
    UUID uuid = UUID.fromString(characteristicUuid);
    for (BluetoothGattService service : bluetoothGatt.getServices()) {
      // The first service that holds the characteristic wins.
      if (serviceUuid == null || service.getUuid().equals(UUID.fromString(serviceUuid))) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        if (characteristic != null) return characteristic;
      }
    }
    return null;
  }

  /**
   * Switches the characteristic's notifications and writes its configuration descriptor (the
   * descriptor with the characteristic's own UUID when useCharacteristicDescriptor). The
   * descriptor write's answer comes to onDescriptorWrite.
   */
  boolean setNotification(BluetoothGattCharacteristic characteristic, boolean enable, boolean useCharacteristicDescriptor) {
    // setCharacteristicNotification only switches local delivery on Android; the device starts
    // sending only after the descriptor write.
    if (bluetoothGatt == null || !bluetoothGatt.setCharacteristicNotification(characteristic, enable)) return false;
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
        useCharacteristicDescriptor ? characteristic.getUuid() : CLIENT_CONFIG);
    if (descriptor == null) return false;
    descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    // When the write is refused, local delivery is already switched but false is returned.
    if (!bluetoothGatt.writeDescriptor(descriptor)) return false;
    notifying = enable;
    return true;
  }

  private void onConnectionChanged(BluetoothGatt gatt, int status, int newState) {
    // Events from a client that a retry has replaced are dropped.
    if (gatt != bluetoothGatt) return;
    if (state == STATE_CONNECTING) {
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
        // The connection does not count as made until services are discovered; a refused discovery
        // counts as a failed attempt.
        if (!gatt.discoverServices()) attemptFailed(status);
      } else {
        attemptFailed(status);
      }
    } else if (state == STATE_CONNECTED && newState == BluetoothProfile.STATE_DISCONNECTED) {
      state = STATE_IDLE;
      DeviceConnectionManager manager = BleManager.getInstance().getDeviceManager();
      // The cache entry is removed only while the manager still maps the device to this
      // connection, so a newer connection for the same device stays registered.
      if (manager.getConnection(device) == this) manager.removeFromCache(this);
      gatt.close();
      connectCallback.onDisConnected(activeDisconnect, device, gatt, status);
    }
  }

  private void onServicesFound(BluetoothGatt gatt, int status) {
    // A discovery that arrives after a timeout, a final failure or close is ignored.
    if (gatt != bluetoothGatt || state != STATE_CONNECTING) return;
    if (status != BluetoothGatt.GATT_SUCCESS) {
      attemptFailed(status);
      return;
    }
    // The state changes and the timeout is cancelled before the callback, and the connection is
    // registered first, so onConnectSuccess already finds it in the manager.
    state = STATE_CONNECTED;
    handler.removeCallbacks(connectTimeout);
    BleManager.getInstance().getDeviceManager().add(this);
    connectCallback.onConnectSuccess(device, gatt, status);
  }

  /**
   * With a retry count of 2, up to three clients are opened; the third failure reports "after 2
   * retries". Every attempt runs within the single timeout armed by connect.
   */
  private void attemptFailed(int status) {
    bluetoothGatt.close();
    if (retries < BleManager.getInstance().getRetryCount()) {
      retries++;
      // The retry opens a new client at once, with no delay.
      connectGatt();
      return;
    }
    state = STATE_IDLE;
    handler.removeCallbacks(connectTimeout);
    connectCallback.onConnectFail(device, new ConnectFailReason(
        "GATT status " + status + " after " + retries + " retries"));
  }

  /**
   * The value is copied on the GATT thread. The callback is looked up only when the post runs, so
   * one dropped by clearNotify in between receives nothing.
   */
  private void deliver(BluetoothGattCharacteristic characteristic, byte[] value) {
    byte[] data = copy(value);
    handler.post(() -> {
      BleNotifyCallback callback = notifyCallbacks.get(characteristic.getUuid());
      if (callback != null) callback.onCharacteristicChanged(data);
    });
  }

  private void onWritten(UUID uuid, byte[] written, int status) {
    // Removing the entry means each write callback hears exactly one answer; answers with no
    // registered callback are dropped.
    BleWriteCallback callback = writeCallbacks.remove(uuid);
    if (callback == null) return;
    if (status == BluetoothGatt.GATT_SUCCESS) {
      callback.onWriteSuccess(1, 1, written);
    } else {
      callback.onWriteFailure(new BleException("Write failed, GATT status " + status));
    }
  }

  private void onNotifySwitched(UUID uuid, int status) {
    // On success the callback stays in notifyCallbacks and starts receiving values. On failure it
    // is removed from both maps. Answers to setNotify find no pending entry.
    BleNotifyCallback callback = pendingNotify.remove(uuid);
    if (callback == null) return;
    if (status == BluetoothGatt.GATT_SUCCESS) {
      callback.onNotifySuccess();
    } else {
      notifyCallbacks.remove(uuid);
      callback.onNotifyFailure(new BleException("Notify failed, GATT status " + status));
    }
  }

  private static byte[] copy(byte[] value) {
    // null stays null: a characteristic may report no value.
    return value == null ? null : value.clone();
  }
}
