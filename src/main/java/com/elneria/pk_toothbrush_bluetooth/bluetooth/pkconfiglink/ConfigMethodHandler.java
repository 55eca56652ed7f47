/*
 * Dispatches Flutter method calls for configuration: it opens event channels and installs their
 * StreamHandlers, starts and stops scans, connects to a scanned device after a delay, and forwards
 * setting commands to BluetoothConfigHandler. The Result only acknowledges a call; command
 * outcomes reach Flutter later as events on the config sink. Permission checks report their
 * outcome as integers on the nearby or location sinks through small Runnable tasks posted with a
 * delay.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

import android.Manifest;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.PermissionUtils;
import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

class ConfigMethodHandler implements MethodChannel.MethodCallHandler {

    final BluetoothConfigHandler configHandler;

    ConfigMethodHandler(BluetoothConfigHandler configHandler) {
        this.configHandler = configHandler;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.i("", call.method);
        switch (call.method) {
            case "listenBluetoothState":
                LoganLogger.d("brightco toothbrush flutter 端触发 \"listenBluetoothState\" 方法\r\n");
                // Each observer call builds a new EventChannel on the binary messenger and sets
                // its StreamHandler; the sink itself is stored only when the Dart side starts
                // listening.
                if (configHandler.flutterBinding != null) {
                    EventChannel bluetoothStateChannel = new EventChannel(configHandler.flutterBinding.getBinaryMessenger(), "com.elneria.bluetooth/toothbrush_config_event/bluetoothState_listen");
                    bluetoothStateChannel.setStreamHandler(new BluetoothStateListener(this));
                    result.success(true);
                }
                break;
            case "observerNearbyDevicesState":
                LoganLogger.d("brightco toothbrush flutter 端触发 \"observerNearbyDevicesState\" 方法\r\n");
                if (configHandler.flutterBinding != null) {
                    EventChannel nearbyDeviceStateChannel = new EventChannel(configHandler.flutterBinding.getBinaryMessenger(), "com.elneria.bluetooth/toothbrush_config_event/nearbyDeviceState_listen");
                    nearbyDeviceStateChannel.setStreamHandler(new NearbyDeviceStateListener(this));
                    result.success(true);
                    // The call is answered before the permission check, whose outcome arrives
                    // later on nearbySink.
                    requestBluetoothPermission();
                }
                break;
            case "connectDevice":
                LoganLogger.d("brightco toothbrush flutter 端触发 \"connectDevice\" 方法\r\n");
                if (configHandler.activity != null) {
                    // The argument is a MAC string. A match in the last scan list is connected
                    // after 1000 ms through DelayedConnectTask, and the first match ends the
                    // search. An empty MAC shows a toast and returns, and no match does nothing;
                    // each path answers the call with null once.
                    String mac = (String) call.arguments;
                    if (TextUtils.isEmpty(mac)) {
                        if (configHandler.activity != null) {
                            Toast.makeText(configHandler.activity, "", Toast.LENGTH_LONG).show();
                        }
                        result.success(null);
                        return;
                    } else {
                        if (configHandler.scannedDevices != null && configHandler.scannedDevices.size() > 0) {
                            for (int i = 0; i < configHandler.scannedDevices.size(); i++) {
                                if (mac.equals(configHandler.scannedDevices.get(i).getMac())) {
                                    new Handler().postDelayed(new DelayedConnectTask(this, configHandler.scannedDevices.get(i)), 1000);
                                    break;
                                }
                            }
                        }

                    }
                }
                result.success(null);
                break;
            case "stop":
                LoganLogger.d("brightco toothbrush flutter 端触发 \"stop\" 方法\r\n");
                if (configHandler.activity != null) {
                    stopScan();
                }
                result.success(null);
                break;
            case "startScan":
                LoganLogger.d("brightco toothbrush flutter 端触发 \"startScan\" 方法\r\n");
                if (configHandler.flutterBinding != null) {
                    // The config handler is installed before scanning starts; scan events are
                    // delivered only if configSink has been set when the scan callback runs.
                    EventChannel configEventChannel = new EventChannel(configHandler.flutterBinding.getBinaryMessenger(), "com.elneria.bluetooth/toothbrush_config_event/configState_listen");
                    configEventChannel.setStreamHandler(new ConfigStateListener(this));
                    result.success(true);
                    startScan();
                }
                break;
            case "observerLocationState":
                LoganLogger.d("brightco toothbrush flutter 端触发 \"observerLocationState\" 方法\r\n");
                if (configHandler.flutterBinding != null) {
                    EventChannel locationStateChannel = new EventChannel(configHandler.flutterBinding.getBinaryMessenger(), "com.elneria.bluetooth/toothbrush_config_event/locationState_listen");
                    locationStateChannel.setStreamHandler(new LocationStateListener(this));
                    result.success(true);
                    requestLocationPermission();
                }
                break;
            case "init":
                Log.i("------", "configMethodCallHandler init");
                result.success(null);
                break;
            case "controlTheLight": // 操作灯光
                // Expects four booleans in the order useTegTime, isAlwaysOn, isRedOn, isGreenOn; a
                // shorter list sends nothing. An argument of another type makes this cast, and the
                // casts below, throw ClassCastException.
                List<Boolean> lightStates = (List<Boolean>) call.arguments;
                if (lightStates.size() < 4) {
                    Log.i("------","" + call.arguments.toString());
                    result.success(null);
                    return;
                }
                configHandler.controlLight(lightStates.get(0),lightStates.get(1),lightStates.get(2),lightStates.get(3));
                result.success(null);
                break;
            case "openLongBroadcast": // 长按开启广播
                Log.i("------", "openLongBroadcast");
                boolean isOpen = (boolean) call.arguments;
                configHandler.openLongBroadcast(isOpen);
                result.success(null);
                break;
            case "writeModeGroup": // 分组
                configHandler.writeModeGroup(call);
                result.success(null);
                break;
            case "sixAxisCalibration": // 六轴
                configHandler.startSixAxisCalibration();
                result.success(null);
                break;
            case "writeTeethTime": // 刷牙时间
                Log.i("------", "writeTeethTime");
                // Seconds, encoded little-endian by writeTeethTime.
                int time = (int) call.arguments;
                configHandler.writeTeethTime(time);
                result.success(null);
                break;
            case "writeHandedness":
                // Calls from Flutter always use left mode (true), so the 0x51 reply is reported as
                // a handedness write success, and time1 becomes byte 6 of the packet.
                int time1 = (int) call.arguments;
                Log.i("------", "writeHandedness");
                configHandler.writeHandedness(true, time1);
                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Releases BleManager and clears all pending timeouts before connecting, then passes a new
     * GattCallbackAdapter bound to this device to BleManager.connect.
     */
    final void connectToDevice(PkBlueDevice candidateDevice) {
        BleManager.getInstance().release();
        LoganLogger.d("brightco toothbrush native 端调用 \"connect\" 方法\r\n");
        configHandler.cancelTimeouts();
        BleManager.getInstance().connect(candidateDevice, new GattCallbackAdapter(this, candidateDevice));
    }

    private void startScan() {
        Log.i("------", "startScan");
        LoganLogger.d("brightco toothbrush native 端调用 \"startScan\" 方法\r\n");
        BleManager.getInstance().scan(new ConfigScanCallback(this));
    }

    private void stopScan() {
        LoganLogger.d("brightco toothbrush native 端调用 \"stopScan\" 方法回调 cancelScan()\r\n");
        // Clears the scan results; while a device is connected it also turns its notifications
        // off, clears them and unregisters the Bluetooth state receiver if registered, sharing the
        // stateReceiverRegistered flag with BluetoothStateListener.
        BleManager.getInstance().clearScanResults();
        if (configHandler.connectedDevice != null && BleManager.getInstance().isConnected(configHandler.connectedDevice)) {
            LoganLogger.d("brightco toothbrush native 端调用 \"stopScan\" 方法回调 disconnect() 断开设备信息：\r\n" + configHandler.connectedDevice.toString() + "\r\n");
            BleManager.getInstance().setNotify(configHandler.connectedDevice, false);
            BleManager.getInstance().clearNotify(configHandler.connectedDevice);
            if (configHandler.stateReceiverRegistered) {
                configHandler.stateReceiverRegistered = false;
                configHandler.activity.unregisterReceiver(configHandler.bluetoothStateReceiver);
            }
        }
    }

    /**
     * 请求定位权限
     */
    public void requestLocationPermission() {
        // If coarse location is already granted, 3 goes to locationSink after 80 ms. Otherwise the
        // requested set depends on SDK level: Android 12 and up asks for the three Bluetooth
        // runtime permissions, exactly Android 10 asks for coarse, fine and background location,
        // and every other level asks for coarse and fine. The outcome returns through
        // LocationPermissionCallback with request code 4227.
        if (configHandler.activity == null) {
            return;
        }
        boolean hasCoarseLocationPermission = PermissionUtils.hasPermission(configHandler.activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasCoarseLocationPermission) {
            LoganLogger.d("brightco toothbrush 申请 \"Manifest.permission.ACCESS_COARSE_LOCATION\" 成功\r\n");
            new Handler().postDelayed(new LocationPermissionTask(this), 80);
        } else {
            String[] permissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions = new String[]{
                        "android.permission.BLUETOOTH_SCAN",
                        "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_ADVERTISE"};
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                LoganLogger.d("brightco toothbrush 申请定位权限（9.0以上）\r\n");
                permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            } else {
                LoganLogger.d("");
                permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            }
            PermissionUtils.requestPermissions(configHandler.activity, permissions, 4227, new LocationPermissionCallback(this));
        }
    }

    /**
     * 请求蓝牙权限
     */
    public void requestBluetoothPermission() {
        if (configHandler.activity == null) {
            return;
        }
        // When all three Bluetooth runtime permissions are held, 1 goes to nearbySink after 80 ms;
        // otherwise the request reports through NearbyPermissionCallback and uses request code
        // 4227, the same code as the location request.
        if (PermissionUtils.hasPermission(configHandler.activity, "android.permission.BLUETOOTH_SCAN")
                && PermissionUtils.hasPermission(configHandler.activity, "android.permission.BLUETOOTH_CONNECT")
                && PermissionUtils.hasPermission(configHandler.activity, "android.permission.BLUETOOTH_ADVERTISE")) {
            LoganLogger.d("brightco toothbrush 申请 \"Manifest.permission.BLUETOOTH_SCAN\" 成功\r\n");
            new Handler().postDelayed(new BluetoothPermissionTask(this), 80);
        } else {
            String[] permissions = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions = new String[]{
                        "android.permission.BLUETOOTH_SCAN",
                        "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_ADVERTISE"};
            }
            PermissionUtils.requestPermissions(configHandler.activity, permissions, 4227, new NearbyPermissionCallback(this));
        }
    }
}
