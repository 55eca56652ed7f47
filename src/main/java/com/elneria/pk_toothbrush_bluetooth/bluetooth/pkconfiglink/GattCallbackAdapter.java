/*
 * Turns BleManager connection callbacks for one device into config-channel events and keeps the
 * per-connection state of BluetoothConfigHandler in step. Failure, timeout and disconnect clear
 * probeSent, so the next link sends the probe again. Success records connectedDevice, reports
 * connectSuccess and starts service discovery, which leads into the notification chain. Each event
 * carries the device's mac and RSSI.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;
import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

import connect.BleConnectCallback;
import connecterror.ConnectFailReason;
import connecterror.ConnectTimeoutReason;
import state.ConfigState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class GattCallbackAdapter extends BleConnectCallback {

    /**
     * The device given at construction is used where the callback supplies none, as in
     * onConnectTimeOut.
     */
    final ConfigMethodHandler handler;
    final PkBlueDevice device;

    GattCallbackAdapter(ConfigMethodHandler handler, PkBlueDevice device) {
        this.handler = handler;
        this.device = device;
    }

    @Override
    public void onStartConnect() {
        LoganLogger.d("brightco toothbrush native 端调用 \"PkBlueGattCallback\" 方法回调 \"onStartConnect\" 开始链结\r\n");
    }

    @Override
    public void onConnectFail(PkBlueDevice bleDevice, ConnectFailReason exception) {
        LoganLogger.d("" + bleDevice.toString() + "" + exception.toString() + "\r\n");
        handler.configHandler.probeSent = false;
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("state", ConfigState.connectFail.ordinal());
        resultMap.put("data", new ArrayList<>());

        Map<String, Object> currentDeviceMap = new HashMap<>();
        currentDeviceMap.put("mac", bleDevice.getMac());
        currentDeviceMap.put("RSSI", bleDevice.getRssi());
        resultMap.put("currentDevice", currentDeviceMap);
        if (handler.configHandler.configSink != null) {
            handler.configHandler.configSink.success(resultMap);
        }

    }

    @Override
    public void onConnectTimeOut(boolean isTimeOut, ConnectTimeoutReason reason) {
        LoganLogger.d("brightco toothbrush native 端调用 \"PkBlueGattCallback\" 方法回调 \"onConnectTimeOut\" 连接超时 异常信息：\r\n" + reason.toString() + "\r\n");
        handler.configHandler.probeSent = false;
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("state", ConfigState.connectTimeout.ordinal());
        resultMap.put("data", new ArrayList<>());

        Map<String, Object> currentDeviceMap = new HashMap<>();
        currentDeviceMap.put("mac", device.getMac());
        currentDeviceMap.put("RSSI", device.getRssi());
        resultMap.put("currentDevice", currentDeviceMap);

        if (handler.configHandler.configSink != null) {
            handler.configHandler.configSink.success(resultMap);
        }
    }

    @Override
    public void onConnectSuccess(PkBlueDevice bleDevice, BluetoothGatt gatt, int status) {
        LoganLogger.d("brightco toothbrush native 端调用 \"PkBlueGattCallback\" 方法回调 \"onConnectSuccess\" 连接成功 连接设备信息：\r\n" + bleDevice.toString() + "\r\n");
        // connectedDevice must be set before discoverServices, because writeCommand and the
        // notification handlers read it once the chain starts.
        handler.configHandler.connectedDevice = bleDevice;
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("state", ConfigState.connectSuccess.ordinal());
        resultMap.put("data", new ArrayList<>());

        Map<String, Object> currentDeviceMap = new HashMap<>();
        currentDeviceMap.put("mac", bleDevice.getMac());
        currentDeviceMap.put("RSSI", bleDevice.getRssi());
        resultMap.put("currentDevice", currentDeviceMap);

        // connectSuccess is emitted before discovery, so Flutter hears of the link before any
        // reply events.
        if (handler.configHandler.configSink != null) {
            handler.configHandler.configSink.success(resultMap);
        }

        handler.configHandler.discoverServices(bleDevice, gatt);
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, PkBlueDevice device, BluetoothGatt gatt, int status) {
        LoganLogger.d("brightco toothbrush native 端调用 \"PkBlueGattCallback\" 方法回调 \"onDisConnected\" 断开连接 连接设备信息：\r\n" + device.toString() + "\r\n");
        // connectedDevice keeps the disconnected device, so later event maps still carry its mac
        // and RSSI.
        handler.configHandler.connectedDevice = device;
        handler.configHandler.probeSent = false;
        Map<String, Object> resultMap = new HashMap<>();
        // isActiveDisConnected selects manualDisconnect; a link lost in any other way is reported
        // as autoDisconnect.
        if (isActiveDisConnected) {
            Log.i("------", "" + device.toString() + "   " + status);
            resultMap.put("state", ConfigState.manualDisconnect.ordinal());
        } else {
            Log.i("------", "" + device.toString() + "   " + status);
            resultMap.put("state", ConfigState.autoDisconnect.ordinal());
        }

        resultMap.put("data", new ArrayList<>());

        Map<String, Object> currentDeviceMap = new HashMap<>();
        currentDeviceMap.put("mac", device.getMac());
        currentDeviceMap.put("RSSI", device.getRssi());
        resultMap.put("currentDevice", currentDeviceMap);

        if (handler.configHandler.configSink != null) {
            handler.configHandler.configSink.success(resultMap);
        }
    }


}
