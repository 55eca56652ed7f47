/*
 * Connects a Flutter app to a Bluetooth LE toothbrush. Each reply to Flutter is a map with
 * "state", "data" and "currentDevice" keys, sent through recordStateSink, or through
 * bluetoothStateSink for adapter on/off. A "startScan" call must come first, because only it
 * creates the event channel that supplies recordStateSink. After a connect succeeds,
 * discoverCharacteristics subscribes one notification, whose success subscribes a second one,
 * which then sends a probe byte and a UTC sync. Notifications from the first subscription go to
 * dispatchPacket, which picks device-info, real-time or history parsing by the first byte. History
 * packets build up in recordPackets and are grouped three at a time into records; gaps are
 * requested again while recovering is true.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkrecordlink;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.ByteSegment;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.BleLog;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.ByteExtractUtils;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.ByteFormatUtils;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkotalink.OtaUuids;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkrecordlink.module.RecordPacket;
import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import connect.BleConnectCallback;
import connecterror.ConnectFailReason;
import connecterror.ConnectTimeoutReason;
import exception.BleException;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import recordevents.RecordEventType;
import scan.BleScanCallback;
import scantimeout.ScanTimeoutReason;
import callback.BleNotifyCallback;
import callback.BleWriteCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Holds the state for one device at a time: connectedDevice, the read flags and the collected
 * packets are shared by all the methods and callbacks below, and nearly every event map carries
 * connectedDevice's mac and RSSI.
 */
public class ToothbrushRecordHandler {
    private Activity activity;
    private FlutterPlugin.FlutterPluginBinding flutterBinding;
    /**
     * Set only in onListen of the record channel that "startScan" creates, and reset to null in
     * onCancel. Until Flutter listens, events are dropped, which is why most sends check it first.
     */
    private EventChannel.EventSink recordStateSink;
    /**
     * Set in onListen of the channel that "listenBluetoothState" creates. stateReceiver calls it
     * without a null check; it is set just before the receiver is registered and cleared in
     * onCancel before the receiver is unregistered.
     */
    private EventChannel.EventSink bluetoothStateSink;
    /**
     * Tracks whether stateReceiver is registered, so that onCancel and stopAndDisconnect
     * unregister it at most once between them.
     */
    private boolean stateReceiverRegistered;

    /**
     * Device list from the last scan that returned at least one device. "connectDevice" can only
     * connect to a device whose MAC is in this list.
     */
    private List<PkBlueDevice> scannedDevices;
    /**
     * Assigned in onConnectSuccess and again in onDisConnected. It therefore stays non-null after
     * a disconnect and still identifies the last device in later events.
     */
    private PkBlueDevice connectedDevice;
    /**
     * Start time of the current history read. readRecordData sets it from Flutter, and
     * sendReadHistoryCommand overwrites it only for non-recovery requests. findLostPacketCounts
     * uses it as the time key for gaps found before the first header packet.
     */
    private long timestamp;

    /**
     * activity is used for toasts and for registering the receiver, and flutterBinding for
     * creating event channels. When either is null, the method calls that need it return early.
     */
    public ToothbrushRecordHandler(Activity activity, FlutterPlugin.FlutterPluginBinding flutterBinding) {
        this.activity = activity;
        this.flutterBinding = flutterBinding;
    }

