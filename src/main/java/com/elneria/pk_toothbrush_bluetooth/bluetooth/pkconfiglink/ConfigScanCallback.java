/*
 * Receives BleManager scan callbacks and turns them into config-channel events: a finished scan
 * with devices becomes a scanSuccess event listing each device's mac and RSSI, and a timeout
 * becomes a scanTimeout event. Both events carry an empty currentDevice map. The finished list is
 * also stored on BluetoothConfigHandler, so a later connectDevice call can find a device by MAC.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

import android.util.Log;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;
import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

import scan.BleScanCallback;
import scantimeout.ScanTimeoutReason;
import state.ConfigState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ConfigScanCallback extends BleScanCallback {

    final ConfigMethodHandler handler;

    ConfigScanCallback(ConfigMethodHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onScanFinished(List<PkBlueDevice> bleDevices) {
        Log.i("------", "onScanFinished");
        // A null or empty result emits nothing and leaves the previous scannedDevices list in
        // place.
        if (bleDevices == null || bleDevices.size() <= 0) {
            return;
        } else {
            // Stored before emitting, so a connectDevice call made in response to this event finds
            // these devices.
            handler.configHandler.scannedDevices = bleDevices;
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("state", ConfigState.scanSuccess.ordinal());

            List<Map<String, Object>> deviceList = new ArrayList<>();
            for (int i = 0; i < bleDevices.size(); i++) {
                Map<String, Object> map = new HashMap<>();
                map.put("mac", bleDevices.get(i).getMac());
                map.put("RSSI", bleDevices.get(i).getRssi());
                deviceList.add(map);
                Log.i("------", "onScanFinished  " + bleDevices.get(i).getMac());
                LoganLogger.d("brightco toothbrush native 端调用 \"PkBlueScanCallback\" 方法回调 \"onScanFinished\"方法,扫描到的设备信息： \r\n" + bleDevices.get(i).toString() + "\r\n");
            }
            resultMap.put("data", deviceList);

            Map<String, Object> map = new HashMap<>();
            resultMap.put("currentDevice", map);

            Log.i("------", "map " + resultMap.toString());

            if (handler.configHandler.configSink != null) {
                handler.configHandler.configSink.success(resultMap);
            }
        }
    }

    @Override
    public void onScanStarted(boolean success) {
        Log.i("------", "onScanStarted  " + success);
        LoganLogger.d("brightco toothbrush native 端调用 \"PkBlueScanCallback\" 方法回调 \"onScanStarted\" \"回调结果：\"" + success + "\r\n");
    }

    @Override
    public void onScanStop() {
        Log.i("------", "onScanStop");
        LoganLogger.d("brightco toothbrush native 端调用 \"PkBlueScanCallback\" 方法回调 \"onScanStop\" 停止扫描 \r\n");
    }


    @Override
    public void onScanTimeOut(boolean isScanTimeout, ScanTimeoutReason reason) {
        Log.i("------", "onScanTimeOut");
        // Only a real timeout (isScanTimeout true) emits an event; the reason is not used.
        if (isScanTimeout) {
            LoganLogger.d("brightco toothbrush native 端调用 \"PkBlueScanCallback\" 方法回调 \"扫描超时\" \r\n");
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("state", ConfigState.scanTimeout.ordinal());
            resultMap.put("data", new ArrayList<>());

            Map<String, Object> map = new HashMap<>();
            resultMap.put("currentDevice", map);

            if (handler.configHandler.configSink != null) {
                handler.configHandler.configSink.success(resultMap);
            }
        }

    }

    @Override
    public void onLeScan(PkBlueDevice device) {
        super.onLeScan(device);
        LoganLogger.d("brightco toothbrush native 端调用 \"PkBlueScanCallback\" 方法回调 \"onLeScan\" \"扫描到的设备：\"\r\n"
                + device.toString());
    }

    @Override
    public void onScanning(PkBlueDevice bleDevice) {
    }
}
