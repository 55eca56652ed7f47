/*
 * Answers Flutter method-channel calls about Bluetooth, location and nearby-device permission
 * state, and opens the matching system settings screens. The handler dispatches on the method
 * name, logs the call, and replies with integer status codes, booleans or null.
 * openPermissionSetting registers an event channel whose sink is stored, and onActivityResult,
 * which the host must forward, later pushes 0x03 or 0x04 on that sink after the app-details screen
 * returns. The activity and binding come once through the constructor.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.PermissionUtils;
import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BluetoothPermissionPlugin {
    /**
     * Set by onListen and cleared by onCancel; while it is null, results from onActivityResult are
     * dropped.
     */
    private EventChannel.EventSink eventSink;

    private FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Activity activity;

    public BluetoothPermissionPlugin(Activity activity, FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.activity = activity;
        this.pluginBinding = pluginBinding;
    }

    /**
     * When activity is null, the check cases send no reply at all, while the settings-opening
     * cases still reply null.
     */
    public MethodChannel.MethodCallHandler methodCallHandler = new MethodChannel.MethodCallHandler() {
        @Override
        public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
            switch (call.method) {
                //检查蓝牙是否打开
                case "checkBluetoothState":
                    LoganLogger.log("brushco toothbrush flutter 端触发 \"checkBluetoothState\" 方法\r\n");
                    if (activity != null)
                        result.success(checkBluetoothState());
                    break;
                //检查GPS定位权限是否打开
                case "checkLocationState":
                    LoganLogger.log("brushco toothbrush flutter 端触发 \"checkLocationState\" 方法\r\n");
                    if (activity != null)
                        result.success(checkLocationState());
                    break;
                //检查GPS服务是否打开
                case "checkgpsState":
                    LoganLogger.log("brushco toothbrush flutter 端触发 \"checkgpsState\" 方法\r\n");
                    if (activity != null)
                        result.success(checkGpsState());
                    break;
                //检查Android12附近设备权限
                case "checkNearbyDevicesState":
                    LoganLogger.log("brushco toothbrush flutter 端触发 \"checkNearbyDevicesState\" 方法\r\n");
                    if (activity != null)
                        result.success(checkNearbyDevicesState());
                    break;
                //跳转系统蓝牙设置界面
                case "openBlutoothSetting":
                    LoganLogger.log("brushco toothbrush flutter 端触发 \"openBlutoothSetting\" 方法\r\n");
                    if (activity != null)
                        openBluetoothSettings();
                    result.success(null);
                    break;
                //注册设置状态监听
                case "openPermissionSetting":
                    LoganLogger.log("brushco toothbrush flutter 端触发 \"openPermissionSetting\" 方法\r\n");
                    // Each call creates the channel again and replaces its stream handler; with no
                    // binding, no reply is sent.
                    if (pluginBinding != null) {
                        new EventChannel(pluginBinding.getBinaryMessenger(), "com.elneria.bluetooth/toothbrush_config_event/settingState_listen").setStreamHandler(new EventChannel.StreamHandler() {
                            @Override
                            public void onListen(Object arguments, EventChannel.EventSink events) {
                                eventSink = events;
                                Log.i("------", "openPermissionSetting onListen");
                            }

                            @Override
                            public void onCancel(Object arguments) {
                                eventSink = null;
                                Log.i("------", "openPermissionSetting onCancel");
                            }
                        });
                        // Replies true as soon as the handler is registered, before any listener
                        // attaches.
                        result.success(true);
                    }
                    break;
                //跳转系统GPS位置信息设置界面
                case "openLocationSetting":
                    LoganLogger.log("brushco toothbrush flutter 端触发 \"openLocationSetting\" 方法\r\n");
                    if (activity != null)
                        openLocationSettings();
                    result.success(null);
                    break;
                //跳转应用详情设置界面
                case "jumpToPermissionSetting":
                    LoganLogger.log("brushco toothbrush flutter 端触发 \"jumpToPermissionSetting\" 方法\r\n");
                    // This call and "jumpToSetting" are answered once the screen is asked for.
                    // Each method returns by itself when no activity is set.
                    openAppPermissionSettings();
                    result.success(null);
                    break;
                case "jumpToSetting":
                    LoganLogger.log("brushco toothbrush flutter 端触发 \"jumpToSetting\" 方法\r\n");
                    openBluetoothSettingsForResult();
                    result.success(null);
                    break;
                case "isAndroid12AndroidAbove":
                    // True from Android 12 (API 31) onwards.
                    result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? false : true);
                    break;
                default:
                    // Any unknown method name is answered as not implemented.
                    result.notImplemented();
            }
        }
    };

    /**
     * Has no null check of its own; the handler calls it only when activity is set.
     */
    private void openBluetoothSettings() {
        LoganLogger.log("brushco toothbrush native 端调用 \"openBluSetting\" 方法 Intent startActivity 跳转蓝牙设置界面\r\n");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        activity.startActivity(intent);
    }

    private void openBluetoothSettingsForResult() {
        if (activity == null)
            return;
        LoganLogger.log("brushco toothbrush native 端调用 \"openBluSetting\" 方法 Intent startActivityForResult 跳转蓝牙设置界面\r\n");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        // onActivityResult does not handle request code 0x1082, so returning from this screen
        // sends no event.
        activity.startActivityForResult(intent, 0x1082);
    }

    /**
     * 跳转应用详情设置界面
     */
    private void openAppPermissionSettings() {
        if (activity == null)
            return;
        LoganLogger.log("brushco toothbrush native 端调用 \"openPermissionSetting\" 方法 Intent startActivityForResult 跳转应用内权限设置界面\r\n");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI points the app-details screen at this app.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // 0x1081 is the only request code that onActivityResult acts on.
        activity.startActivityForResult(intent, 0x1081);
    }

    /**
     * 检查蓝牙开启的状态
     *
     * @return 状态码 2.不支持ble 4.蓝牙未打开 5.蓝牙已打开
     */
    public int checkBluetoothState() {
        // BLE support is checked first, so a device without LE returns 2 even if its adapter is
        // on; otherwise 5 means on and 4 means off.
        if (!isBleSupported()) {
            return 2;
        } else if (isBluetoothEnabled()) {
            return 5;
        } else if (!isBluetoothEnabled()) {
            return 4;
        }
        return 0;
    }
    /**
     * 判断GPS是否开启
     *
     * @return true 表示开启
     */
    public boolean isGpsEnabled() {
        // Only the GPS provider is checked; network-based location does not count.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    /**
     * 判断GPS开启和位置权限
     *
     * @return 状态码 1.GPS未打开 3.GPS已打开，ACCESS_FINE_LOCATION 已授予
     * 4.GPS已打开，ACCESS_FINE_LOCATION 未授予
     */
    public int checkLocationState() {
        //GPS未开启
        if (!isGpsEnabled()) {
            // GPS off gives 1 whatever the permission; fine location permission is checked only
            // once GPS is on.
            return 1;
        } else if (isGpsEnabled()) {
            if (PermissionUtils.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION")) {
                //位置权限已授权
                return 3;
            }
            //位置权限未授权
            return 4;
        }
        return 0;
    }
    /**
     * Uses different codes from checkLocationState: 2 for on and 1 for off.
     */
    public int checkGpsState() {
        //已打开，独立于蓝牙授权结果之外
        if (isGpsEnabled()) {
            return 2;
        }
        //GPS未开启，独立于蓝牙授权结果
        if (!isGpsEnabled()) {
            return 1;
        }
        return 0;
    }
    public boolean isBluetoothEnabled() {
        // Reads the default adapter directly, so it works without BleManager.init.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activity == null)
            return;
        // Results for 0x1080 (location settings) and 0x1082 (Bluetooth settings) are ignored.
        if (requestCode == 0x1081) {
            if (PermissionUtils.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION")) {
                LoganLogger.log("brushco toothbrush onActivityResult 权限打开\r\n");
                // The sink is checked when the 80 ms delay ends, so a listener cancelled in the
                // meantime receives nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (eventSink != null) {
                            eventSink.success(0x03);
                        }
                    }
                }, 80);
            } else {
                LoganLogger.log("brushco toothbrush onActivityResult 权限未打开\r\n");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (eventSink != null) {
                            eventSink.success(0x04);
                        }
                    }
                }, 80);
            }
        }
    }
    /**
     * 位置信息设置界面
     */
    public void openLocationSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, 0x1080);
        LoganLogger.log("brushco toothbrush native 端调用 \"openSetting\" 方法 Intent startActivityForResult 跳转GPS设置界面\r\n");
    }
    /**
     * 0x01 only when all three Android 12 Bluetooth permissions are granted; any one missing gives
     * 0x02.
     */
    public int checkNearbyDevicesState() {
        if (PermissionUtils.hasPermission(activity, "android.permission.BLUETOOTH_SCAN") &&
                PermissionUtils.hasPermission(activity, "android.permission.BLUETOOTH_CONNECT") &&
                PermissionUtils.hasPermission(activity, "android.permission.BLUETOOTH_ADVERTISE")) {
            return 0x01;
        } else {
            return 0x02;
        }
    }
    /**
     * A null context returns false instead of calling PermissionUtils.
     */
    public boolean hasLocationPermission(Context context) {
        if (context == null) {
            return false;
        }
        return PermissionUtils.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION");
    }
    public MethodChannel.MethodCallHandler getMethodCallHandler() {
        return methodCallHandler;
    }
    public boolean isBleSupported() {
        // The string is the value of PackageManager.FEATURE_BLUETOOTH_LE, the same feature
        // BleManager checks.
        return activity.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le");
    }
}