    /**
     * Writes one byte, zero by Java's array initialisation, to writeCharacteristic of otaService.
     * This needs discoverCharacteristics to have set both fields. It is sent at most once per
     * connection, gated by handshakeDone in subscribeFfc1Notify.
     */
    private void sendProbe() {
        byte[] bytes = new byte[1];
        BleManager.getInstance().write(connectedDevice,
                otaService.getUuid().toString(),
                writeCharacteristic.getUuid().toString(),
                bytes, new BleWriteCallback() {
                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.i("------", " 123 onWriteFailure " + exception.toString());
                    }

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.i("------", "123 write success, current: " + current
                                + " total: " + total
                                + " justWrite: " + ByteFormatUtils.bytesToHex(justWrite, true));
                    }
                });
    }

    /**
     * The receiver hears only adapter power changes; the switch in stateReceiver relies on this
     * single action.
     */
    private IntentFilter buildStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * Cancels any pending read timeout and calls release() on the BleManager before connecting.
     * Each connect outcome is then turned into exactly one event map for Flutter.
     */
    private void connectDevice(PkBlueDevice scannedDevice) {
        LoganLogger.write("elneria toothbrush native 端调用 \"connect\" 方法\r\n");
        // handler is created lazily by readRecordData, so it is null if no read was ever started.
        if (handler != null) {
            handler.removeCallbacks(readTimeoutTask);
        }
        BleManager.getInstance().release();
        BleManager.getInstance().connect(scannedDevice, new BleConnectCallback() {
            @Override
            public void onConnectSuccess(PkBlueDevice device, BluetoothGatt gatt, int status) {
                LoganLogger.write("elneria toothbrush native 端调用 \"PkBlueGattCallback\" 方法回调 \"onConnectSuccess\" 连接成功 " + "连接设备信息：\r\n" + device.toString() + "\r\n");
                // Later writes, notify setup and every event's currentDevice use this device.
                connectedDevice = device;
                Map<String, Object> connect = new HashMap<>();
                connect.put("state", RecordEventType.connectSuccess.ordinal());
                connect.put("data", new ArrayList<>());
                Map<String, Object> currentDevice = new HashMap<>();
                currentDevice.put("mac", device.getMac());
                currentDevice.put("RSSI", device.getRssi());
                connect.put("currentDevice", currentDevice);
                Log.i("------", "   " + "111");
                if (recordStateSink != null) {
                    recordStateSink.success(connect);
                }
                Log.i("------", "   " + "222");
                // Characteristic discovery and the subscription chain start only after Flutter has
                // been told about the connection, so connectSuccess always arrives before any
                // version, UTC or history event.
                discoverCharacteristics(device, gatt);
            }

            @Override
            public void onConnectFail(PkBlueDevice device, ConnectFailReason reason) {
                // Cleared so that the next successful connection sends the probe byte again.
                handshakeDone = false;
                Log.i("------", "   " + "onConnectFail");
                LoganLogger.write("elneria toothbrush native 端调用 \"PkBlueGattCallback\" 方法回调 \"onConnectFai\" 连接失败 " + " 连接设备信息：\r\n" + device.toString() + "\r\n 异常信息：\r\n" + reason.toString() + "\r\n");
                Map<String, Object> connect = new HashMap<>();
                connect.put("state", RecordEventType.connectFail.ordinal());
                connect.put("data", new ArrayList<>());
                Map<String, Object> currentDevice = new HashMap<>();
                currentDevice.put("mac", device.getMac());
                currentDevice.put("RSSI", device.getRssi());
                connect.put("currentDevice", currentDevice);
                if (recordStateSink != null) {
                    recordStateSink.success(connect);
                }
            }

            @Override
            public void onConnectTimeOut(boolean isActiveDisConnected, ConnectTimeoutReason reason) {
                handshakeDone = false;
                LoganLogger.write("elneria toothbrush native 端调用 \"PkBlueGattCallback\" 方法回调 \"onConnectTimeOut\" 连接超时 " + "异常信息：\r\n" + reason.toString() + "\r\n");
                Map<String, Object> connect = new HashMap<>();
                connect.put("state", RecordEventType.connectTimeout.ordinal());
                connect.put("data", new ArrayList<>());
                Map<String, Object> currentDevice = new HashMap<>();
                // The timeout callback gives no device, so the event reports the device that was
                // passed to connectDevice.
                currentDevice.put("mac", scannedDevice.getMac());
                currentDevice.put("RSSI", scannedDevice.getRssi());
                connect.put("currentDevice", currentDevice);
                if (recordStateSink != null) {
                    recordStateSink.success(connect);
                }
            }

            @Override
            public void onStartConnect() {
                LoganLogger.write("elneria toothbrush native 端调用 \"PkBlueGattCallback\" 方法回调 \"onStartConnect\" 开始链结\r\n");
            }


            @Override
            public void onDisConnected(boolean isActiveDisConnected, PkBlueDevice device, BluetoothGatt gatt, int status) {
                handshakeDone = false;
                LoganLogger.write("elneria toothbrush native 端调用 \"PkBlueGattCallback\" 方法回调 \"onDisConnected\" 断开连接 " + "连接设备信息：\r\n" + device.toString() + "\r\n");
                // The device object is kept rather than cleared, so writeToDevice's null check
                // still passes after a disconnect.
                connectedDevice = device;
                // If a history read was in progress, all read state is reset and
                // readDataDisconnect is reported instead of manualDisconnect or autoDisconnect.
                if (reading) {
                    reading = false;
                    recovering = false;
                    recordPackets.clear();
                    timestamp = 0;
                    Map<String, Object> connect = new HashMap<>();
                    connect.put("state", RecordEventType.readDataDisconnect.ordinal());
                    connect.put("data", new ArrayList<>());
                    Map<String, Object> currentDevice = new HashMap<>();
                    currentDevice.put("mac", connectedDevice.getMac());
                    currentDevice.put("RSSI", connectedDevice.getRssi());
                    connect.put("currentDevice", currentDevice);
                    if (recordStateSink != null) {
                        recordStateSink.success(connect);
                    }
                } else {
                    Map<String, Object> connect = new HashMap<>();
                    // BleManager's isActiveDisConnected flag chooses between manualDisconnect and
                    // autoDisconnect.
                    if (isActiveDisConnected) {
                        Log.i("------", "onDisConnected " + "手动断开" + device.toString() + "   " + status);
                        connect.put("state", RecordEventType.manualDisconnect.ordinal());
                    } else {
                        Log.i("------", "onDisConnected " + "自动断开" + device.toString() + "   " + status);
                        connect.put("state", RecordEventType.autoDisconnect.ordinal());
                    }
                    connect.put("data", new ArrayList<>());
                    Map<String, Object> currentDevice = new HashMap<>();
                    currentDevice.put("mac", device.getMac());
                    currentDevice.put("RSSI", device.getRssi());
                    connect.put("currentDevice", currentDevice);
                    if (recordStateSink != null) {
                        recordStateSink.success(connect);
                    }
                }
            }
        });
    }

    /**
     * Results reach Flutter only through onScanFinished or onScanTimeOut. onScanning and onLeScan
     * only log.
     */
    private void startScan() {
        Log.i("------", "startScan");
        LoganLogger.write("elneria toothbrush native 端调用 \"startScan\" 方法\r\n");
        BleManager.getInstance().scan(new BleScanCallback() {

            @Override
            public void onScanStarted(boolean success) {
                Log.i("------", "onScanStarted  " + success);
                LoganLogger.write("elneria toothbrush native 端调用 \"PkBlueScanCallback\" 方法回调 \"onScanStarted\" \"回调结果：\"" + success + "\r\n");
            }

            @Override
            public void onScanning(PkBlueDevice scanResult) {
            }

            @Override
            public void onLeScan(PkBlueDevice result) {
                super.onLeScan(result);
                LoganLogger.write("elneria toothbrush native 端调用 \"PkBlueScanCallback\" 方法回调 \"onLeScan\" \"扫描到的设备：\"\r\n" + result.toString());
            }


            @Override
            public void onScanFinished(List<PkBlueDevice> scanResultList) {
                Log.i("------", "onScanFinished");
                // A null or empty result sends no event, and scannedDevices keeps the previous
                // list. Flutter then hears nothing unless the timeout callback fires.
                if (scanResultList != null && scanResultList.size() > 0) {
                    scannedDevices = scanResultList;
                    Map<String, Object> scanSuccess = new HashMap<>();
                    scanSuccess.put("state", RecordEventType.scanSuccess.ordinal());
                    List<Map<String, Object>> mapList = new ArrayList<>();
                    for (int i = 0; i < scanResultList.size(); i++) {
                        Map<String, Object> objectMap = new HashMap<>();
                        objectMap.put("mac", scanResultList.get(i).getMac());
                        objectMap.put("RSSI", scanResultList.get(i).getRssi());
                        mapList.add(objectMap);
                        Log.i("------", "onScanFinished  " + scanResultList.get(i).getMac());
                        LoganLogger.write("elneria toothbrush native 端调用 \"PkBlueScanCallback\" 方法回调 \"onScanFinished\"方法,扫描到的设备信息： \r\n" + scanResultList.get(i).toString() + "\r\n");
                    }

                    // "data" holds one map per device with "mac" and "RSSI"; for example, two
                    // devices give a list of two maps.
                    scanSuccess.put("data", mapList);
                    Map<String, Object> currentDevice = new HashMap<>();
                    // A scan event carries an empty currentDevice map because nothing is connected
                    // by the scan.
                    scanSuccess.put("currentDevice", currentDevice);
                    Log.i("------", "map " + scanSuccess.toString());
                    if (recordStateSink != null) {
                        recordStateSink.success(scanSuccess);
                    }

                }

            }

            @Override
            public void onScanTimeOut(boolean timeout, ScanTimeoutReason reason) {
                Log.i("------", "onScanTimeOut");
                // Only a real timeout sends scanTimeout; a call with timeout false only logs.
                if (timeout) {
                    LoganLogger.write("elneria toothbrush native 端调用 \"PkBlueScanCallback\" 方法回调 \"扫描超时\" \r\n");
                    Map<String, Object> scanSuccess = new HashMap<>();
                    scanSuccess.put("state", RecordEventType.scanTimeout.ordinal());
                    scanSuccess.put("data", new ArrayList<>());
                    scanSuccess.put("currentDevice", new HashMap<>());
                    if (recordStateSink != null) {
                        recordStateSink.success(scanSuccess);
                    }
                }
            }

            @Override
            public void onScanStop() {
                Log.i("------", "onScanStop");
                LoganLogger.write("elneria toothbrush native 端调用 \"PkBlueScanCallback\" 方法回调 \"onScanStop\" 停止扫描 \r\n");
            }
        });
    }

    /**
     * Always clears the scan results. Only when a device is still connected does it disable and
     * clear that device's notifications and unregister stateReceiver.
     */
    private void stopAndDisconnect() {
        LoganLogger.write("elneria toothbrush native 端调用 \"stopScan\" 方法回调 cancelScan()\r\n");
        BleManager.getInstance().clearScanResults();
        // The early returns also skip unregistering stateReceiver when no device is connected.
        if (connectedDevice == null) {
            return;
        }
        if (!BleManager.getInstance().isConnected(connectedDevice)) {
            return;
        }
        LoganLogger.write("elneria toothbrush native 端调用 \"stopScan\" 方法回调 disconnect() 断开设备信息：\r\n" + connectedDevice.toString() + "\r\n");
        BleManager.getInstance().setNotify(connectedDevice, false);
        BleManager.getInstance().clearNotify(connectedDevice);
        // stateReceiver is registered only while Flutter listens on the Bluetooth state channel;
        // unregisterReceiver would throw IllegalArgumentException for it otherwise.
        if (stateReceiverRegistered) {
            stateReceiverRegistered = false;
            activity.unregisterReceiver(stateReceiver);
        }
    }


    /**
     * Created on first use in readRecordData with the calling thread's looper. It only schedules
     * and cancels readTimeoutTask.
     */
    private Handler handler;
    /**
     * Its currentDevice is empty before any connect. It is cancelled by a new connect, an
     * incoming 0x59 packet, or a failed write starting with 0x59.
     */
    private Runnable readTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Fires 2000 ms after readRecordData when nothing cancelled it, and reports
            // readLastesThreeDataTimeout to Flutter.
            timeoutResult = new HashMap<>();
            timeoutResult.put("state", RecordEventType.readLastesThreeDataTimeout.ordinal());
            timeoutResult.put("data", new ArrayList<>());
            deviceInfo = new HashMap<>();
            if (connectedDevice != null) {
                deviceInfo.put("mac", connectedDevice.getMac());
                deviceInfo.put("RSSI", connectedDevice.getRssi());
            }
            timeoutResult.put("currentDevice", deviceInfo);
            if (recordStateSink != null) {
                recordStateSink.success(timeoutResult);
            }
            Log.i("------", "readRecordData " + " readRecordData " + " 等待超时");
            // Clearing reading makes a later disconnect report manualDisconnect or autoDisconnect
            // instead of readDataDisconnect. stopNotifications then stops packets from the device.
            reading = false;
            stopNotifications();
        }
    };

    /**
     * Written only by readTimeoutTask, which replaces both maps on each run.
     */
    Map<String, Object> timeoutResult;
    Map<String, Object> deviceInfo;

    /**
     * Returns the handler to be registered on the plugin's method channel.
     */
    public MethodChannel.MethodCallHandler getMethodCallHandler() {
        return methodCallHandler;
    }

    /**
     * Dispatches Flutter method names; each handled name answers through result.
     */
    public MethodChannel.MethodCallHandler methodCallHandler = new MethodChannel.MethodCallHandler() {
        @Override
        public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {
            switch (call.method) {
                case "readRecordData":
                    Log.i("------", "readRecordData");
                    // A fresh list drops packets from any earlier read, and both flags are reset
                    // so that this read starts outside recovery.
                    recordPackets = new ArrayList<>();
                    reading = false;
                    recovering = false;
                    recordPackets.clear();
                    timestamp = 0;
                    // The argument is unboxed as an Integer, so Flutter must send a value that
                    // arrives as one. It becomes the start time in the 0x58 command.
                    timestamp = (int) call.arguments;
                    Map<String, Object> readStart = new HashMap<>();
                    readStart.put("state", RecordEventType.readDataStart.ordinal());
                    readStart.put("data", new ArrayList<>());
                    Map<String, Object> currentDevice = new HashMap<>();
                    if (connectedDevice != null) {
                        currentDevice.put("mac", connectedDevice.getMac());
                        currentDevice.put("RSSI", connectedDevice.getRssi());
                    }
                    readStart.put("currentDevice", currentDevice);
                    if (recordStateSink != null) {
                        recordStateSink.success(readStart);
                    }
                    // readDataStart is sent before the command, and the 2000 ms timeout is posted
                    // after it. A 0x59 packet or a new connect cancels the timeout.
                    startReadHistory(timestamp, 0);
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // If readRecordData is called twice before any 0x59 packet, the same task is
                    // posted twice; removeCallbacks removes every posted copy at once.
                    handler.postDelayed(readTimeoutTask, 2000);
                    result.success(null);
                    break;

                case "startScan":
                    Log.i("------", "startScan");
                    if (flutterBinding == null) {
                        return;
                    }
                    // Each "startScan" sets a new stream handler under this channel name,
                    // replacing the previous one on the messenger. recordStateSink is only filled
                    // once Flutter listens on it.
                    new EventChannel(flutterBinding.getBinaryMessenger(),
                            "com.elneria.bluetooth/toothbrush_record_event/recordState_listen").setStreamHandler(new EventChannel.StreamHandler() {
                        @Override
                        public void onListen(Object arguments, EventChannel.EventSink events) {
                            recordStateSink = events;
                            Log.i("------", "startScan" + "  onListen");
                        }

                        @Override
                        public void onCancel(Object arguments) {
                            recordStateSink = null;
                            Log.i("------", "startScan" + "  onCancel");
                        }
                    });
                    // The call is answered before scanning starts; scan results come later as
                    // events on the record channel.
                    result.success(true);
                    startScan();
                    break;

                case "connectDevice":
                    Log.i("------", "connectDevice");
                    if (activity == null) {
                        return;
                    }
                    // The argument is expected to be the MAC string as it appears in the scan
                    // results; matching uses String.equals, so case must agree.
                    String mac = (String) call.arguments;
                    if (TextUtils.isEmpty(mac)) {
                        Toast.makeText(activity, "mac为空，请检查！！！", Toast.LENGTH_LONG).show();
                        result.success(null);
                        return;
                    }
                    // Only MACs from the last non-empty scan can be connected. An unknown MAC,
                    // like an empty one, connects nothing; an empty one also shows a toast.
                    if (scannedDevices != null && scannedDevices.size() > 0) {
                        for (int i = 0; i < scannedDevices.size(); i++) {
                            if (mac.equals(scannedDevices.get(i).getMac())) {
                                PkBlueDevice device = scannedDevices.get(i);
                                // Connects after 1000 ms on the calling thread's looper, to the
                                // device found now even if a new scan replaces scannedDevices in
                                // the meantime.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i("------", "connectDevice " + device.toString());
                                        LoganLogger.write("elneria toothbrush flutter 端触发 \"connectDevice\" 延迟1秒后连接 连接设备信息：" + device.toString() + "\r\n");
                                        connectDevice(device);
                                    }
                                }, 1000);
                                // Stops at the first match, so only the first of two entries with
                                // the same MAC is connected.
                                break;
                            }
                        }
                    }
                    // Answers null whether or not a device matched, so Flutter learns the outcome
                    // only from later connect events.
                    result.success(null);
                    break;

                case "stop":
                    Log.i("------", "stop");
                    if (activity == null) {
                        return;
                    }
                    stopAndDisconnect();
                    result.success(null);
                    break;

                // Only acknowledges the call; no state is set up here.
                case "init":
                    Log.i("------", "recordMethodCallHandler init");
                    result.success(null);
                    break;

                case "listenBluetoothState":
                    Log.i("------", "listenBluetoothState");
                    if (flutterBinding == null) {
                        return;
                    }
                    new EventChannel(flutterBinding.getBinaryMessenger(),
                            "com.elneria.bluetooth/toothbrush_record_event/bluetoothState_listen").setStreamHandler(new EventChannel.StreamHandler() {
                        @Override
                        public void onListen(Object arguments, EventChannel.EventSink events) {
                            bluetoothStateSink = events;
                            // The sink is assigned before the receiver is registered, so the first
                            // broadcast already has somewhere to go.
                            activity.registerReceiver(stateReceiver, buildStateFilter());
                            stateReceiverRegistered = true;
                            Log.i("------", "openLongBroadcast" + "  onListen");
                        }

                        @Override
                        public void onCancel(Object arguments) {
                            bluetoothStateSink = null;
                            // The flag prevents a second unregister when stopAndDisconnect has
                            // already removed the receiver.
                            if (stateReceiverRegistered) {
                                stateReceiverRegistered = false;
                                activity.unregisterReceiver(stateReceiver);
                            }
                            Log.i("------", "openLongBroadcast" + "  onCancel");
                        }
                    });
                    result.success(true);
                    break;

                case "readRealTimeData":
                    // The argument is unboxed as a Boolean. true sends 0x00 and false sends 0x01
                    // as the third byte of the 0x5c command.
                    boolean open = (boolean) call.arguments;
                    sendRealTimeSwitch(open);
                    result.success(null);
                    break;

                default:
                    result.notImplemented();
            }
        }
    };

    /**
     * Turns adapter power changes into bluetoothStateSink events: STATE_ON sends state 5 and
     * STATE_OFF sends state 4, the same codes that onActivityResult uses. Turning-off is only
     * logged and turning-on is ignored.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the broadcast to the analytics SDK's tracking helper before handling it.
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing extra defaults to 0, which matches no case and sends nothing.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            Map<String, Object> on = new HashMap<>();
                            on.put("state", 5);
                            bluetoothStateSink.success(on);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e("TAG", "STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Map<String, Object> off = new HashMap<>();
                            off.put("state", 4);
                            bluetoothStateSink.success(off);
                            break;
                    }
                    break;


            }
        }
    };

    /**
     * Scratch field that is reassigned before every extraction in handleRealTimePacket; it holds
     * no state between packets.
     */
    private ByteSegment byteSegment;

    /**
     * Parses a 20-byte real-time packet into motion values, area, battery bits and a small packet
     * counter, then sends it as a realTimeData event. Packets of any other length are only logged.
     */
    public void handleRealTimePacket(byte[] value) {
        if (value.length != 20) {
            BleLog.log("不是20byte的实时数据，暂时不处理");
            return;
        } else {
            BleLog.log("是20byte的实时数据，处理");
        }

        byteSegment = new ByteSegment(2, 1);
        // The hex for segment (2,1) is placed before that of (1,1), so the byte it selects becomes
        // the high byte of the 16-bit value. The same pattern is used for (4,3) and (6,5).
        String accelerometer1_b2 = ByteExtractUtils.extractHex(value, byteSegment);

        byteSegment = new ByteSegment(1, 1);
        String accelerometer1_b1 = ByteExtractUtils.extractHex(value, byteSegment);
        long accelerometer1 = ByteExtractUtils.hexToLong(accelerometer1_b2 + accelerometer1_b1);

        byteSegment = new ByteSegment(4, 1);
        String accelerometer2_b2 = ByteExtractUtils.extractHex(value, byteSegment);

        byteSegment = new ByteSegment(3, 1);
        String accelerometer2_b1 = ByteExtractUtils.extractHex(value, byteSegment);
        long accelerometer2 = ByteExtractUtils.hexToLong(accelerometer2_b2 + accelerometer2_b1);

        byteSegment = new ByteSegment(6, 1);
        String accelerometer3_b2 = ByteExtractUtils.extractHex(value, byteSegment);
        byteSegment = new ByteSegment(5, 1);
        String accelerometer3_b1 = ByteExtractUtils.extractHex(value, byteSegment);
        long accelerometer3 = ByteExtractUtils.hexToLong(accelerometer3_b2 + accelerometer3_b1);

        // The lowest bit of the following byte decides the sign extension of the angle byte
        String yaw_b22 = (value[14] & 1) == 1 ? "ff" : "00";
        byteSegment = new ByteSegment(13, 1);
        String yaw_b2 = ByteExtractUtils.extractHex(value, byteSegment);
        // The prefix gives a four-digit hex string. For example, value[13] = 0x10 with value[14]
        // odd gives "ff10", and with value[14] even gives "0010".
        long yaw = ByteExtractUtils.hexToLong(yaw_b22 + yaw_b2);

        String pitch_b22 = (value[16] & 1) == 1 ? "ff" : "00";
        byteSegment = new ByteSegment(15, 1);
        String pitch_b2 = ByteExtractUtils.extractHex(value, byteSegment);
        long pitch = ByteExtractUtils.hexToLong(pitch_b22 + pitch_b2);

        String roll_b22 = (value[18] & 1) == 1 ? "ff" : "00";
        byteSegment = new ByteSegment(17, 1);
        String roll_b2 = ByteExtractUtils.extractHex(value, byteSegment);
        long roll = ByteExtractUtils.hexToLong(roll_b22 + roll_b2);

        // The low 5 bits of byte 19 give the area (0 to 31), and its top 3 bits give packageNumber
        // (0 to 7).
        int area = value[19] & 0x1F;
        // Joins bits 1 to 7 of byte 18 with byte 16, and the shift below drops bit 0 of byte 16.
        // This leaves out bit 0 of bytes 16 and 18, which set the sign prefix for pitch and roll.
        // Example: byte 18 = 0x03 and byte 16 = 0x05 give 0x0200>>1 = 0x0100, OR 0x05 = 0x0105,
        // then >>1 = 130.
        int electricityBits = (((value[18] << 8) & 0xFE00) >> 1) | (value[16] & 0xFF);
        int electricity = electricityBits >> 1;
        int packageNumber = (value[19] & 0xE0) >> 5;

        Map<String, Object> realTimeDataMap = new HashMap<>();
        // The raw 20 bytes are forwarded alongside the decoded fields.
        realTimeDataMap.put("data", value);
        // Long integer division drops the fraction, so 8192 becomes 2 and 4095 becomes 0.
        realTimeDataMap.put("accelerometer1", accelerometer1 / 4096);
        realTimeDataMap.put("accelerometer2", accelerometer2 / 4096);
        realTimeDataMap.put("accelerometer3", accelerometer3 / 4096);
        realTimeDataMap.put("yaw", yaw);
        realTimeDataMap.put("pitch", pitch);
        realTimeDataMap.put("roll", roll);
        realTimeDataMap.put("area", (long) area);
        realTimeDataMap.put("electricity", (long) electricity);
        realTimeDataMap.put("packageNumber", (long) packageNumber);


        Map<String, Object> realTimeData = new HashMap<>();
        realTimeData.put("state", RecordEventType.realTimeData.ordinal());
        realTimeData.put("data", realTimeDataMap);

        Map<String, Object> currentDevice = new HashMap<>();
        // connectedDevice is read without a null check here, unlike the read-start path.
        currentDevice.put("mac", connectedDevice.getMac());
        currentDevice.put("RSSI", connectedDevice.getRssi());
        realTimeData.put("currentDevice", currentDevice);
        Log.i("------", "收到实时数据\n" + realTimeData.toString());


        if (recordStateSink != null) {
            recordStateSink.success(realTimeData);
        }
    }

    /**
     * Joins each group of consecutive packets (header packet with number % patter == 1)
     * into one record carrying all 17 area values.
     */
    public List<RecordPacket> groupPacketsByPattern(int patter) {
        // Works on a serialised deep copy, so the setAreas calls below change the copies and leave
        // the entries in recordPackets as they were.
        List<RecordPacket> cloneRecordPackets = null;
        try {
            cloneRecordPackets = cloneList(recordPackets);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        List<RecordPacket> packets = new ArrayList<>();
        List<Integer> areas = new ArrayList<>();
        RecordPacket packetModel = new RecordPacket();
        // Starting at 0 means packet 1, a header when patter is 3, begins the first group. A first
        // packet numbered 2 differs by 2, so it is logged and skipped.
        int previousPacketNumber = 0;

        for (int i = 0; i < cloneRecordPackets.size(); i++) {
            RecordPacket packet = cloneRecordPackets.get(i);
            int currentPacketNumber = packet.getPackageNumber();
            int patterRemainder = currentPacketNumber % patter;

            // With patter 3, packets 1, 2 and 3 become one record: header 1 contributes one area,
            // 2 adds its areas, and at 3 (remainder 0) the record is emitted if the total is 17,
            // as in 1 + 8 + 8.
            if (patterRemainder == 1) {
                areas.clear();
                areas.addAll(packet.getAreas());
                packetModel = packet;
            } else if (currentPacketNumber - previousPacketNumber == 1) {
                areas.addAll(packet.getAreas());

                if (patterRemainder == 0) {
                    if (areas.size() == 17) {
                        List<Integer> cloneList = null;
                        try {
                            cloneList = cloneList(areas);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        // The emitted record keeps the header packet's number, count, mode id,
                        // times and mac, with the joined area list replacing the header's single
                        // area.
                        packetModel.setAreas(cloneList);
                        packets.add(packetModel);
                    } else {
                        BleLog.log("❌ areas不为17个元素，无法生成元素 - " + areas);
                    }
                    // areas is emptied after every group end, whether or not a record was emitted.
                    areas.clear();
                }
            } else {
                BleLog.log("❌ 当前包序号 - " + packet.getPackageNumber() + " 上一个包序号 - " + previousPacketNumber);
                areas.clear();
            }
            // The previous number is updated for every packet, including skipped ones, so the next
            // consecutive check compares against the packet just seen.
            previousPacketNumber = cloneRecordPackets.get(i).getPackageNumber();
        }
        return packets;
    }

    /**
     * Copies by Java serialisation: the list and all its elements must be Serializable, or
     * writeObject throws NotSerializableException, which is an IOException. The result is a new
     * list with new element objects.
     */
    public <T> List<T> cloneList(List<T> list) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
        objOut.writeObject(list);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
        ObjectInputStream objIn = new ObjectInputStream(byteIn);
        return (List<T>) objIn.readObject();
    }

    /**
     * Disables and clears notifications for connectedDevice; it is called after a timeout and at
     * the end of a read outside recovery.
     */
    public void stopNotifications() {
        BleManager.getInstance().setNotify(connectedDevice, false);
        BleManager.getInstance().clearNotify(connectedDevice);
    }


    /**
     * Maps a start timestamp (as string) to the number of records that have to be requested again.
     */
    public Map<String, Integer> findLostPacketCounts(int patter) {
        // The scan runs over a copy of recordPackets, which the caller has already sorted by
        // packet number, so gaps show up as jumps between neighbours.
        List<RecordPacket> cloneRecordPackets = null;
        try {
            cloneRecordPackets = cloneList(recordPackets);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Map<String, Integer> lostPacketCounts = new LinkedHashMap<>();
        // Before any header packet is seen, gaps are filed under the requested start time; after
        // that, under the start time of the most recent header.
        long time = this.timestamp;
        int previousPacketNumber = 0;

        for (int i = 0; i < cloneRecordPackets.size(); i++) {
            RecordPacket currentPacket = cloneRecordPackets.get(i);

            int packetDifference = currentPacket.getPackageNumber() - previousPacketNumber;

            int currentPackerPatter = currentPacket.getPackageNumber() % patter;

            BleLog.log(" diff - " + packetDifference + " currentPatter- " + currentPackerPatter);
            // Example with patter 3 and packets 1, 2, 3, 7, 8, 9: at 7 the difference is 4, the
            // previous remainder is 0 and the current one is 1, so loseGroups = 4/3 = 1. It is
            // stored under header 1's start time, giving one map entry with count 1.
            if (packetDifference > 1) {
                int previousPacketPatter = previousPacketNumber % patter;
                BleLog.log(" lastPatter - " + previousPacketPatter);

                int loseGroups;
                if ((previousPacketPatter == 1 && currentPackerPatter == 1) || (previousPacketPatter == 0 && currentPackerPatter == 1) || (previousPacketPatter == 0 && currentPackerPatter == 0)
                ) {
                    loseGroups = packetDifference / patter;
                } else if (currentPackerPatter == 2) {
                    if (i < cloneRecordPackets.size() - 1) {
                        if (cloneRecordPackets.get(i + 1).getPackageNumber() - currentPacket.getPackageNumber() != 1) {
                            loseGroups = packetDifference / patter;
                        } else {
                            loseGroups = packetDifference / patter + 1;
                        }
                    } else {
                        loseGroups = packetDifference / patter + 1;
                    }
                } else {
                    loseGroups = packetDifference / patter + 1;
                }
                BleLog.log(" loseCount - " + loseGroups);
                // A gap right after a header means that header's own record is incomplete. It is
                // filed under that start time minus 1, with count 0 on first insert and one more
                // on each repeat, and one group is taken from loseGroups. For example, packets 4
                // then 6 give loseGroups 2/3+1 = 1, which drops to 0.
                if (previousPacketPatter == 1) {
                    String timeKey = String.valueOf(time - 1);
                    lostPacketCounts.put(timeKey, lostPacketCounts.get(timeKey) == null ? 0 : lostPacketCounts.get(timeKey) + 1);
                    loseGroups--;
                }

                // Counts for the same time key are added up rather than replaced.
                if (loseGroups > 0) {
                    String timeKey = String.valueOf(time);
                    if (lostPacketCounts.get(timeKey) != null) {
                        loseGroups = lostPacketCounts.get(timeKey) + loseGroups;
                    }
                    lostPacketCounts.put(timeKey, loseGroups);
                }
            }
            int currentPatter = currentPacket.getPackageNumber() % patter;
            if (currentPatter == 1) {
                time = currentPacket.getStartTime();
                // A header as the last packet means its record never completed; it is filed under
                // its start time minus 1 in the same 0-then-increment way.
                if (i == cloneRecordPackets.size() - 1) {
                    String timeKey = String.valueOf(time - 1);
                    lostPacketCounts.put(timeKey, lostPacketCounts.get(timeKey) == null ? 0 : lostPacketCounts.get(timeKey) + 1);
                }
            }
            previousPacketNumber = currentPacket.getPackageNumber();
        }

        return lostPacketCounts;
    }

    /**
     * Returns false on hardware without a Bluetooth adapter as well as when the adapter is off.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }


    /**
     * Filled by discoverCharacteristics. otaServiceUuid and otaWriteUuid are taken from the
     * service matching CONFIG_SERVICE_UUID and are where writeToDevice sends every command, while
     * sendProbe writes to writeCharacteristic in otaService.
     */
    private BluetoothGattCharacteristic notifyCharacteristic, writeCharacteristic, otaWriteCharacteristic, otaNotifyCharacteristic;
    private BluetoothGattService otaService;
    private String otaNotifyUuid, otaWriteUuid, otaServiceUuid;
    /**
     * True from the start of a history read until it completes, times out or the device
     * disconnects; onDisConnected uses it to choose readDataDisconnect.
     */
    private boolean reading;
    /**
     * True while lost records are being requested again. In that mode notifications stay on and
     * grouped records collect in recoveredPackets.
     */
    private boolean recovering;
    /**
     * Created by readRecordData. Header and area packets are appended here in arrival order and
     * sorted before grouping.
     */
    private List<RecordPacket> recordPackets;
    private List<RecordPacket> recoveredPackets;
    /**
     * Ensures sendProbe runs once per connection; each failure, timeout or disconnect callback
     * resets it.
     */
    private boolean handshakeDone = false;

    @SuppressLint("NewApi")
    public void discoverCharacteristics(final PkBlueDevice deviceBle, BluetoothGatt gatt) {
        if (deviceBle == null) {
            return;
        }

        if (gatt == null) {
            return;
        }

        // Direct lookup; it is null when the device has no such service, and sendProbe depends on
        // it.
        otaService = gatt.getService(UUID.fromString(OtaUuids.OTA_SERVICE_UUID));
        List<BluetoothGattService> serviceList = gatt.getServices();
        for (BluetoothGattService bluetoothGattService : serviceList) {
            String serviceUuidString = bluetoothGattService.getUuid().toString();
            List<BluetoothGattCharacteristic> characteristicList = bluetoothGattService.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                String characterUuidString = characteristic.getUuid().toString();

                // UUID.toString() gives lowercase hex, so these String.equals matches need the
                // constants in lowercase form.
                if (OtaUuids.CONFIG_SERVICE_UUID.equals(serviceUuidString)) {
                    otaServiceUuid = bluetoothGattService.getUuid().toString();
                    Log.i("------", " 123 OTA_FFF0 FFF0  " + serviceUuidString);
                    if (OtaUuids.CONFIG_WRITE_UUID.equals(characterUuidString)) {
                        Log.i("------", " 123 OTA_FFF0 FFF2  " + characterUuidString);
                        otaWriteCharacteristic = characteristic;
                        otaWriteUuid = characteristic.getUuid().toString();
                        Log.i("------", "   " + characteristic.getUuid().toString());
                    } else if (OtaUuids.CONFIG_NOTIFY_UUID.equals(characterUuidString)) {
                        Log.i("------", " 123 OTA_FFF0 FFF1  " + characterUuidString);
                        otaNotifyCharacteristic = characteristic;
                        otaNotifyUuid = characteristic.getUuid().toString();
                        // The subscription is made from inside the loop, as soon as this
                        // characteristic is reached; later loop iterations still fill the
                        // remaining fields.
                        subscribeFff1Notify(deviceBle, serviceUuidString, characterUuidString);
                    }

                }

                if (OtaUuids.OTA_SERVICE_UUID.equals(serviceUuidString)) {
                    Log.i("------", " 123 OTA_SERVICE FFC0  " + serviceUuidString);
                    if (OtaUuids.OTA_WRITE_UUID.equals(characterUuidString)) {
                        Log.i("------", " 123 OTA_SERVICE FFC1  " + characterUuidString);
                        writeCharacteristic = characteristic;
                    } else if (OtaUuids.OTA_NOTIFY_UUID.equals(characterUuidString)) {
                        Log.i("------", " 123 OTA_SERVICE FFC2  " + characterUuidString);
                        notifyCharacteristic = characteristic;
                    }
                }


            }
        }

    }

    public void dispatchPacket(byte[] value) {
        if (value == null || value.length == 0) {
            return;
        }
        // Only the first byte selects the handler; other values fall through the switch and are
        // ignored.
        byte caseData = value[0];
        Log.i("------", "caseData  " + caseData);
        // First byte: 0x80 real-time data, 0x51 UTC/device info, 0x59 history data
        switch (caseData) {
            case (byte) 0x51:
                Log.i("------", "0x51  81");
                // A device-info packet needs 20 bytes because fields are read up to index 19;
                // shorter ones are dropped silently.
                if (value.length < 20) {
                    break;
                }
                {
                    Map<String, Object> utcInfo = new HashMap<>();
                    utcInfo.put("state", RecordEventType.readUTCInfo.ordinal());
                    Map<String, Object> boms = new HashMap<>();
                    Map<String, Object> infos = new HashMap<>();
                    // The bom fields are filled only when the high nibble of byte 12 is 1;
                    // otherwise "bom" is sent as an empty map.
                    int version = ((value[12] & 0xf0) >> 4);
                    if (version == 1) {
                        infos.put("version", version);
                        infos.put("bomVersion", value[12] & 0x0f);
                        infos.put("year", (value[13] & 0xf0) >> 4);
                        infos.put("month", value[13] & 0x0f);
                        // Gives 12 bits: all of byte 14 and the high nibble of byte 15. For
                        // example, 0x12 and 0x34 give 0x123 = 291.
                        infos.put("deviceId", ((value[14] & 0xff) << 4) + ((value[15] & 0x00f0) >> 4));
                        // Gives 14 bits: the low nibble of byte 15, all of byte 16 and the top two
                        // bits of byte 17. The low six bits of byte 17 form shortFactoryId below.
                        infos.put("shortBom", ((value[15] & 0x0f) << 10) + ((value[16] & 0xff) << 2) + ((value[17] & 0xff) >> 6));
                        infos.put("shortFactoryId", value[17] & 0x3f);
                    }
                    Log.i("------", "version  " + version);
                    String mac = ByteFormatUtils.parseMac(value);
                    // Byte 18 is read unsigned and scaled by 0.01 plus 2.0, so 0x64 (100) gives
                    // 3.0 and 0xFF gives 4.55.
                    double electricity = ((value[18] & 0xFF) * 0.01) + 2.0;
                    int state = value[19] & 0xFF;
                    boms.put("bom", infos);
                    boms.put("mac", mac);
                    boms.put("electricity", electricity);
                    boms.put("startState", state);
                    utcInfo.put("data", boms);

                    Map<String, Object> currentDevice = new HashMap<>();
                    // connectedDevice is used without a null check here.
                    currentDevice.put("mac", connectedDevice.getMac());
                    currentDevice.put("RSSI", connectedDevice.getRssi());
                    utcInfo.put("currentDevice", currentDevice);
                    if (recordStateSink != null) {
                        recordStateSink.success(utcInfo);
                    }
                }
                break;

            case (byte) 0x80:
                handleRealTimePacket(value);
                break;

            case (byte) 0x59:
                // Any 0x59 packet, including the end marker, cancels the pending 2000 ms read
                // timeout before it is parsed.
                if (handler != null) {
                    handler.removeCallbacks(readTimeoutTask);
                }
                handleHistoryPacket(value);
                break;
        }
    }

    /**
     * Only request code 4226 is handled. The adapter state is read at once and reported 80 ms
     * later as 5 (enabled) or 4 (disabled), and only if Flutter is listening then.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4226) {
            if (isBluetoothEnabled()) {
                LoganLogger.write("elneria toothbrush onActivityResult 蓝牙可用\r\n");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothStateSink != null) {
                            Map<String, Object> on = new HashMap<>();
                            on.put("state", 5);
                            bluetoothStateSink.success(on);
                        }
                    }
                }, 80);

            } else {
                LoganLogger.write("elneria toothbrush onActivityResult 蓝牙不可用\r\n");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothStateSink != null) {
                            Map<String, Object> off = new HashMap<>();
                            off.put("state", 4);
                            bluetoothStateSink.success(off);
                        }
                    }
                }, 80);

            }
        }
    }

    public void sendUtcSync() {
        // Sends the current Unix time in seconds as four little-endian bytes after 0x50 and 0x06.
        // For example, 0x12345678 becomes 78 56 34 12 and is followed by 0x00; only the low 32
        // bits go out.
        long currentTime = System.currentTimeMillis();
        // This local shadows the field, so syncing the clock leaves the read start time unchanged.
        long timestamp = currentTime / 1000;
        byte[] bytes = new byte[]{
                0x50, 0x06, (byte) (timestamp & 0xff), (byte) ((timestamp & 0xff00) >> 8), (byte) ((timestamp & 0xff0000) >> 16), (byte) ((timestamp & 0xff000000L) >> 24), 0x00
        };
        Log.i("------", "proofUTC " + ByteFormatUtils.bytesToHexString(bytes) + "timestamp " + timestamp);
        writeToDevice(bytes);
    }

    public void requestHistory(int count, long timestamp, boolean fromStart, boolean fromRecord) {
        LoganLogger.write("😈 开始读取历史数据");
        reading = true;
        byte[] yaBuffer = new byte[8];
        yaBuffer[0] = 0x58;
        yaBuffer[1] = 0x08;
        yaBuffer[2] = 0x08;
        yaBuffer[2] = (byte) (count & 0xff);
        yaBuffer[3] = (byte) ((count >> 8) & 0xff);
        yaBuffer[4] = (byte) (timestamp & 0xff);
        yaBuffer[5] = (byte) ((timestamp & 0xff00) >> 8);
        yaBuffer[6] = (byte) ((timestamp & 0xff0000) >> 16);
        yaBuffer[7] = (byte) ((timestamp & 0xff000000L) >> 24);
        writeToDevice(yaBuffer);
    }

    /**
     * Marks a read as in progress and sends a non-recovery request, so this.timestamp becomes the
     * given start. It is called by readRecordData and again when packet 9 arrives with a wrong
     * packet count.
     */
    public void startReadHistory(long timestamp, int count) {
        Log.i("------", "😈 开始读取历史数据 timestamp - " + timestamp + " count - " + count);
        LoganLogger.write("😈 开始读取历史数据 timestamp - " + timestamp + " count - " + count);
        reading = true;
        sendReadHistoryCommand(timestamp, count, false);
    }

    public void sendReadHistoryCommand(long timestamp, int count, boolean recovered) {
        // Recovery requests leave this.timestamp alone, so gap detection keeps using the original
        // start of the read.
        if (!recovered) {
            this.timestamp = timestamp;
        }
        // Layout: 0x58, 0x08, a 16-bit little-endian count, then a 32-bit little-endian time. For
        // example, count 1 and time 0x5F000000 give 58 08 01 00 00 00 00 5F.
        byte[] yaBuffer = new byte[]{
                0x58, 0x08, (byte) (count & 0xff), (byte) ((count >> 8) & 0xff),
                (byte) (timestamp & 0xff), (byte) ((timestamp & 0xff00) >> 8), (byte) ((timestamp & 0xff0000) >> 16), (byte) ((timestamp & 0xff000000L) >> 24)
        };
        // The command is dropped without notice when writeToDevice's preconditions are not met,
        // for example before discovery has set the UUIDs.
        writeToDevice(yaBuffer);
    }

    /**
     * Handles one 0x59 history packet. Bytes 2 and 3 hold the packet number, and 0xFFFF ends the
     * transfer. The end marker triggers either gap recovery or the final readAllDataEnd event,
     * while other packets are parsed into RecordPacket entries.
     */
    public void handleHistoryPacket(byte[] value) {
        if (value == null) {
            return;
        }
        int length = value.length;
        if (length < 4) {
            return;
        }
        int packetNumberLow = value[2] & 0xff;
        int packetNumberHigh = value[3] & 0xff;

        // Packet number 0xffff marks the end of the history transfer
        if (packetNumberLow == 0xff && packetNumberHigh == 0xff) {
            Log.i("------", "😈 接收到历史数据完结指令");
            {
                if (recordPackets.size() > 0) {

                    // Grouping and gap detection compare neighbouring packet numbers, so the list
                    // must be in number order first.
                    Collections.sort(recordPackets, new Comparator<RecordPacket>() {
                        @Override
                        public int compare(RecordPacket o1, RecordPacket o2) {
                            return o1.getPackageNumber() - o2.getPackageNumber();
                        }
                    });
                    int totalCount = recordPackets.size();
                    int expectedCount = 0;
                    // The expected packet count comes from the first packet with a positive
                    // totalCount, which only header packets set, times three packets per record.
                    // For example, 5 records mean 15 packets; with no header it stays 0.
                    for (RecordPacket packet : recordPackets) {
                        if (packet.getTotalCount() > 0) {
                            expectedCount = packet.getTotalCount() * 3;
                            break;
                        }
                    }

                    if (totalCount != expectedCount) {
                        BleLog.log("❌ 期望接收" + expectedCount + " 实际接收%zd " + totalCount);
                        Map<String, Integer> map = findLostPacketCounts(3);
                        if (map.size() != 0) {
                            BleLog.log("❌ 丢失所有包 - " + map.toString());

                            // On the first loss, records that are already complete are kept in
                            // recoveredPackets and recordPackets is emptied, so the packets sent
                            // again are collected on their own.
                            if (!recovering) {
                                recovering = true;
                                BleLog.log(" 存储现有数据和期望数据 - ");
                                recoveredPackets = groupPacketsByPattern(3);
                                recordPackets.clear();
                            }

                            // Only the first map entry is requested, from a worker thread, and the
                            // calling thread waits on the latch until that thread has handed the
                            // write off or returned.
                            CountDownLatch latch = new CountDownLatch(1);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (map != null && map.size() > 0) {
                                            // LinkedHashMap keeps insertion order, so the first
                                            // key is the gap found first, at the lowest packet
                                            // numbers.
                                            String key = String.valueOf(map.keySet().toArray()[0]);
                                            if (TextUtils.isEmpty(key)) {
                                                BleLog.log("❌ 丢包但是找不到丢失的包，key == null ！");
                                                return;
                                            } else {
                                                BleLog.log("❌ 丢包获取 timestamp = " + Long.parseLong(key) + "  count = " + map.get(key) + " map = " + map.toString());
                                                // The request starts one second before the stored
                                                // key and asks for the stored count; recovered =
                                                // true keeps this.timestamp.
                                                sendReadHistoryCommand(Long.parseLong(key) - 1, map.get(key), true);
                                            }
                                        }
                                    } finally {
                                        latch.countDown();
                                    }
                                }
                            }).start();
                            try {
                                latch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            BleLog.log("❌ 丢包但是找不到丢失的包，检查代码逻辑！！！");
                        }
                    } else {
                        BleLog.log("  数据正常 处理数据 - ");
                        List<RecordPacket> datas = groupPacketsByPattern(3);
                        if (datas == null) {
                            return;
                        }
                        // In recovery, newly grouped records are appended. The read finishes once
                        // the list size equals the totalCount of the first kept record; for
                        // example, with 5 expected, 3 kept plus 2 recovered finishes it.
                        if (recovering) {
                            recoveredPackets.addAll(datas);
                            int count = recoveredPackets.get(0).getTotalCount();
                            if (recoveredPackets.size() == count) {
                                BleLog.log("✅ 丢包数据接收完毕");
                                reading = false;
                                recovering = false;
                                // Sorting restores packet order, since recovered records were
                                // appended after the ones kept earlier.
                                Collections.sort(recoveredPackets, new Comparator<RecordPacket>() {
                                    @Override
                                    public int compare(RecordPacket o1, RecordPacket o2) {
                                        return o1.getPackageNumber() - o2.getPackageNumber();
                                    }
                                });

                                List<Map<String, Object>> mapList = new ArrayList<>();
                                for (int i = 0; i < recoveredPackets.size(); i++) {
                                    RecordPacket packetModel = recoveredPackets.get(i);
                                    Map<String, Object> objectMap = new HashMap<>();
                                    objectMap.put("packageNumber", packetModel.getPackageNumber());
                                    objectMap.put("totalCount", packetModel.getTotalCount());
                                    objectMap.put("modeGroupId", packetModel.getModeGroupId());
                                    objectMap.put("startTime", packetModel.getStartTime());
                                    objectMap.put("endTime", packetModel.getEndTime());
                                    objectMap.put("mac", packetModel.getMac());
                                    objectMap.put("areas", packetModel.getAreas());
                                    mapList.add(objectMap);
                                }

                                Map<String, Object> readEnd = new HashMap<>();
                                readEnd.put("state", RecordEventType.readAllDataEnd.ordinal());
                                if (mapList.size() > 0) {
                                    readEnd.put("data", mapList);
                                } else {
                                    readEnd.put("data", new ArrayList<>());
                                }
                                Map<String, Object> currentDevice = new HashMap<>();
                                if (connectedDevice != null) {
                                    currentDevice.put("mac", connectedDevice.getMac());
                                } else {
                                    currentDevice.put("mac", "");
                                }
                                currentDevice.put("RSSI", connectedDevice.getRssi());
                                readEnd.put("currentDevice", currentDevice);
                                if (recordStateSink != null) {
                                    recordStateSink.success(readEnd);
                                }
                            } else {
                                BleLog.log("😫 丢包的数据未接收完毕，继续等待");
                                // Emptied so that the next re-sent batch is grouped alone;
                                // recovering stays true and notifications stay on.
                                recordPackets.clear();
                            }
                        } else {
                            // Normal path with no loss: reading ends here and the grouped records
                            // go to Flutter as readAllDataEnd.
                            reading = false;
                            List<Map<String, Object>> mapList = new ArrayList<>();
                            for (int i = 0; i < datas.size(); i++) {
                                RecordPacket packetModel = datas.get(i);
                                Map<String, Object> objectMap = new HashMap<>();
                                objectMap.put("packageNumber", packetModel.getPackageNumber());
                                objectMap.put("totalCount", packetModel.getTotalCount());
                                objectMap.put("modeGroupId", packetModel.getModeGroupId());
                                objectMap.put("startTime", packetModel.getStartTime());
                                objectMap.put("endTime", packetModel.getEndTime());
                                objectMap.put("mac", packetModel.getMac());
                                objectMap.put("areas", packetModel.getAreas());
                                mapList.add(objectMap);
                            }
                            Map<String, Object> readEnd = new HashMap<>();
                            readEnd.put("state", RecordEventType.readAllDataEnd.ordinal());
                            if (mapList.size() > 0) {
                                readEnd.put("data", mapList);
                            } else {
                                readEnd.put("data", new ArrayList<>());
                            }
                            Map<String, Object> currentDevice = new HashMap<>();
                            if (connectedDevice != null) {
                                currentDevice.put("mac", connectedDevice.getMac());
                            } else {
                                currentDevice.put("mac", "");
                            }
                            currentDevice.put("RSSI", connectedDevice.getRssi());
                            readEnd.put("currentDevice", currentDevice);
                            if (recordStateSink != null) {
                                recordStateSink.success(readEnd);
                            }
                        }

                    }
                } else {
                    BleLog.log("✅ 收到结束指令，但是没有任何数据！！！");
                    if (recovering) {

                        BleLog.log("❌ 丢包重新获取 但是没数据请检查！！！");
                    } else {
                        Map<String, Object> readEnd = new HashMap<>();
                        readEnd.put("state", RecordEventType.readAllDataEnd.ordinal());
                        // With no packets at all, "data" is an empty string rather than the empty
                        // list used in the other readAllDataEnd events.
                        readEnd.put("data", "");
                        Map<String, Object> currentDevice = new HashMap<>();
                        if (connectedDevice != null) {
                            currentDevice.put("mac", connectedDevice.getMac());
                        } else {
                            currentDevice.put("mac", "");
                        }
                        currentDevice.put("RSSI", connectedDevice.getRssi());
                        readEnd.put("currentDevice", currentDevice);
                        if (recordStateSink != null) {
                            recordStateSink.success(readEnd);
                        }

                    }
                }
                // Once the read is over, notifications are turned off; during recovery they stay
                // on for the packets asked for again.
                if (!recovering) {
                    reading = false;
                    stopNotifications();
                }
            }
        } else {

            // The declared length from byte 1 limits area parsing together with the real array
            // length, whichever is smaller.
            int declaredLength = value[1] & 0xff;
            // Little-endian packet number; for example, bytes 0x0A and 0x00 give 10, and 10 % 3 =
            // 1 makes it a header.
            int packageNumber = ((value[3] << 8) & 0xff00) + (value[2] & 0xff);
            int position = packageNumber % 3;
            // Each record spans three packets; the first one carries the record header
            if (position == 1) {
                // A header is read up to index 14, so shorter packets are discarded without being
                // stored.
                if (length < 15) {
                    return;
                }

                // The total record count comes from bytes 4 and 5, little-endian. The mode id is
                // byte 6 unsigned.
                int totalCount = ((value[5] << 8) & 0xff00) + (value[4] & 0xFF);
                int modeGroupId = 0xFF & value[6];

                // The start time comes from bytes 7 to 10, little-endian and masked to an unsigned
                // 32-bit value held in a long.
                long utc = ((value[10] << 24) & 0xff000000L) + ((value[9] << 16) & 0xff0000L)
                        + ((value[8] << 8) & 0xff00L) + (value[7] & 0xffL);

                long brushingTime = ((value[12] << 8) & 0xff00L) + (value[11] & 0xffL);
                List<Integer> areas = new ArrayList<>();

                // A header carries one area value, from bytes 13 (low) and 14 (high), stored times
                // 10.
                int area = bytesToShort(value[14], value[13]);
                areas.add(area * 10);

                // The end time is the start plus the brushing time from bytes 11 and 12; for
                // example, 1000 plus 120 gives 1120.
                long endTime = utc + brushingTime;

                BleLog.log("🎉 包序号 : " + packageNumber + " 第" + ((packageNumber / 3) + 1) + "条, 总记录条数 : " + totalCount + ", 模式组合id : " + modeGroupId + ", UTC : " + utc + ", 刷牙时长 : " + brushingTime + ", 区域 : " + Arrays.toString(areas.toArray()));

                RecordPacket packet = new RecordPacket();
                packet.setPackageNumber(packageNumber);
                packet.setTotalCount(totalCount);
                packet.setModeGroupId(modeGroupId);
                packet.setStartTime(utc);
                packet.setEndTime(endTime);
                if (connectedDevice != null) {
                    packet.setMac(connectedDevice.getMac());
                }
                packet.setAreas(areas);
                if (recordPackets != null) {
                    recordPackets.add(packet);
                    Log.i("----第一包--", Arrays.toString(recordPackets.toArray()));
                }
            } else {
                List<Integer> areas = new ArrayList<>();
                int areasAll = 0;
                // Reads area pairs from byte 4 while a full pair fits before end. For example, end
                // 20 reads pairs at 4, 6 and so on up to 18, giving 8 values, which with the
                // header's one gives the 17 that groupPacketsByPattern requires.
                int end = Math.min(declaredLength, length);
                for (int i = 4; i < end - 1; i += 2) {
                    int area = bytesToShort(value[i + 1], value[i]);
                    areas.add(area * 10);
                    areasAll += area * 10;
                }

                RecordPacket packet = new RecordPacket();
                packet.setPackageNumber(packageNumber);
                packet.setAreas(areas);
                if (recordPackets != null) {
                    recordPackets.add(packet);
                }

                BleLog.log("🎉 包序号 :" + packageNumber + ", 第" + ((position == 2 ? 2 : 3) == 2 ? packageNumber / 3 + 1 : packageNumber / 3) + "条, 区域时长总和 : " + areasAll + ", 区域 : " + areas);
            }

            // Packet 9 closes the third record. Outside recovery it ends a latest-three read and
            // sends readLastesThreeDataEnd, while reading stays true and notifications stay on.
            if (packageNumber == 9) {
                if (!recovering) {
                    BleLog.log("🎉 接收到第9包数据，开始处理最近3条记录");
                    // Exactly 9 stored packets are required; otherwise the packets are dropped and
                    // the same read is requested again with count 0, without posting a new
                    // timeout.
                    if (recordPackets.size() != 9) {
                        BleLog.log("❌ 接收到的数据包" + recordPackets.size() + " != 9 ");
                        recordPackets.clear();
                        startReadHistory(timestamp, 0);
                        return;
                    }
                    Collections.sort(recordPackets, new Comparator<RecordPacket>() {
                        @Override
                        public int compare(RecordPacket o1, RecordPacket o2) {
                            return o1.getPackageNumber() - o2.getPackageNumber();
                        }
                    });

                    BleLog.log("😫 排序之后的原始数据 %@ " + Arrays.toString(recordPackets.toArray()));
                    BleLog.log(" 处理数据 - ");
                    List<RecordPacket> datas = groupPacketsByPattern(3);
                    BleLog.log("😫 datas " + Arrays.toString(datas.toArray()));
                    BleLog.log("😫 排序之后的原始数据1111 %@ " + Arrays.toString(recordPackets.toArray()));

                    List<Map<String, Object>> mapList = new ArrayList<>();
                    for (int i = 0; i < datas.size(); i++) {
                        RecordPacket packetModel = datas.get(i);
                        Map<String, Object> objectMap = new HashMap<>();
                        objectMap.put("packageNumber", packetModel.getPackageNumber());
                        objectMap.put("totalCount", packetModel.getTotalCount());
                        objectMap.put("modeGroupId", packetModel.getModeGroupId());
                        objectMap.put("startTime", packetModel.getStartTime());
                        objectMap.put("endTime", packetModel.getEndTime());
                        objectMap.put("mac", packetModel.getMac());
                        objectMap.put("areas", packetModel.getAreas());
                        mapList.add(objectMap);
                        BleLog.log(" objectMap - " + objectMap.toString());
                    }

                    Map<String, Object> readEnd = new HashMap<>();
                    readEnd.put("state", RecordEventType.readLastesThreeDataEnd.ordinal());

                    if (mapList.size() > 0) {
                        readEnd.put("data", mapList);
                    } else {
                        readEnd.put("data", new ArrayList<>());
                    }
                    Map<String, Object> currentDevice = new HashMap<>();
                    if (connectedDevice != null) {
                        currentDevice.put("mac", connectedDevice.getMac());
                    } else {
                        currentDevice.put("mac", "");
                    }
                    currentDevice.put("RSSI", connectedDevice.getRssi());
                    readEnd.put("currentDevice", currentDevice);
                    if (recordStateSink != null) {
                        recordStateSink.success(readEnd);
                    }
                }
            }
        }
    }


    /**
     * high is the high byte and low the low byte. The result is unsigned, 0 to 65535, e.g. (0x01,
     * 0x2C) gives 300.
     */
    public int bytesToShort(byte high, byte low) {
        return (low & 0xff) | ((high << 8) & 0xff00);
    }

    /**
     * Sends a command to the config service's write characteristic once the data, device and both
     * UUIDs are present; otherwise it returns silently. A failed write is handled by the command's
     * first byte.
     */
    public void writeToDevice(byte[] data) {
        if (data == null) {
            return;
        }
        if (data.length <= 0) {
            return;
        }
        if (connectedDevice == null) {
            return;
        }
        if (TextUtils.isEmpty(otaServiceUuid)) {
            return;
        }
        if (TextUtils.isEmpty(otaWriteUuid)) {
            return;
        }
        BleManager.getInstance().write(connectedDevice, otaServiceUuid, otaWriteUuid, data, new BleWriteCallback() {
            @Override
            public void onWriteFailure(BleException exception) {
                switch (data[0]) {
                    // A failed UTC sync is still reported as readUTCInfo, but with an empty list
                    // as data, so Flutter gets an answer either way.
                    case (byte) 0x50:
                        Map<String, Object> utcInfo = new HashMap<>();
                        utcInfo.put("state", RecordEventType.readUTCInfo.ordinal());
                        utcInfo.put("data", new ArrayList<>());

                        Map<String, Object> currentDevice = new HashMap<>();
                        currentDevice.put("mac", connectedDevice.getMac());
                        currentDevice.put("RSSI", connectedDevice.getRssi());
                        utcInfo.put("currentDevice", currentDevice);

                        if (recordStateSink != null) {
                            recordStateSink.success(utcInfo);
                        }
                        Log.i("------", "writeHandedness " + " onWriteFailure " + " " + exception.toString());
                        break;

                    case (byte) 0x59:
                        if (handler != null) {
                            handler.removeCallbacks(readTimeoutTask);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Log.i("------", "writeHandedness " + " onWriteSuccess " + " write success, current: " + current + " total: " + total + " justWrite: " + ByteFormatUtils.bytesToHex(justWrite, true));
            }
        });
    }

    /**
     * The third byte is inverted against the flag: opening sends 0x00 and closing sends 0x01.
     */
    public void sendRealTimeSwitch(boolean open) {
        byte[] bytes = new byte[3];
        bytes[0] = 0x5c;
        bytes[1] = 0x03;
        if (open) {
            bytes[2] = 0x00;
        } else {
            bytes[2] = 0x01;
        }
        writeToDevice(bytes);
    }


    /**
     * Second step of the subscription chain. On success it sends the probe once per connection and
     * a UTC sync every time, provided both characteristics were found. Its notifications are read
     * as firmware version packets.
     */
    public void subscribeFfc1Notify(PkBlueDevice deviceBle, String serviceUuidString, String characterUuidString) {
        BleManager.getInstance().enableNotify(deviceBle, serviceUuidString, characterUuidString, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.i("------", " onNotifySuccessse tCharacteristicNotificationFFC1 ");

                // When discovery did not find both characteristics, neither the probe nor the UTC
                // sync is sent, and no device-info packet will prompt a readUTCInfo event.
                if (writeCharacteristic != null && otaNotifyCharacteristic != null) {
                    if (!handshakeDone) {
                        sendProbe();
                        // Set after the probe write is handed to BleManager, so a second success
                        // callback on the same connection sends only the UTC sync.
                        handshakeDone = true;
                    }
                    sendUtcSync();
                }
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.i("------", " onNotifyFailure tCharacteristicNotificationFFC1 ");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                Log.i("------", " onCharacteristicChanged tCharacteristicNotificationFFC1 ");
                handleVersionPacket(data);
            }
        });
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void subscribeFff1Notify(PkBlueDevice deviceBle, String serviceUuidString, String characterUuidString) {
        BleManager.getInstance().enableNotify(deviceBle, serviceUuidString, characterUuidString, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.i("------", " onNotifySuccess setCharacteristicNotificationFFF1 ");
                subscribeFfc1Notify(deviceBle, OtaUuids.OTA_SERVICE_UUID, OtaUuids.OTA_WRITE_UUID);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.i("------", " onNotifyFailure setCharacteristicNotificationFFF1 ");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                Log.i("------", "   " + ByteFormatUtils.bytesToHex(data, true));
                dispatchPacket(data);
            }
        });
    }

    /**
     * Reads the firmware version from the first two bytes of a packet of at least 10 bytes and
     * sends it as a readBleVersion event. Shorter or null input is ignored.
     */
    public void handleVersionPacket(byte[] value) {
        if (value == null) {
            return;
        }
        if (value.length == 0) {
            return;
        }
        if (value.length < 10) {
            return;
        }

        // Byte 1 is the high byte and byte 0 the low byte, e.g. 0x05, 0x01 gives 0x0105 = 261.
        int firmwareVersionFromDevice = ((value[1] & 0xFF) << 8) + (value[0] & 0xFF);
        Log.i("-----", " 123 value " + ByteFormatUtils.bytesToHex(value, true) + "  firmwareVersionFromDevice = " + firmwareVersionFromDevice);
        Map<String, Object> data = new HashMap<>();
        data.put("state", RecordEventType.readBleVersion.ordinal());
        data.put("data", firmwareVersionFromDevice);
        Map<String, Object> currentDevice = new HashMap<>();
        // connectedDevice is dereferenced without a null check; the chain that leads here starts
        // only after a connect has set it.
        currentDevice.put("mac", connectedDevice.getMac());
        currentDevice.put("RSSI", connectedDevice.getRssi());
        data.put("currentDevice", currentDevice);
        if (recordStateSink != null) {
            recordStateSink.success(data);
        }
    }
}
