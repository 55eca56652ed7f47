/*
 * Tracks Bluetooth LE connection objects in two maps keyed by each connection's getKey(): cache
 * holds connections registered through add, and pending holds those made by create until
 * removePending drops them. Lookups by PkBlueDevice match its getKey() against cache only.
 * getDeviceList first prunes cached entries that BleManager reports as not connected, then returns
 * their devices sorted case-insensitively by key. destroy disconnects and clears both maps, while
 * disconnectAll closes and clears only the cache. Every public method except removeDisconnected is
 * synchronized on the manager.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.base;

import android.bluetooth.BluetoothDevice;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleDeviceConnection;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.LruMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 缓存设备连接
 */
public class DeviceConnectionManager {
  private final LruMap<String, BleDeviceConnection> cache = new LruMap<>(1);
  /**
   * Connections handed out by create, kept until removePending or destroy removes them.
   */
  private final HashMap<String, BleDeviceConnection> pending = new HashMap<>();


  public synchronized void add(BleDeviceConnection deviceConnection) {
    if (deviceConnection == null) return;
    // The first registration wins: a later connection with the same key is ignored, not swapped
    // in.
    if (!cache.containsKey(deviceConnection.getKey())) {
      cache.put(deviceConnection.getKey(), deviceConnection);
    }
  }

  /**
   * Always builds and returns a new connection; if pending already holds one under the same key,
   * that older object stays in pending and the returned one is not stored.
   */
  public synchronized BleDeviceConnection create(PkBlueDevice device) {
    BleDeviceConnection deviceConnection = new BleDeviceConnection(device);
    if (!pending.containsKey(deviceConnection.getKey())) {
      pending.put(deviceConnection.getKey(), deviceConnection);
    }
    return deviceConnection;
  }

  public synchronized void destroy() {
    for (Map.Entry<String, BleDeviceConnection> entry : cache.entrySet()) {
      BleDeviceConnection deviceConnection = entry.getValue();
      deviceConnection.disconnect();
    }
    cache.clear();
    for (Map.Entry<String, BleDeviceConnection> entry : pending.entrySet()) {
      BleDeviceConnection deviceConnection = entry.getValue();
      deviceConnection.disconnect();
    }
    pending.clear();
  }

  /**
   * Closes the cached connection but leaves it in cache; removeFromCache is what drops it.
   */
  public synchronized void disconnect(PkBlueDevice blueDevice) {
    if (isCached(blueDevice)) {
      getConnection(blueDevice).close();
    }
  }

  /**
   * Unlike destroy, this uses close rather than disconnect and leaves pending untouched.
   */
  public synchronized void disconnectAll() {
    for (Map.Entry<String, BleDeviceConnection> entry : cache.entrySet()) {
      BleDeviceConnection deviceConnection = entry.getValue();
      deviceConnection.close();
    }
    cache.clear();
  }

  public synchronized BleDeviceConnection getConnection(PkBlueDevice blueDevice) {
    if (blueDevice == null) {
      return null;
    }
    if (cache.containsKey(blueDevice.getKey())) {
      return cache.get(blueDevice.getKey());
    } else {
      return null;
    }
  }

  public synchronized List<BleDeviceConnection> getSortedList() {
    // Sorting a copy leaves the cache's own order as it is and lets callers change the returned
    // list freely.
    ArrayList<BleDeviceConnection> list = new ArrayList<BleDeviceConnection>(cache.values());
    Collections.sort(list, new Comparator<BleDeviceConnection>() {
      @Override
      public int compare(BleDeviceConnection lhs, BleDeviceConnection rhs) {
        return lhs.getKey().compareToIgnoreCase(rhs.getKey());
      }
    });
    return list;
  }

  public synchronized List<PkBlueDevice> getDeviceList() {
    removeDisconnected();
    List<PkBlueDevice> list = new ArrayList<PkBlueDevice>();
    List<BleDeviceConnection> connections = getSortedList();
    for (BleDeviceConnection deviceConnection : connections) {
      if (deviceConnection != null) {
        list.add(deviceConnection.getDevice());
      }
    }
    return list;
  }
  /**
   * Walks the sorted copy from getSortedList, so removing entries from cache inside the loop does
   * not touch the collection being iterated.
   */
  public void removeDisconnected() {
    List<BleDeviceConnection> connections = getSortedList();
    for (int i = 0; connections != null && i < connections.size(); i++) {
      BleDeviceConnection connection = connections.get(i);
      if (!BleManager.getInstance().isConnected(connection.getDevice())) {
        removeFromCache(connection);
      }
    }
  }

  public synchronized void removeFromCache(BleDeviceConnection deviceConnection) {
    if (deviceConnection == null) return;
    if (cache.containsKey(deviceConnection.getKey())) {
      cache.remove(deviceConnection.getKey());
    }
  }

  public synchronized void removePending(BleDeviceConnection deviceConnection) {
    if (deviceConnection == null) return;
    if (pending.containsKey(deviceConnection.getKey())) {
      pending.remove(deviceConnection.getKey());
    }
  }

  public synchronized boolean containsDevice(BluetoothDevice bluetoothDevice) {
    // Builds the key as device name followed by address, the same string PkBlueDevice.getKey()
    // builds when its device is non-null.
    return bluetoothDevice != null && cache.containsKey(bluetoothDevice.getName() + bluetoothDevice.getAddress());
  }

  public synchronized boolean isCached(PkBlueDevice blueDevice) {
    return blueDevice != null && cache.containsKey(blueDevice.getKey());
  }
}
