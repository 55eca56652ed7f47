/*
 * Drives the configuration link to a connected toothbrush: it finds the config and OTA GATT
 * characteristics, enables their notifications, encodes setting commands as byte packets, and
 * turns the device's replies into event maps for Flutter. After a connection, discoverServices
 * starts a chain in which the config notify characteristic is enabled first, then the OTA one, and
 * only then a one-time probe and a time/info write go out. Each setter goes through writeCommand
 * and arms a 2 s timeout Runnable on its own Handler; the write callback clears that timeout, and
 * the reply opcode handled in handleNotification emits the success event. Event maps share one
 * shape: state (a ConfigState ordinal), data, and currentDevice holding mac and RSSI of
 * connectedDevice. The sinks, connectedDevice and scannedDevices are package-private fields that
 * the listener, scan and connection classes of this package read and replace directly.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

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
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.BleLog;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.ByteFormatUtils;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkotalink.OtaUuids;
import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import exception.BleException;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import callback.BleNotifyCallback;
import callback.BleWriteCallback;
import state.ConfigState;

public class BluetoothConfigHandler {

    /**
     * Scratch maps used by the timeout Runnables; each run replaces them with new instances before
     * filling them, so a map already handed to a sink is not changed by a later timeout.
     */
    Map<String, Object> resultMap;
    Map<String, Object> deviceInfoMap;
    /**
     * Last non-empty scan result, stored by ConfigScanCallback.onScanFinished and searched by MAC
     * when Flutter calls connectDevice.
     */
    List<PkBlueDevice> scannedDevices;
    /**
     * Device of the current link, set by GattCallbackAdapter on connect success and on disconnect;
     * writeCommand does nothing while it is null, and the event maps built here read its mac and
     * RSSI.
     */
    PkBlueDevice connectedDevice;

    /**
     * Sinks are set by the matching StreamHandler in onListen and set back to null in onCancel,
     * which is why most senders test them for null before emitting.
     */
    EventChannel.EventSink configSink;
    EventChannel.EventSink nearbySink;
    EventChannel.EventSink locationSink;
    EventChannel.EventSink bluetoothStateSink;
    /**
     * True while bluetoothStateReceiver is registered on the activity; both
     * BluetoothStateListener.onCancel and ConfigMethodHandler.stopScan check and clear it, so the
     * receiver is unregistered at most once per registration.
     */
    boolean stateReceiverRegistered;

    Activity activity;

    FlutterPlugin.FlutterPluginBinding flutterBinding;

    /**
     * Created in a field initializer, so it receives this before the constructor assigns activity
     * and flutterBinding; ConfigMethodHandler only stores the reference and reads those fields
     * later, when calls arrive.
     */
    public MethodChannel.MethodCallHandler methodCallHandler = new ConfigMethodHandler(this);


    public BluetoothConfigHandler(Activity activity, FlutterPlugin.FlutterPluginBinding binding) {
        this.activity = activity;
        this.flutterBinding = binding;
    }

    public MethodChannel.MethodCallHandler getMethodHandler() {
        return methodCallHandler;
    }


    /*****************************************  - 声明GATT变量 -  *************************************************/
    private BluetoothGattCharacteristic configWriteCharacteristic;
    /**
     * Filled by discoverServices: indicateCharacteristic is the config notify characteristic,
     * writeCharacteristic and notifyCharacteristic belong to the OTA service; the probe step in
     * enableFFC1Notify runs only once both indicate and OTA write are known.
     */
    private BluetoothGattCharacteristic indicateCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattService gattService;
    /**
     * String UUIDs of the config service and its write and notify characteristics; writeCommand
     * refuses to write until serviceUuid and writeCharUuid are non-empty, which happens only after
     * discoverServices has matched them.
     */
    private String serviceUuid;
    private String writeCharUuid;
    private String notifyCharUuid;

    /*****************************************  - 声明状态 -  *************************************************/
    private boolean handednessMode;
    /**
     * Reset to false by GattCallbackAdapter on connect failure, connect timeout and disconnect, so
     * the next link sends the probe again.
     */
    boolean probeSent = false; // 本次连接是否已发送探针数据

    /*****************************************  - 声明超时Handler -  ***************************************/
    private Handler handednessHandler;       // 惯用手模式
    /**
     * Each timeout Handler is created lazily by the first command of its kind with the no-argument
     * constructor, so it binds to the Looper of that calling thread.
     */
    private Handler broadcastHandler;        // 长风广播
    private Handler lightHandler;            // 硬件灯
    private Handler teethTimeHandler;        //刷牙时间
    private Handler groupHandler;            // 分组
    private Handler calibrationHandler;      // 校准

    /*****************************************   - 定义超时Runnable -  ***************************************/
    /** 惯用手模式 - 超时Runnable */
    private final Runnable handednessTimeout = new Runnable() {
        @Override
        public void run() {
            // Runs only if neither write callback removed it within 2 s; a failure event is sent
            // only for a handedness write (handednessMode true), while the time/info write made
            // after connecting (handednessMode false) just logs.
            if (handednessMode) {
                resultMap = new HashMap<>();
                resultMap.put("state", ConfigState.writeHandednessFail.ordinal());
                resultMap.put("data", new ArrayList<>());

                deviceInfoMap = new HashMap<>();
                deviceInfoMap.put("mac", connectedDevice.getMac());
                deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                resultMap.put("currentDevice", deviceInfoMap);

                if (configSink != null) {
                    configSink.success(resultMap);
                }
                Log.i("------", "writeHandedness  onWriteFailure  等待超时");
            } else {
                Log.i("------", "校对时间  校对时间  等待超时");
            }
        }
    };

    /** 长风广播 - 超时Runnable */
    private final Runnable broadcastTimeout = new Runnable() {
        @Override
        public void run() {
            // Emits openLongBroadcastFail when no write callback came within 2 s; the map has the
            // same shape as the write-failure event in writeCommand.
            resultMap = new HashMap<>();
            resultMap.put("state", ConfigState.openLongBroadcastFail.ordinal());
            resultMap.put("data", new ArrayList<>());

            deviceInfoMap = new HashMap<>();
            deviceInfoMap.put("mac", connectedDevice.getMac());
            deviceInfoMap.put("RSSI", connectedDevice.getRssi());
            resultMap.put("currentDevice", deviceInfoMap);

            if (configSink != null) {
                configSink.success(resultMap);
            }
            Log.i("------", "openLongBroadcast  openLongBroadcastFail  等待超时");
        }
    };

    /** 刷牙时间 - 超时Runnable */
    private final Runnable teethTimeTimeout = new Runnable() {
        @Override
        public void run() {
            // Emits writeTimeFail when the teeth-time write got no callback within 2 s.
            resultMap = new HashMap<>();
            resultMap.put("state", ConfigState.writeTimeFail.ordinal());
            resultMap.put("data", new ArrayList<>());

            deviceInfoMap = new HashMap<>();
            deviceInfoMap.put("mac", connectedDevice.getMac());
            deviceInfoMap.put("RSSI", connectedDevice.getRssi());
            resultMap.put("currentDevice", deviceInfoMap);

            if (configSink != null) {
                configSink.success(resultMap);
            }
            Log.i("------", "sendTeethTime  onWriteFailure  等待超时");
        }
    };

    /** 分组 - 超时Runnable */
    private final Runnable groupTimeout = new Runnable() {
        @Override
        public void run() {
            // Reposted by every group packet; removeCallbacks in the write callback removes all
            // pending posts of it, so it fires 2 s after a packet only if no write callback has
            // come since.
            resultMap = new HashMap<>();
            resultMap.put("state", ConfigState.writeGroupFail.ordinal());
            resultMap.put("data", new ArrayList<>());

            deviceInfoMap = new HashMap<>();
            deviceInfoMap.put("mac", connectedDevice.getMac());
            deviceInfoMap.put("RSSI", connectedDevice.getRssi());
            resultMap.put("currentDevice", deviceInfoMap);

            if (configSink != null) {
                configSink.success(resultMap);
            }
            Log.i("------", "changeModeGroup  onWriteFailure  等待超时");
        }
    };

    /** 硬件灯 - 超时Runnable */
    private final Runnable lightTimeout = new Runnable() {
        @Override
        public void run() {

        }
    };

    /** 校准 - 超时Runnable */
    private final Runnable calibrationTimeout = new Runnable() {
        @Override
        public void run() {
            // Emits sixAxisCalibrationFail, the same state a 0x61 reply whose result byte is not 1
            // produces.
            resultMap = new HashMap<>();
            resultMap.put("state", ConfigState.sixAxisCalibrationFail.ordinal());
            resultMap.put("data", new ArrayList<>());

            deviceInfoMap = new HashMap<>();
            deviceInfoMap.put("mac", connectedDevice.getMac());
            deviceInfoMap.put("RSSI", connectedDevice.getRssi());
            resultMap.put("currentDevice", deviceInfoMap);

            if (configSink != null) {
                configSink.success(resultMap);
            }
            Log.i("------", "sixAxis onWriteFailure  等待超时");
        }
    };



    /**
     *****************************************************  -  [公共方法]  -  ***********************************************************
     */
    /**
     * 设置 - 发送灯光控制命令
     */
    public void controlLight(boolean useTegTime, boolean isAlwaysOn, boolean isRedOn, boolean isGreenOn) {
        // The flags become bits: useTegTime is bit 0 (1), isAlwaysOn bit 1 (2), isRedOn bit 2 (4),
        // isGreenOn bit 3 (8). The sum tops out at 15, so the byte casts never change the value.
        int value = useTegTime ? 1 : 0;

        if (isAlwaysOn) {
            value = value + 2;
            value = (byte) value;
        }

        if (isRedOn) {
            value = value + 4;
            value = (byte) value;
        }

        if (isGreenOn) {
            value = value + 8;
            value = (byte) value;
        }

        // For true, false, true, false the value is 1 + 4 = 5 and the packet is 52 04 01 05.
        byte[] lightCommand = new byte[]{0x52, 0x04, 0x01, (byte) value};
        Log.i("------",value+"");
        writeCommand(lightCommand);

        // 设置超时检测
        if (lightHandler == null) {
            lightHandler = new Handler();
        }
        // The write callbacks for opcode 0x52 remove this timeout and send no event for either
        // outcome.
        lightHandler.postDelayed(lightTimeout, 2000);
    }

    public void openLongBroadcast(boolean isOpen) {
        // Three-byte packet 5E 03 followed by 01 to open or 00 to close; success is reported when
        // a reply starting with 0x5F arrives, failure by the write callback or broadcastTimeout.
        byte[] boardcastCommand = new byte[3];
        boardcastCommand[0] = 0x5E;
        boardcastCommand[1] = 0x03;
        if (isOpen) {
            boardcastCommand[2] = 0x01;
        } else {
            boardcastCommand[2] = 0x00;
        }
        writeCommand(boardcastCommand);

        if (broadcastHandler == null) {
            broadcastHandler = new Handler();
        }
        broadcastHandler.postDelayed(broadcastTimeout, 2000);
    }

    public void startSixAxisCalibration() {
        // Two-byte packet 60 02; the 0x61 reply carries the result in byte 2 and is handled in
        // handleNotification.
        byte[] sixAxisCommand = new byte[]{0x60, 0x02};
        writeCommand(sixAxisCommand);
        if (calibrationHandler == null) {
            calibrationHandler = new Handler();
        }
        calibrationHandler.postDelayed(calibrationTimeout, 2000);
    }

    /**
     * 设置 - 配置刷牙时间(单位：s)
     */
    public void writeTeethTime(int time) {
        if (time < 120 || time > 240) {
            BleLog.log("❌ 非法传参，刷牙时间只能设置120 ~ 240s");
        }
        // The time goes out little-endian in two bytes, low byte first: 180 s = 0x00B4 gives 62 04
        // B4 00, and 240 s gives 62 04 F0 00. Only the low 16 bits of time reach the packet.
        byte[] teethCommand = new byte[]{0x62, 0x04, (byte) (time & 0xFF), (byte) (time >> 8 & 0xFF)};
        writeCommand(teethCommand);
        if (teethTimeHandler == null) {
            teethTimeHandler = new Handler();
        }
        teethTimeHandler.postDelayed(teethTimeTimeout, 2000);
    }

    /**
     * 设置 - 配置惯用手模式，同时写入当前时间戳
     */
    public void writeHandedness(boolean isLeft, int time) {
        byte[] handednessCommand = new byte[7];
        handednessCommand[0] = 0x50;
        handednessCommand[1] = 0x06;
        // Seconds since the Unix epoch, written little-endian into bytes 2 to 5; a timestamp of
        // 0x12345678 gives 78 56 34 12. Each byte ends with & 0xFF, so only the low 32 bits are
        // sent.
        long timestamp = System.currentTimeMillis() / 1000;
        handednessCommand[2] = (byte) (timestamp & 0xFF);
        handednessCommand[3] = (byte) (((timestamp & 0xFF00) >> 8) & 0xFF);
        handednessCommand[4] = (byte) (((timestamp & 0xFF0000) >> 16) & 0xFF);
        handednessCommand[5] = (byte) (((timestamp & 0xFF000000) >> 24) & 0xFF);
        // Byte 6 carries the low byte of time only in left mode; otherwise it is 0.
        if (isLeft) {
            handednessCommand[6] = (byte) (time & 0xFF);
        } else {
            handednessCommand[6] = 0x00;
        }

        // handednessMode decides how the 0x51 reply and handednessTimeout are treated: true makes
        // any 0x51 a writeHandednessSuccess, false parses it as the time and product info read.
        // enableFFC1Notify writes with false right after connecting, and the Flutter
        // writeHandedness call passes true.
        handednessMode = isLeft;

        Log.i("------", "writeHandedness " + ByteFormatUtils.toHexString(handednessCommand) + "timestamp " + timestamp);

        writeCommand(handednessCommand);

        // 设置超时检测 (2s)
        if (handednessHandler == null) {
            handednessHandler = new Handler();
        }
        handednessHandler.postDelayed(handednessTimeout, 2000);
    }

    // 分组指令
    public void writeModeGroup(MethodCall call) {
        // Arguments are a map with groupId, frequency and dutyRatio; frequency and dutyRatio must
        // be lists of one or two integer lists with equal counts. Any failed check returns without
        // writing anything and without arming a timeout.
        if (call == null) {
            return;
        }

        Map<String, Object> args = (Map<String, Object>) call.arguments;
        if (args == null) {return;}

        if (args.get("groupId") == null) {
            return;
        }
        if (args.get("frequency") == null) {
            return;
        }
        if (args.get("dutyRatio") == null) {
            return;
        }

        List<List<Integer>> frequency = (List<List<Integer>>) args.get("frequency");
        List<List<Integer>> dutyRatio = (List<List<Integer>>) args.get("dutyRatio");

        if (frequency == null) {
            return;
        }
        if (dutyRatio == null) {
            return;
        }
        if (frequency.size() == 0) {
            return;
        }
        if (frequency.size() > 2) {
            return;
        }
        if (dutyRatio.size() == 0) {
            return;
        }
        if (dutyRatio.size() > 2) {
            return;
        }
        if (frequency.size() != dutyRatio.size()) {
            return;
        }
        // groupId must be positive; values above 255 become groupId % 255 + 3, so 300 becomes 48
        // and 510 becomes 3, and sendGroupPacket keeps only the low byte.
        int groupId = (int) args.get("groupId");
        if (groupId <= 0) {
            return;
        }
        if (groupId > 255) {
            groupId = groupId % 255 + 3;
        }
        // Indexes start at 1 and count every packet: with two pairs the frequencies get 1 and 3,
        // the duty ratios 2 and 4, and the end packet 5.
        int currentIndex = 1;

        for (int i = 0; i < frequency.size(); i++) {
            if (frequency.get(i) == null) {
                return;
            }
            if (dutyRatio.get(i) == null) {
                return;
            }
            // 发送频率
            sendGroupPacket(currentIndex++, groupId, frequency.get(i), false);
            try {
                // Thread.sleep blocks the calling thread for 100 ms after each packet of a pair,
                // spacing the writes.
                Thread.sleep(100); // 发送间隔
                // 发送占空比
                sendGroupPacket(currentIndex++, groupId, dutyRatio.get(i), false);
                Thread.sleep(100); // 发送间隔
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        // 发送结束包
        sendGroupPacket(currentIndex, groupId, null, true);
    }


    /**
     * 设置 - 发送分组分包指令数据
     */
    public void sendGroupPacket(int index, int groupId, List<Integer> dataList, boolean isEnd) {
        // End packets are four bytes 56 04 index groupId; data packets are 20 bytes with values in
        // bytes 4 to 19, so at most 16 values fit. Each value is halved before the byte cast: 200
        // becomes 100 (0x64), 255 becomes 127, and unused slots stay 0.
        byte[] packet;
        if (isEnd) {
            packet = new byte[]{0x56, 0x04, (byte) (index & 0xFF), (byte) (groupId & 0xFF)};
        } else {
            packet = new byte[20];
            packet[0] = 0x56;
            packet[1] = 0x14;
            packet[2] = (byte) (index & 0xFF);
            packet[3] = (byte) (groupId & 0xFF);
            for (int i = 0; i < dataList.size(); i++) {
                packet[i + 4] = (byte) ((dataList.get(i) / 2) & 0xFF);
            }
        }
        writeCommand(packet);
        if (groupHandler == null) {
            groupHandler = new Handler();
        }
        // Every packet reposts groupTimeout, so during a transfer the most recent post sets the
        // deadline.
        groupHandler.postDelayed(groupTimeout, 2000);
    }

    /**
     * 设置 - 取消所有超时检测
     */
    public void cancelTimeouts() {
        // Removes every pending timeout Runnable; ConfigMethodHandler.connectToDevice calls it
        // before connecting, so a timeout left from the previous link does not emit during the new
        // one.
        if (broadcastHandler != null)
            broadcastHandler.removeCallbacks(broadcastTimeout);
        if (handednessHandler != null)
            handednessHandler.removeCallbacks(handednessTimeout);
        if (lightHandler != null)
            lightHandler.removeCallbacks(lightTimeout);
        if (teethTimeHandler != null)
            teethTimeHandler.removeCallbacks(teethTimeTimeout);
        if (groupHandler != null)
            groupHandler.removeCallbacks(groupTimeout);
        if (calibrationHandler != null)
            calibrationHandler.removeCallbacks(calibrationTimeout);
    }

    /**
     * Matches only BluetoothAdapter.ACTION_STATE_CHANGED; BluetoothStateListener registers
     * bluetoothStateReceiver with this filter.
     */
    final IntentFilter createStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    /**
     * 设置 - 探针写入
     */
    private void sendProbeWrite() {
        // Writes a single 0x00 byte to the OTA write characteristic of gattService directly, not
        // through writeCommand, so it arms no timeout and emits no event; both outcomes are only
        // logged.
        byte[] probeData = new byte[]{0x00};
        BleManager.getInstance().write(
                connectedDevice,
                gattService.getUuid().toString(),
                writeCharacteristic.getUuid().toString(),
                probeData,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Log.i("------", "123 write success, current: "
                                + current
                                + " total: "
                                + total
                                + " justWrite: "
                                + ByteFormatUtils.formatHexString(justWrite, true));
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.i("------", " 123 onWriteFailure " + exception.toString());
                    }
                });
    }


    /**
     * 监听 - 获取蓝牙状态
     */
    BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast is handed to PushAutoTrackHelper first, then only ACTION_STATE_CHANGED
            // is handled.
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // STATE_OFF is reported as state 4 and STATE_ON as state 5, the same values
                    // onActivityResult sends for request code 4226; STATE_TURNING_OFF only logs
                    // and other states are ignored.
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (bluetoothState) {
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e("TAG", "STATE_TURNING_OFF");
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            Map<String, Integer> bluetoothStateMap = new HashMap<>();
                            bluetoothStateMap.put("state", 4);
                            bluetoothStateSink.success(bluetoothStateMap);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Map<String, Integer> bluetoothOnStateMap = new HashMap<>();
                            bluetoothOnStateMap.put("state", 5);
                            bluetoothStateSink.success(bluetoothOnStateMap);
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * 获取 - GPS是否已打开
     */
    public boolean isGpsEnabled() {
        // Checks only the GPS provider, so network location being on does not make this true.
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 获取 - 蓝牙是否已打开
     */
    public boolean isBluetoothEnabled() {
        // False both when the device has no Bluetooth adapter and when the adapter is off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }


    /**
     * **************************************** - 以下方法为内部使用 - ******************************************
     */

    /**
     * 设置 - 搜索设备服务和特征
     */
    @SuppressLint("NewApi")
    public void discoverServices(PkBlueDevice candidateDevice, BluetoothGatt gatt) {
        // Called from GattCallbackAdapter.onConnectSuccess after connectedDevice is set. UUIDs are
        // compared as strings, and UUID.toString yields lowercase hex, so the OtaUuids constants
        // must be lowercase to match.
        if (candidateDevice == null) return;
        if (gatt == null) return;

        // This field holds the OTA service and is used only by sendProbeWrite; the loop variable
        // of the same name below shadows it.
        this.gattService = gatt.getService(UUID.fromString(OtaUuids.OTA_SERVICE_UUID));

        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            String serviceUuid = gattService.getUuid().toString();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String characterUuid = gattCharacteristic.getUuid().toString();

                // Matching the config notify characteristic starts the notification chain from
                // inside the loop; the probe step later checks that this loop found both
                // indicateCharacteristic and the OTA writeCharacteristic.
                if (OtaUuids.CONFIG_SERVICE_UUID.equals(serviceUuid)) {
                    this.serviceUuid = gattService.getUuid().toString();
                    Log.i("------", "" + serviceUuid);
                    if (OtaUuids.CONFIG_WRITE_UUID.equals(characterUuid)) {
                        Log.i("------", "" + characterUuid);
                        configWriteCharacteristic = gattCharacteristic;
                        this.writeCharUuid = gattCharacteristic.getUuid().toString();
                        Log.i("------", "   " + gattCharacteristic.getUuid().toString());
                    } else if (OtaUuids.CONFIG_NOTIFY_UUID.equals(characterUuid)) {
                        Log.i("------", "" + characterUuid);
                        indicateCharacteristic = gattCharacteristic;
                        this.notifyCharUuid = gattCharacteristic.getUuid().toString();
                        enableFFF1Notify(candidateDevice, this.serviceUuid,
                                this.notifyCharUuid);
                    }
                }
                if (OtaUuids.OTA_SERVICE_UUID.equals(serviceUuid)){
                    Log.i("------", ""+serviceUuid);
                    if (OtaUuids.OTA_WRITE_UUID.equals(characterUuid)) {
                        Log.i("------", ""+characterUuid);
                        writeCharacteristic = gattCharacteristic;
                    }else if (OtaUuids.OTA_NOTIFY_UUID.equals(characterUuid)){
                        Log.i("------", ""+characterUuid);
                        notifyCharacteristic = gattCharacteristic;
                    }
                }

            }
        }
    }

    /**
     * 设置 - 开启特征值变化的监听
     */
    public void	enableFFC1Notify(PkBlueDevice candidateDevice, String serviceUuid, String characterUuid) {
        // Second step of the notification chain, called by enableFFF1Notify on success with the
        // OTA service and OTA write UUIDs. On success it sends the probe at most once per
        // connection and then the time/info write with handednessMode false; data from this
        // characteristic is parsed as firmware version.
        BleManager.getInstance().enableNotify(
                candidateDevice,
                serviceUuid,
                characterUuid,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i("------", " onNotifySuccessse tCharacteristicNotificationFFC1 ");
                        // Both characteristics must have been found by discoverServices; otherwise
                        // neither the probe nor the time/info write is sent.
                        if (writeCharacteristic != null && indicateCharacteristic != null) {
                            if (!probeSent) {
                                sendProbeWrite();
                                probeSent = true;
                            }
                            writeHandedness(false, 0);
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.i("------", " onNotifyFailure tCharacteristicNotificationFFC1 ");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Log.i("------", " onCharacteristicChanged tCharacteristicNotificationFFC1 ");
                        handleVersionData(data);
                    }
                });
    }


    /**
     * 设置 - 开启特征值变化的监听
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void enableFFF1Notify(PkBlueDevice candidateDevice, String serviceUuid, String characterUuid) {

        // First step of the chain: data from the config notify characteristic goes to
        // handleNotification, and only success here requests the OTA notification through
        // enableFFC1Notify. A failure only logs, so the chain stops there.
        BleManager.getInstance().enableNotify(
                candidateDevice,
                serviceUuid,
                characterUuid,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i("------", " onNotifySuccess setCharacteristicNotificationFFF1 ");
                        enableFFC1Notify(candidateDevice, OtaUuids.OTA_SERVICE_UUID, OtaUuids.OTA_WRITE_UUID);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.i("------", " onNotifyFailure setCharacteristicNotificationFFF1 ");
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        Log.i("------", "   " + ByteFormatUtils.formatHexString(data, true));
                        handleNotification(data);
                    }
                });
    }

    /**
     * 设置 - 获取设备固件版本号
     */
    public void handleVersionData(byte[] value) {
        // Frames shorter than 10 bytes are dropped; the version is the first two bytes
        // little-endian, so 05 01 gives 0x0105 = 261, emitted as readBleVersion with that number
        // as data. The local resultMap shadows the field.
        if (value == null) return;
        if (value.length == 0) return;
        if (value.length < 10) return;

        byte lb = value[0];
        byte hb = value[1];
        int firmwareVersionFromDevice = ((hb & 0xFF) << 8) + (lb & 0xFF);
        Log.i("-----", " 123 value " + ByteFormatUtils.formatHexString(value, true) + "  firmwareVersionFromDevice = " + firmwareVersionFromDevice);

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("state", ConfigState.readBleVersion.ordinal());
        resultMap.put("data", firmwareVersionFromDevice);

        Map<String, Object> map = new HashMap<>();
        map.put("mac", connectedDevice.getMac());
        map.put("RSSI", connectedDevice.getRssi());
        resultMap.put("currentDevice", map);

        if (configSink != null) {
            configSink.success(resultMap);
        }
    }

    /**
     * 设置 - 回调数据处理
     */
    public void handleNotification(byte[] value) {
        // Dispatches on byte 0, the reply opcode, which is the command opcode plus one (0x50 to
        // 0x51, 0x5E to 0x5F, 0x60 to 0x61, 0x56 to 0x57, 0x62 to 0x63). All are below 0x80, so
        // the signed byte equals the case constant. Unknown opcodes are ignored, and no case
        // clears a timeout; writeCommand's callbacks do that.
        if (value == null || value.length == 0) return;
        byte command = value[0];
        Log.i("------", "caseData  " + command);

        // Locals shadow the resultMap and deviceInfoMap fields.
        Map<String, Object> resultMap;
        Map<String, Object> deviceInfoMap;
        switch (command) {
            case 0x51: // 设置 惯用手（单向数据返回）
                Log.i("------", "");
                // The info path reads up to byte 19, so it needs at least 20 bytes; in handedness
                // mode a reply of any length counts as success.
                if (!handednessMode && value.length < 20) {
                    break;
                }
                resultMap = new HashMap<>();
                if (!handednessMode) {
                    resultMap.put("state", ConfigState.readUTCInfo.ordinal());

                    Map<String, Object> utcInfoMap = new HashMap<>();

                    Map<String, Object> productInfoMap = new HashMap<>();

                    // The high nibble of byte 12 selects the info layout; product fields are
                    // filled only for layout 1, otherwise the product map stays empty.
                    int version = (value[12] & 0xf0) >> 4;

                    if (version == 1) {
                        productInfoMap.put("version", version);                                 // 版本号
                        productInfoMap.put("bomVersion", value[12] & 0xf);                      // 软硬件大版本号
                        productInfoMap.put("year", (value[13] & 0xf0) >> 4);                    // 出厂年份
                        productInfoMap.put("month", value[13] & 0xf);                           // 出厂月份
                        // deviceId is 12 bits: byte 14 then the high nibble of byte 15. shortBom
                        // is 14 bits: low nibble of byte 15, byte 16, top two bits of byte 17.
                        // shortFactoryId is the low 6 bits of byte 17. With bytes 14 to 17 = 12 3A
                        // 01 C5: deviceId = 0x120 + 3 = 291, shortBom = 10240 + 4 + 3 = 10247,
                        // shortFactoryId = 5.
                        productInfoMap.put("deviceId", ((value[14] & 0xff) << 4) + ((value[15] & 0xf0) >> 4));          // 设备号
                        productInfoMap.put("shortBom", ((value[15] & 0xf) << 10) + ((value[16] & 0xff) << 2) + ((value[17] & 0xff) >> 6)); // 小版本号
                        productInfoMap.put("shortFactoryId", value[17] & 0x3f);                 // 厂商号
                    }

                    Log.i("------", "version  " + version);

                    String mac = ByteFormatUtils.parseMac(value);
                    // Byte 18 is the voltage in hundredths of a volt above 2 V, so 0x78 = 120
                    // gives about 3.2; byte 19 is passed on unchanged as startState.
                    double voltage = (value[18] & 0xff) * 0.01 + 2;
                    int action = value[19] & 0xff;

                    utcInfoMap.put("", productInfoMap);
                    utcInfoMap.put("mac", mac);
                    utcInfoMap.put("electricity", voltage); // 电池电压
                    utcInfoMap.put("startState", action);

                    resultMap.put("data", utcInfoMap);
                } else {
                    resultMap.put("state", ConfigState.writeHandednessSuccess.ordinal());

                    resultMap.put("data", new ArrayList<>());
                }

                deviceInfoMap = new HashMap<>();
                deviceInfoMap.put("mac", connectedDevice.getMac());
                deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                resultMap.put("currentDevice", deviceInfoMap);

                if (configSink != null) {
                    configSink.success(resultMap);
                }
                break;
            // Any 0x5F reply counts as success; no payload is read.
            case 0x5f: // 长按广播（单向数据返回）
                Log.i("------", "");
                resultMap = new HashMap<>();
                resultMap.put("state", ConfigState.openLongBroadcastSuccess.ordinal());
                resultMap.put("data", new ArrayList<>());

                deviceInfoMap = new HashMap<>();
                deviceInfoMap.put("mac", connectedDevice.getMac());
                deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                resultMap.put("currentDevice", deviceInfoMap);

                if (configSink != null) {
                    configSink.success(resultMap);
                }
                break;
            // Needs at least 3 bytes; a result byte 2 equal to 1 is success and any other value is
            // failure.
            case 0x61:   // 校准（单向数据返回）  1成功 0失败
                if (value.length < 3) {
                    break;
                }
                resultMap = new HashMap<>();

                if ((value[2] & 0xff) == 1) {
                    BleLog.log("六轴校准成功 state ： %zd" + (value[2] & 0xff));
                    resultMap.put("state", ConfigState.sixAxisCalibrationSuccess.ordinal());
                } else {
                    BleLog.log((value[2] & 0xff) + "");
                    resultMap.put("state", ConfigState.sixAxisCalibrationFail.ordinal());
                }

                resultMap.put("data", new ArrayList<>());

                deviceInfoMap = new HashMap<>();
                deviceInfoMap.put("mac", connectedDevice.getMac());
                deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                resultMap.put("currentDevice", deviceInfoMap);
                if (configSink != null) {
                    configSink.success(resultMap);
                }
                break;
            // Needs at least 4 bytes; byte 3 equal to 1 is success, and byte 2, the packet index,
            // is only logged. One event is emitted per reply, so a multi-packet transfer can
            // produce several events.
            case 0x57:   //分组 （多包反回）
                if (value.length < 4) {
                    break;
                }
                resultMap = new HashMap<>();

                if ((value[3] & 0xff) == 1) {
                    int packetIndex = value[2] & 0xff;
                    BleLog.log(packetIndex + "");
                    resultMap.put("state", ConfigState.writeGroupSuccess.ordinal());
                } else {
                    int packetIndex = value[2] & 0xff;
                    BleLog.log(packetIndex + "");
                    resultMap.put("state", ConfigState.writeGroupFail.ordinal());
                }
                resultMap.put("data", new ArrayList<>());

                deviceInfoMap = new HashMap<>();
                deviceInfoMap.put("mac", connectedDevice.getMac());
                deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                resultMap.put("currentDevice", deviceInfoMap);

                if (configSink != null) {
                    configSink.success(resultMap);
                }
                break;
            // Any 0x63 reply counts as success; no payload is read.
            case 0x63:   //刷牙时间 （单向数据返回）
                Log.i("------", "");
                resultMap = new HashMap<>();
                resultMap.put("state", ConfigState.writeTimeSuccess.ordinal());
                resultMap.put("data", new ArrayList<>());

                deviceInfoMap = new HashMap<>();
                deviceInfoMap.put("mac", connectedDevice.getMac());
                deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                resultMap.put("currentDevice", deviceInfoMap);

                if (configSink != null) {
                    configSink.success(resultMap);
                }
                break;
        }
    }

    /**
     * Single path for config commands: it returns without writing when the packet is empty, no
     * device is connected, or discoverServices has not yet matched the config service and write
     * characteristic. Callers arm their timeout after this call either way.
     */
    public void writeCommand(byte[] submit) {
        if (submit == null || submit.length <= 0) {
            return;
        }
        if (connectedDevice == null) {
            return;
        }
        if (TextUtils.isEmpty(this.serviceUuid)) {
            return;
        }
        if (TextUtils.isEmpty(this.writeCharUuid)) {
            return;
        }
        BleManager.getInstance().write(connectedDevice, this.serviceUuid, this.writeCharUuid, submit, new BleWriteCallback() {
            @Override
            public void onWriteFailure(BleException exception) {
                Map<String, Object> resultMap;
                Map<String, Object> deviceInfoMap;
                // Failure handling is keyed on the opcode in byte 0: the matching timeout is
                // removed so it cannot emit a second failure, then a failure event is sent.
                // Handedness failures are reported only in handedness mode, and light failures
                // send no event.
                switch (submit[0]) {
                    case 0x50: // 设置 惯用手（单向数据返回）
                        if (handednessHandler != null) {
                            handednessHandler.removeCallbacks(handednessTimeout);
                        }
                        if (handednessMode) {
                            resultMap = new HashMap<>();
                            resultMap.put("state", ConfigState.writeHandednessFail.ordinal());
                            resultMap.put("data", new ArrayList<>());

                            deviceInfoMap = new HashMap<>();
                            deviceInfoMap.put("mac", connectedDevice.getMac());
                            deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                            resultMap.put("currentDevice", deviceInfoMap);

                            if (configSink != null) {
                                configSink.success(resultMap);
                            }
                            Log.i("------", "writeHandedness  onWriteFailure  " + exception.toString());
                        }
                        break;
                    case 0x5e: // 长按广播（单向数据返回）
                        if (broadcastHandler != null) {
                            broadcastHandler.removeCallbacks(broadcastTimeout);
                        }
                        resultMap = new HashMap<>();
                        resultMap.put("state", ConfigState.openLongBroadcastFail.ordinal());
                        resultMap.put("data", new ArrayList<>());

                        deviceInfoMap = new HashMap<>();
                        deviceInfoMap.put("mac", connectedDevice.getMac());
                        deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                        resultMap.put("currentDevice", deviceInfoMap);

                        if (configSink != null) {
                            configSink.success(resultMap);
                        }
                        Log.i("------", "openLongBroadcast  onWriteFailure  " + exception.toString());
                        break;
                    case 0x60:   // 校准（单向数据返回）  1成功 0失败
                        if (calibrationHandler != null){
                            calibrationHandler.removeCallbacks(calibrationTimeout);
                        }
                        resultMap = new HashMap<>();
                        resultMap.put("state", ConfigState.sixAxisCalibrationFail.ordinal());
                        resultMap.put("data", new ArrayList<>());

                        deviceInfoMap = new HashMap<>();
                        deviceInfoMap.put("mac", connectedDevice.getMac());
                        deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                        resultMap.put("currentDevice", deviceInfoMap);
                        if (configSink != null) {
                            configSink.success(resultMap);
                        }
                        Log.i("------", "sixAxis onWriteFailure  等待超时");

                        break;
                    case 0x56: //分组 （多包反回）
                        if (groupHandler != null) {
                            groupHandler.removeCallbacks(groupTimeout);
                        }
                        resultMap = new HashMap<>();
                        resultMap.put("state", ConfigState.writeGroupFail.ordinal());
                        resultMap.put("data", new ArrayList<>());

                        deviceInfoMap = new HashMap<>();
                        deviceInfoMap.put("mac", connectedDevice.getMac());
                        deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                        resultMap.put("currentDevice", deviceInfoMap);

                        if (configSink != null) {
                            configSink.success(resultMap);
                        }
                        Log.i("------", "changeModeGroup  onWriteFailure  " + exception.toString());
                        break;
                    case 0x52: // 设置 灯光
                        if (lightHandler != null) {
                            lightHandler.removeCallbacks(lightTimeout);
                        }
                        break;
                    case 0x62: //刷牙时间 （单向数据返回）
                        if (teethTimeHandler != null) {
                            teethTimeHandler.removeCallbacks(teethTimeTimeout);
                        }
                        resultMap = new HashMap<>();
                        resultMap.put("state", ConfigState.writeTimeFail.ordinal());
                        resultMap.put("data", new ArrayList<>());

                        deviceInfoMap = new HashMap<>();
                        deviceInfoMap.put("mac", connectedDevice.getMac());
                        deviceInfoMap.put("RSSI", connectedDevice.getRssi());
                        resultMap.put("currentDevice", deviceInfoMap);

                        if (configSink != null) {
                            configSink.success(resultMap);
                        }
                        Log.i("------", "sendTeethTime  onWriteFailure  " + exception.toString());
                        break;
                }
            }

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Log.i("", "writeHandedness  onWriteSuccess  write success, current: "
                        + current
                        + " total: "
                        + total
                        + " justWrite: "
                        + ByteFormatUtils.formatHexString(justWrite, true));
                // A successful write only clears the timeout; the success event waits for the
                // device's reply opcode in handleNotification.
                switch (submit[0]) {
                    case 0x50: // 设置 惯用手
                        if (handednessHandler != null) {
                            handednessHandler.removeCallbacks(handednessTimeout);
                        }
                        break;
                    case 0x5e: // 长按广播
                        if (broadcastHandler != null) {
                            broadcastHandler.removeCallbacks(broadcastTimeout);
                        }
                        break;
                    case 0x60: // 进行六轴校准
                        if (calibrationHandler != null) {
                            calibrationHandler.removeCallbacks(calibrationTimeout);
                        }
                        break;
                    case 0x56: // 分组
                        if (groupHandler != null) {
                            groupHandler.removeCallbacks(groupTimeout);
                        }
                        break;
                    case 0x52: // 设置 灯光
                        if (lightHandler != null) {
                            lightHandler.removeCallbacks(lightTimeout);
                        }
                        break;
                    case 0x62: //刷牙时间
                        if (teethTimeHandler != null) {
                            teethTimeHandler.removeCallbacks(teethTimeTimeout);
                        }
                        break;
                }
            }
        });
    }

    /**
     * **************************************** - 定位和蓝牙权限处理的方法 - ***********************************************
     */

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 4224 it re-reads GPS and sends 2 when on or 1 when off to locationSink;
        // for 4226 it re-reads the adapter and sends state 5 or 4 to bluetoothStateSink. Each
        // value is posted with an 80 ms delay, and other codes are ignored.
        if (activity == null) {
            return;
        }
        if (requestCode == 4224) {
            if (isGpsEnabled()) {
                LoganLogger.d("brightco toothbrush onActivityResult GPS打开\r\n");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (locationSink != null) {
                            locationSink.success(2);
                        }
                    }
                }, 80);
            } else {
                LoganLogger.d("brightco toothbrush onActivityResult GPS未打开\r\n");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (locationSink != null) {
                            locationSink.success(1);
                        }
                    }
                }, 80);
            }
        }
        if (requestCode == 4226) {
            if (isBluetoothEnabled()) {
                LoganLogger.d("brightco toothbrush onActivityResult 蓝牙可用\r\n");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothStateSink != null) {
                            Map<String, Integer> bluetoothStateMap = new HashMap<>();
                            bluetoothStateMap.put("state", 5);
                            bluetoothStateSink.success(bluetoothStateMap);
                        }
                    }
                }, 80);

            } else {
                LoganLogger.d("brightco toothbrush onActivityResult 蓝牙不可用\r\n");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bluetoothStateSink != null) {
                            Map<String, Integer> bluetoothStateMap = new HashMap<>();
                            bluetoothStateMap.put("state", 4);
                            bluetoothStateSink.success(bluetoothStateMap);
                        }
                    }
                }, 80);
            }
        }
    }
}
