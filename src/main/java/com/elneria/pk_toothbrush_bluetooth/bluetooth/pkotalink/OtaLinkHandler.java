/*
 * Runs a firmware update of a Bluetooth LE device on behalf of Flutter: method calls load the
 * image file, scan, connect and start, and every result goes back as a map or integer on event
 * channels. Once connected, notifications are enabled on three characteristics in a chain, and a
 * one-byte start command is written; the device's version notification is then compared with the
 * version in the image header. The transfer writes the 16-byte header, waits for a response with
 * index 0, then writes numbered 18-byte packets one after another, each from the previous write's
 * success callback, and resumes at any index the device reports. After the last block the start
 * command goes out again, and the next version notification decides success or failure. Phase
 * flags, the block index and the cached characteristics live in shared fields that every callback
 * reads and resetOta partly rearms.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkotalink;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.ByteFormatUtils;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.PermissionCallback;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.PermissionUtils;
import com.elneria.pk_toothbrush_bluetooth.logan.LoganUtils;

import callback.BleNotifyCallback;
import callback.BleWriteCallback;
import connect.BleConnectCallback;
import exception.BleException;
import scan.BleScanCallback;
import byteutil.ByteUtils;
import connecterror.ConnectFailReason;
import connecterror.ConnectTimeoutReason;
import otastate.OtaState;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one update at a time: currentDevice and the phase fields below are shared by every Flutter
 * call and BLE callback, so their values at any moment show which step of the update is running.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class OtaLinkHandler {
    private Activity activity;
    private FlutterPlugin.FlutterPluginBinding pluginBinding;
    /**
     * Filled when Flutter listens on the location channel and nulled on cancel, so every send
     * checks it first; it is package-private and LocationPermissionRunnable reaches it through its
     * owner field.
     */
    EventChannel.EventSink locationStateSink;
    /**
     * Receives every map built by sendEvent; while it is null, events are only logged.
     */
    private EventChannel.EventSink otaStateSink;
    private EventChannel.EventSink bluetoothStateSink;
    /**
     * This one size sets the header length, each packet's payload, the block count and the
     * four-byte window in isAckFrame (16 / 4), so changing it changes the wire format everywhere.
     */
    static final int BLOCK_SIZE = 16; // 每个数据块的大小为16个字节
    /**
     * Whole image loaded by init, or null after a failed load; sendHeader and sendNextBlock read
     * it directly, so init has to succeed before an update starts.
     */
    private byte[] firmwareBytes;
    /**
     * Block count rounded up, used only as the progress denominator.
     */
    private int blockCount;
    /**
     * Set once progress reaches 100; cleared by a new scan, a connection failure or timeout, a
     * progress value below 100, and header acceptance. While true, the next version notification
     * is treated as the final result and connection events are reported differently.
     */
    private boolean dataSent = false;
    /**
     * Next block to write; each successful write advances it and a device response can overwrite
     * it.
     */
    private int blockIndex = 0; // 当前数据块的索引
    /**
     * Last percentage sent; starting at -1 makes the first computed value, even 0, count as a
     * change. resetOta does not touch it.
     */
    private int progressPercent = -1; // 当前进度百分比
    /**
     * Bound to the main looper, so the delayed start command after the last block runs on the main
     * thread; handleMessage adds nothing to the default.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
        }
    };
    private List<PkBlueDevice> devices;
    /**
     * Devices found in the current scan, keyed by MAC; connectDevice only connects to a MAC
     * present here, and the map is emptied when the scan stops and on every connection outcome.
     */
    private Map<String, PkBlueDevice> devicesByMac;
    /**
     * Found by a direct UUID lookup in discoverServices; its UUID string is the service argument
     * of every write.
     */
    private BluetoothGattService otaService;
    /**
     * Characteristic with the OTA write UUID: it receives the 16-byte header and the one-byte
     * start command, and its notifications carry the device's firmware version.
     */
    private BluetoothGattCharacteristic headerCharacteristic;
    /**
     * Characteristic with the OTA notify UUID: every firmware packet is written to it, and its
     * notifications carry the device's block responses.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * This field and the next come from the config service; they are only tested for null before
     * the start command is sent.
     */
    private BluetoothGattCharacteristic otaNotifyCharacteristic;
    private BluetoothGattCharacteristic otaWriteCharacteristic;

    private PkBlueDevice currentDevice;

    /**
     * Decoded little-endian from bytes 0 and 1 of the last version notification that had at least
     * 10 bytes.
     */
    private int firmwareVersionFromDevice;
    /**
     * Decoded from bytes 4 and 5 of the image header; kept unchanged if the file is 16 bytes or
     * shorter.
     */
    private int binInfoFirmwareVersion;
    /**
     * Set by sendHeader and resetOta until the device answers with index 0; it starts false, so a
     * response arriving before either call is handled as a resume request.
     */
    private boolean headerPending;
    /**
     * Header resends since the last resetOta; resending stops when it reaches 3.
     */
    private int headerRetryCount;
    private String binPath;
    /**
     * When true, an image older than the device firmware is still sent; set by init.
     */
    private boolean force;


    public OtaLinkHandler(Activity activity, FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.activity = activity;
        this.pluginBinding = pluginBinding;
    }

    /**
     * Dispatches Flutter calls by name and answers each through result; the event-channel cases
     * reply only when pluginBinding is set. startCoreOTA sends the header, while the native side
     * itself emits canStartOTA for a newer image and sends the header on its own only in the
     * forced case.
     */
    public MethodChannel.MethodCallHandler methodCallHandler = new MethodChannel.MethodCallHandler() {

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

            switch (call.method) {

                case "connectDevice":
                    // The argument is the bare MAC string; an empty or null value skips the
                    // connection but still replies success.
                    String mac =  (String)call.arguments;
                    if (!TextUtils.isEmpty(mac)){
                        connectDevice(mac);
                    }
                    result.success(null);
                    break;
                case "listenBluetoothState":
                    // Each call creates a new EventChannel on the same name and sets its handler;
                    // bluetoothStateSink is filled only when Flutter starts listening.
                    if (pluginBinding != null) {
                        EventChannel bluetoothEvent =
                                new EventChannel(pluginBinding.getBinaryMessenger(), "com.elneria.bluetooth/toothbrush_coreOTALink_event/bluetoothState_listen");
                        //注册一个监听用于API提交数据
                        bluetoothEvent.setStreamHandler(new EventChannel.StreamHandler() {
                            @Override
                            public void onListen(Object arguments, EventChannel.EventSink events) {
                                bluetoothStateSink = events;
                            }

                            @Override
                            public void onCancel(Object arguments) {
                                bluetoothStateSink = null;
                            }
                        });
                        result.success(true);
                    }
                    break;
                case "observerLocationState":
                    if (pluginBinding != null) {
                        // 监听原生请求定位问题
                        EventChannel locationEvent;
                        // The channel is registered before the permission flow runs, so the
                        // reports posted 80 ms later can reach locationStateSink if Flutter is
                        // already listening.
                        locationEvent = new EventChannel(pluginBinding.getBinaryMessenger(), "com.elneria.bluetooth/toothbrush_config_event/locationState_listen");
                        locationEvent.setStreamHandler(new EventChannel.StreamHandler() {

                            @Override
                            public void onListen(Object arguments, EventChannel.EventSink events) {
                                locationStateSink = events;
                            }

                            @Override
                            public void onCancel(Object arguments) {
                                locationStateSink = null;
                            }
                        });
                        result.success(true);
                        // The permission outcome arrives on the location channel as 3, 4 or 5, not
                        // in this call's reply.
                        requestLocationPermission();
                    }
                    break;
                case "startCoreOTA":
                    // Writes the header at once; this needs an image from init and a connected
                    // device whose services were discovered.
                    sendHeader();
                    result.success(null);
                    break;
                case "startScan":
                    // A new scan begins a new update, so a transfer finished earlier no longer
                    // changes how connection and version events are handled.
                    dataSent = false;
                    if (pluginBinding != null) {
                        EventChannel otaEvent;
                        otaEvent = new EventChannel(pluginBinding.getBinaryMessenger(), "com.elneria.bluetooth/toothbrush_coreOTALink_event/otaState_listen");
                        otaEvent.setStreamHandler(new EventChannel.StreamHandler() {

                            @Override
                            public void onListen(Object arguments, EventChannel.EventSink events) {
                                otaStateSink = events;
                            }

                            @Override
                            public void onCancel(Object arguments) {
                                otaStateSink = null;
                            }
                        });
                        result.success(true);
                        startScan();
                    }
                    break;
                case "init":
                    // Expects a map with binPath and force; force is unboxed into a boolean, so it
                    // must be present.
                    Map arg = (Map) call.arguments;
                    binPath = (String) arg.get("binPath");
                    force = (Boolean) arg.get("force");
                    // With an empty path nothing is loaded, and the reply depends on whether an
                    // earlier init left firmwareBytes set.
                    if (!TextUtils.isEmpty(binPath)) {
                        LoganUtils.write("OTA init binPath = " + binPath + " force = " + force + "\r\n");
                        loadBinFile(binPath);
                    } else {
                        LoganUtils.write("OTA init binPath = null\r\n");
                    }
                    // loadBinFile sets firmwareBytes to null on an IOException, which becomes an
                    // error reply here.
                    if (firmwareBytes == null) {
                        result.error("init", "firmware file not read: " + binPath, null);
                    } else {
                        result.success(null);
                    }
                    break;
                case "stop":
                    if (BleManager.getInstance() != null){
                        // Disconnects every link first; resetOta then rearms the header handshake
                        // and block index.
                        BleManager.getInstance().disconnectAll();
                    }
                    resetOta();
                    result.success(null);
                    break;
                default:
                    result.notImplemented();


            }
        }

    };

    /**
     * Runs for a version notification while no transfer has completed. Equal versions, and an
     * older image without force, end with a checkFailure event carrying the reason text and the
     * device version, followed by resetOta. A forced older image sends the header at once, and a
     * newer image only emits canStartOTA and waits for startCoreOTA.
     */
    private void compareFirmwareVersion() {
        Log.i("------", " binInfoFirmwareVersion = " + binInfoFirmwareVersion +" firmwareVersionFromDevice = " + firmwareVersionFromDevice);
        if (binInfoFirmwareVersion == firmwareVersionFromDevice) {
            // 文件和硬件的固件版本一致，无需 OTA
            Log.i("------","文件和硬件的固件版本一致，无需 OTA");
            LoganUtils.write("OTA 文件和硬件的固件版本一致，无需 OTA  \r\n");
            // checkFailure takes two strings: sendEvent stores the first as failureType and the
            // second as firmwareVersion.
            sendEvent(OtaState.checkFailure,currentDevice,"文件和硬件的固件版本一致，无需 OTA","" + firmwareVersionFromDevice);
            resetOta();
        } else if (binInfoFirmwareVersion < firmwareVersionFromDevice) {
            // 文件小于硬件的固件版本，仅在强制时 OTA
            if (force) {
                LoganUtils.write("OTA 文件小于硬件的固件版本，强制 OTA  \r\n");
                Log.i("------","文件小于硬件的固件版本，强制 OTA");
                sendHeader();
            } else {

                LoganUtils.write("OTA 文件小于硬件的固件版本，禁止 OTA  \r\n");
                Log.i("------","文件小于硬件的固件版本，禁止 OTA");
                sendEvent(OtaState.checkFailure,currentDevice,"文件小于硬件的固件版本，禁止 OTA","" + firmwareVersionFromDevice);
                resetOta();
            }
        } else {
            LoganUtils.write("OTA 文件大于硬件的固件版本，开始 OTA  \r\n");
            Log.i("------","文件大于硬件的固件版本，开始 OTA");
            // 文件大于硬件的固件版本，开始 OTA
            if (!dataSent){
                // Without a current device nothing is sent and the flow waits.
                if (currentDevice != null){
                    sendEvent(OtaState.canStartOTA, currentDevice);
                }
            }
        }
    }

    // 处理 OTA 结果
    private void handleOtaResult() {
        // Runs for the version notification that follows the post-transfer start command; the
        // update counts as successful only if the device now reports exactly the image's version,
        // and resetOta runs either way.
        if (binInfoFirmwareVersion == firmwareVersionFromDevice) {
            Log.i("------"," OTA 成功");
            LoganUtils.write("OTA 成功  \r\n");
            sendEvent(OtaState.success, currentDevice);
        } else {
            Log.i("------"," OTA 失败");
            LoganUtils.write("OTA 失败  \r\n");
            sendEvent(OtaState.fail,currentDevice);
        }
        resetOta();
    }


    // 读取 bin 文件的头部信息
    private void readBinHeader(String binPath) {
        // Reads the first 16 bytes from the file a second time, independently of firmwareBytes.
        byte[] binHeader = new byte[BLOCK_SIZE];
        try {
            File otaBinFile = new File(binPath);
            InputStream inputStream = new FileInputStream(otaBinFile);
            // A file of 16 bytes or less parses no header, so binInfoFirmwareVersion keeps its
            // previous value, 0 if never set.
            if (inputStream.available() <= BLOCK_SIZE) {
                inputStream.close();
                return;
            }
            inputStream.read(binHeader, 0, BLOCK_SIZE);
            inputStream.close();
            // 从 binHeader 中提取 binInfoFirmwareVersion
            binInfoFirmwareVersion = ((binHeader[5] & 0xFF) << 8) + (binHeader[4] & 0xFF);
            LoganUtils.write("OTA  读取bin 文件信息 binInfoFirmwareVersion =  " + binInfoFirmwareVersion + "\r\n");
        } catch (IOException e) {

        }
    }


    /**
     * Sends state 5 on the Bluetooth channel; with no listener attached, nothing is sent or
     * logged.
     */
    private void onBluetoothOpened() {
        if (bluetoothStateSink != null) {
            LoganUtils.write("OTA onActivityResult 蓝牙 正常打开 \r\n");
            Map map = new HashMap();
            map.put("state", 5);
            bluetoothStateSink.success(map);
        }

    }

    /**
     * Same as onBluetoothOpened, but with state 4.
     */
    private void onBluetoothClosed() {
        if (bluetoothStateSink != null) {
            LoganUtils.write("OTA onActivityResult 蓝牙 关闭状态 \r\n");
            Map map = new HashMap();
            map.put("state", 4);
            bluetoothStateSink.success(map);
        }
    }

    /**
     * Connects only to a MAC found in the current scan; any other MAC does nothing and emits no
     * event. Unless a transfer just finished, BleManager is released first. Each outcome callback
     * stops scanning, stores the device in currentDevice and empties the scan map, so a later
     * connection needs a new scan.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void connectDevice(String mac){
        if (devicesByMac != null && devicesByMac.containsKey(mac)){
            PkBlueDevice target = devicesByMac.get(mac);
            if (!dataSent){
                BleManager.getInstance().release();
            }
            BleManager.getInstance().connect(target, new BleConnectCallback() {

                @Override
                public void onConnectFail(PkBlueDevice bleDevice, ConnectFailReason exception) {
                    currentDevice = bleDevice;
                    clearScanResults();
                    // A failed connection clears dataSent, so a later version notification goes to
                    // compareFirmwareVersion again.
                    dataSent = false;
                    Log.i("------", "   onConnectFail");
                    if (devicesByMac != null) {
                        devicesByMac.clear();
                    }
                    sendEvent(OtaState.connectFail,bleDevice);
                    LoganUtils.write("OTA 连接设备失败  bleDevice = " + bleDevice.toString() + "\n"
                            + " exception " + exception.toString() + "\r\n");
                }

                @Override
                public void onConnectSuccess(PkBlueDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
                    currentDevice = bleDevice;
                    clearScanResults();
                    // After a completed transfer the reconnect is not reported to Flutter, but
                    // services are still rediscovered, so the notification chain and the start
                    // command run again.
                    if (!dataSent){
                        LoganUtils.write("OTA 连接设备成功 bleDevice = " + bleDevice.toString() + "\r\n");
                        sendEvent(OtaState.connectSuccess, bleDevice);
                    }else{
                        LoganUtils.write("OTA 发送数据完成 连接设备成功 bleDevice = " + bleDevice.toString() + "\r\n");
                    }
                    // discoverServices caches the characteristics and starts the notification
                    // chain that ends in the first start command.
                    discoverServices(bleDevice, bluetoothGatt);
                }

                @Override
                public void onConnectTimeOut(boolean isTimeout, ConnectTimeoutReason exception) {
                    // The timeout callback supplies no device, so the one looked up by MAC is
                    // reported.
                    currentDevice = target;
                    clearScanResults();
                    dataSent = false;
                    if (devicesByMac != null) {
                        devicesByMac.clear();
                    }
                    sendEvent(OtaState.connectTimeout, target);
                    LoganUtils.write("OTA 设备连接超时 exception = " + exception.toString() + "\r\n");
                }

                @Override
                public void onDisConnected(boolean isManual, PkBlueDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
                    currentDevice = bleDevice;
                    clearScanResults();
                    if (devicesByMac != null) {
                        devicesByMac.clear();
                    }
                    // Manual disconnects are always reported; other disconnects are reported only
                    // before the transfer completes, and then every link is closed.
                    if (isManual){
                        sendEvent(OtaState.manualDisconnect,bleDevice);
                    }else {
                        if (!dataSent){
                            sendEvent(OtaState.autoDisconnect,bleDevice);
                        }
                        if (BleManager.getInstance() != null) {
                            BleManager.getInstance().disconnectAll();
                        }
                    }
                    LoganUtils.write("OTA 设备断开  bleDevice = " + bleDevice.toString() + "\r\n");
                }

                @Override
                public void onStartConnect() {
                    LoganUtils.write("OTA 开始连接设备  \r\n");
                }
            });
        }
    }

    private void startScan() {
        // Replaced on every scan, so devices from an earlier scan are forgotten.
        devicesByMac = new HashMap<>();
        BleManager.getInstance().startScan(true, new BleScanCallback() {


            @Override
            public void onLeScan(PkBlueDevice bleDevice) {
                super.onLeScan(bleDevice);
                // Repeated advertisements from one MAC produce a single discoverDevice event per
                // scan.
                if (devicesByMac != null && !devicesByMac.containsKey(bleDevice.getMac())){
                    devicesByMac.put(bleDevice.getMac(), bleDevice);
                    LoganUtils.write("OTA 扫描设备 发现设备 bleDevice = " + bleDevice.toString() + "\r\n");
                    sendEvent(OtaState.discoverDevice,bleDevice);
                }
            }

            @Override
            public void onScanStop() {
                // Stopping the scan drops the found devices as well, leaving connectDevice nothing
                // to match.
                if (devicesByMac != null) {
                    devicesByMac.clear();
                }
                LoganUtils.write("OTA 停止扫描设备  \r\n");
            }

            @Override
            public void onScanStarted(boolean isScanning) {

            }


            @Override
            public void onScanning(PkBlueDevice bleDevice) {

            }
        });
    }

    // 加载 bin 文件
    private void loadBinFile(String binPath) {
        // On success firmwareBytes holds the whole file and blockCount is its length divided by 16
        // and rounded up; an IOException, including a missing file, leaves firmwareBytes null.
        try {
            File otaBinFile = new File(binPath);
            InputStream inputStream = new FileInputStream(otaBinFile);
            firmwareBytes = readAllBytes(inputStream);
            inputStream.close();
            int count = firmwareBytes.length / BLOCK_SIZE;
            // Rounds up: 1000 bytes give count 62 with remainder 8, so 63 blocks, while 992 bytes
            // give exactly 62.
            blockCount = (firmwareBytes.length % BLOCK_SIZE == 0) ? count : count + 1;
            Log.i("------", "count =  " + count + "   mBlockCount = " + blockCount);
            LoganUtils.write("OTA  读取bin 文件信息 count =  " + count + "   mBlockCount = " + blockCount + "\r\n");
            // The header version comes from a separate read of the same file.
            readBinHeader(binPath);
        } catch (IOException e) {
            firmwareBytes = null;
        }


    }

    /**
     * Writes block blockIndex as an 18-byte packet: the 16-bit index in the first two bytes, then
     * up to 16 image bytes. Each successful write advances the index and calls this method again,
     * so the image streams as a chain of writes. The chain ends when no bytes remain, when a write
     * fails, or when currentDevice is null.
     */
    private void sendNextBlock() {
        byte[] packet = new byte[BLOCK_SIZE + 2]; // 包含索引的数据包

        // For 1000 bytes at blockIndex 62, 1000 - 992 = 8 bytes remain; at blockIndex 63 the
        // result is -8 and sending stops.
        int bytesRemaining = firmwareBytes.length - (blockIndex * BLOCK_SIZE);
        if (bytesRemaining <= 0) {
            // 已发送完所有数据块
            return;
        }
        // A short last block copies only blockSize bytes; the rest of the 18-byte packet stays
        // zero because the array is freshly allocated.
        int blockSize = Math.min(bytesRemaining, BLOCK_SIZE);
        if (blockSize > 0) { // 当字节数为 0 时，不需要发送数据
            // The index is cast to short, so only its low 16 bits go out, low byte first, the same
            // order onBlockResponse reads back.
            packet[0] = ByteUtils.lowByte((short) blockIndex);
            packet[1] = ByteUtils.highByte((short) blockIndex);
            System.arraycopy(firmwareBytes, blockIndex * BLOCK_SIZE, packet, 2, blockSize);
            // 发送数据到FFC2
            if (currentDevice == null){
                return;
            }
            // Packets go to notifyCharacteristic in the OTA service, the same characteristic whose
            // notifications carry the device's responses.
            if (!TextUtils.isEmpty(otaService.getUuid().toString()) && !TextUtils.isEmpty(notifyCharacteristic.getUuid().toString())){
                BleManager.getInstance().write(
                        currentDevice,
                        otaService.getUuid().toString(),
                        notifyCharacteristic.getUuid().toString(),
                        packet,
                        new BleWriteCallback() {


                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                Log.i("------", "数据写入 = " + blockIndex + "  " + ByteUtils.toHex(packet));
                                LoganUtils.write("OTA   数据写入 = " + blockIndex + "  " + ByteUtils.toHex(packet) +  "\r\n");
                                blockIndex++;
                                if (blockCount != 0) {
                                    // Integer percentage: with 63 blocks, 100 / 63 = 1 after the
                                    // first block and 100 after the last. Only a changed value is
                                    // reported, as the string of progressPercent * 0.01.
                                    int progress = blockIndex * 100 / blockCount;
                                    if (progress != progressPercent) {
                                        progressPercent = progress;
                                        if (progress >= 100) {
                                            progressPercent = 100;
                                            // dataSent guards the 100% event, so that event and
                                            // the delayed start command happen once, until a lower
                                            // percentage clears the flag again.
                                            if (!dataSent) {
                                                sendEvent(OtaState.progress, currentDevice, progressPercent * 0.01 + "");
                                                dataSent = true;
                                                LoganUtils.write("OTA   数据写入 progress = " + progressPercent * 0.01 + "\r\n");
                                                LoganUtils.write("OTA   数据写入 完成 progress = " + progressPercent * 0.01 + "\r\n");
                                                // After one second the start command is written
                                                // again; because dataSent is now true, the version
                                                // notification that follows goes to handleOtaResult.
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // 读取设备版本，由 handleOtaResult 比对后回传成功或失败
                                                        Log.i("------"," OTA 数据写入完成，读取版本");
                                                        LoganUtils.write("OTA 数据写入完成，读取版本  \r\n");
                                                        sendStartCommand();
                                                    }
                                                }, 1000);
                                            }
                                        } else {
                                            // Any percentage below 100 clears dataSent, so a
                                            // resume that moves the index backwards returns the
                                            // handler to the sending phase.
                                            dataSent = false;
                                            sendEvent(OtaState.progress, currentDevice, progressPercent * 0.01 + "");
                                            Log.i("------", "progress =" + (progressPercent * 0.01));
                                            LoganUtils.write("OTA   数据写入 progress = " + progressPercent * 0.01 + "\r\n");
                                        }
                                    }
                                    // Runs whether or not the percentage changed; each successful
                                    // write starts the next one.
                                    sendNextBlock();
                                }
                            }


                            @Override
                            public void onWriteFailure(BleException exception) {
                                LoganUtils.write("OTA   数据写入 失败 blockIndex = " + blockIndex + "\r\n");
                                // A failed write ends the chain; nothing more is sent until a
                                // device response sets the index and calls sendNextBlock again.
                                sendEvent(OtaState.fail, currentDevice);
                            }
                        });
            }

        }
    }

    /**
     * Also stops scanning; every connection outcome calls it.
     */
    private void clearScanResults() {
        if (devicesByMac != null) {
            devicesByMac.clear();
        }
        BleManager.getInstance().stopScan();
    }


    /**
     * Write used for the start command; success and failure are only logged and no OTA state
     * changes.
     */
    private void writeData(byte[] data,String serviceUuid,String characteristicUuid) {
        if (currentDevice == null){
            return;
        }
        if (!TextUtils.isEmpty(serviceUuid) && !TextUtils.isEmpty(characteristicUuid)){
            BleManager.getInstance().write(
                    currentDevice,
                    serviceUuid,
                    characteristicUuid,
                    data,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                            Log.i("------","123 write success, current: " + current
                                    + " total: " + total
                                    + " justWrite: " + ByteFormatUtils.toHexString(justWrite, true) );
                            LoganUtils.write("OTA 写入成功 data = " + ByteFormatUtils.toHexString(data, true) +  "\r\n");
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            Log.i("------", " 123 onWriteFailure " + exception.toString());
                            // 发送数据到设备失败
                            LoganUtils.write("OTA 写入失败 exception = " + exception.toString() +  "\r\n");
                        }
                    });
        }

    }





    /**
     * Handles every notification from the OTA notify characteristic; its first two bytes are a
     * little-endian block index. While headerPending is set, index 0 means the header was accepted
     * and sending starts at block 0, and any other index resends the header. Otherwise the index
     * names the block to send next, which lets the device rewind or skip ahead.
     */
    public void onBlockResponse(byte[] value) {

        // Shorter notifications carry no index and are ignored.
        if (value.length < 2){
            return;
        }
        int index =  ((value[1] & 0xFF) << 8) + (value[0] & 0xFF);
        // 处理对端的响应，注意这里没有校验位，可以考虑另外处理数据传输错误的情况。
        if (headerPending) {
           if (index != 0) {
                // Counts 0, 1 and 2 each resend, so there are at most three resends; a fourth
                // non-zero reply only logs, and headerPending stays set, so later replies land
                // here too.
                if (headerRetryCount < 3) {
                    sendHeader();
                    headerRetryCount++;
                    LoganUtils.write("OTA  重发三次 给FFC1的前16bytes数据之后 sendBindHeadRepeatCount = " + headerRetryCount +  "\r\n");
                } else {
                    Log.i("------", "给FFC1的前16bytes数据之后，返回的不是0000，终止OTA");
                    LoganUtils.write("OTA 给FFC1的前16bytes数据之后，返回的不是0000，终止OTA \r\n");
                }
                return;
            }
            // Acceptance resets the block position and dataSent before the first packet and emits
            // start.
            headerPending = false;
            blockIndex = 0;
            dataSent = false;
            sendEvent(OtaState.start,currentDevice);
        } else {
            LoganUtils.write("OTA   收到错误，从指定位置开始发送数据 index = " + index +  "\r\n");
            // Sets where sending resumes, then the sendNextBlock below starts writing from that
            // index.
            blockIndex = index;
        }
        sendNextBlock();
    }



    /**
     * Checks only the GPS provider; activity must be set.
     */
    public boolean isGpsEnabled() {

        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isGpsEnabled;
    }

    /**
     * Reads 8 KB chunks until end of stream; a read IOException is printed and the bytes read so
     * far are returned. The caller closes inputStream.
     */
    public byte[] readAllBytes(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead;
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                outputStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Builds the map sent to Flutter: state is the OtaState ordinal, currentDevice holds mac and
     * RSSI, and data depends on the state. For discoverDevice, currentDevice is an empty map and
     * the device's mac and RSSI go under data. progress and responseLog send data[0] as a string,
     * and checkFailure needs two strings. Every map is logged, but it is delivered only while
     * otaStateSink is set.
     */
    public void sendEvent(OtaState state, PkBlueDevice bleDevice,String... data) {
        Map map = new HashMap();
        // Flutter receives ordinals, so reordering the OtaState constants changes the numbers it
        // sees.
        map.put("state", state.ordinal());
        if (state.ordinal() == OtaState.discoverDevice.ordinal()) {
            map.put("currentDevice", new HashMap());
        } else{
            Map device = new HashMap();
            device.put("mac", bleDevice.getMac());
            device.put("RSSI", bleDevice.getRssi());
            map.put("currentDevice", device);
        }
        if (state.ordinal() == OtaState.responseLog.ordinal()) {
            map.put("data", data[0] + "");
        } else if (state.ordinal() == OtaState.progress.ordinal()) {
            map.put("data", data[0] + "");
        } else  if (state.ordinal() == OtaState.checkFailure.ordinal()) {
            Map failure = new HashMap();
            failure.put("failureType", data[0] + "");
            failure.put("firmwareVersion", data[1] + "");
            map.put("data",failure);
        } else {
            Map device = new HashMap();
            device.put("mac", bleDevice.getMac());
            device.put("RSSI", bleDevice.getRssi());
            map.put("data", device);
        }
        LoganUtils.write("OTA 数据回传到flutter  map = " + map.toString() + "\r\n");
        if (otaStateSink != null)
            otaStateSink.success(map);
    }


    /**
     * False when the phone has no Bluetooth adapter.
     */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }




    // 获取到设备的服务列表后，检查是否有匹配的特征值
    @SuppressLint("NewApi")
    public void discoverServices(PkBlueDevice bleDevice, BluetoothGatt gatt) {
        // Caches four characteristics by comparing service and characteristic UUID strings across
        // all services, and starts the notification chain as soon as the config notify
        // characteristic is found. otaService comes from a direct lookup first and is null if the
        // device lacks that service.
        if (bleDevice == null) {
            return;
        }
        if (gatt == null){
            return;
        }

        otaService = gatt.getService(UUID.fromString(OtaUuids.OTA_SERVICE_UUID));
        List<BluetoothGattService> serviceList = gatt.getServices();
        for (BluetoothGattService service : serviceList) {
            String service_uuid = service.getUuid().toString();
            List<BluetoothGattCharacteristic> characteristicList = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristicList) {
                String characteristic_uuid = characteristic.getUuid().toString();

                if (OtaUuids.CONFIG_SERVICE_UUID .equals(service_uuid) ) {
                    Log.i("------", " 123 OTA_FFF0 FFF0  " + service_uuid);

                    if (OtaUuids.CONFIG_WRITE_UUID.equals( characteristic_uuid) ) {
                        Log.i("------", " 123 OTA_FFF0 FFF2  " + characteristic_uuid);
                        // FFF2 特征值的处理逻辑
                        otaWriteCharacteristic = characteristic;
                    } else if (OtaUuids.CONFIG_NOTIFY_UUID.equals(characteristic_uuid) ) {
                        Log.i("------", " 123 OTA_FFF0 FFF1  " + characteristic_uuid);
                        otaNotifyCharacteristic = characteristic;
                        // The chain starts here; its last step sends the start command only once
                        // all four characteristic fields are set.
                        subscribeOtaNotify(bleDevice,service_uuid,characteristic_uuid);

                    }

                }

                if (OtaUuids.OTA_SERVICE_UUID .equals(service_uuid)) {
                    Log.i("------", " 123 OTA_SERVICE FFC0  " + service_uuid);

                    if (OtaUuids.OTA_WRITE_UUID .equals(characteristic_uuid) ) {
                        Log.i("------", " 123 OTA_SERVICE FFC1  " + characteristic_uuid);
                        headerCharacteristic = characteristic;
                    } else if (OtaUuids.OTA_NOTIFY_UUID .equals(characteristic_uuid) ) {
                        Log.i("------", " 123 OTA_SERVICE FFC2  " + characteristic_uuid);
                        notifyCharacteristic = characteristic;

                    }
                }

            }
        }
    }


    /**
     * Handles two request codes and posts each report 80 ms later through a new Handler. Code 4226
     * sends state 5 on the Bluetooth channel if the adapter is enabled, otherwise 4; code 4224
     * sends 2 on the location channel if GPS is on, otherwise 1.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4226) {
            if (isBluetoothEnabled()) {
                new Handler().postDelayed(() -> onBluetoothOpened(), 80);
            } else {
                new Handler().postDelayed(() -> onBluetoothClosed(), 80);
            }
        }
        if (requestCode == 4224){
            if (isGpsEnabled()){
                LoganUtils.write("OTA onActivityResult GPS打开\r\n");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (locationStateSink != null) {
                            locationStateSink.success(2);
                        }
                    }
                }, 80);
            } else {
                LoganUtils.write("OTA onActivityResult GPS未打开\r\n");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (locationStateSink != null) {
                            locationStateSink.success(1);
                        }
                    }
                }, 80);
            }

        }
    }

    /**
     * Sends 3 on the location channel when coarse location is already granted. Otherwise it
     * requests permissions with request code 4227 and sends 3 on grant, 5 when denied with
     * do-not-ask-again and 4 for any other denial. Every report is posted 80 ms later.
     */
    public void requestLocationPermission(){
        if (activity == null){
            return;
        }

        if (PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION )){
            new Handler().postDelayed(new LocationPermissionRunnable(this), 80);
            return;
        }
        // Only on API 29 exactly is background location added to the request; both branches handle
        // the outcome the same way.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {

            PermissionUtils.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION , Manifest.permission.ACCESS_FINE_LOCATION , Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    4227, new PermissionCallback() {
                        // 处理授权结果
                        @Override
                        public void onGranted(int requestCode) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LoganUtils.write("OTA requestMorePermissions 定位允许 \r\n");
                                    if (locationStateSink != null) {
                                        locationStateSink.success(3);
                                    }
                                }
                            }, 80);
                        }


                        @Override
                        public void onDenied(int requestCode, boolean doNotAskAgain) {
                            if (doNotAskAgain){
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoganUtils.write("OTA requestMorePermissions 定位禁止并不在询问 \r\n");
                                        if (locationStateSink != null) {
                                            locationStateSink.success(5);
                                        }
                                    }
                                }, 80);
                            }else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoganUtils.write("OTA requestMorePermissions 定位禁止 \r\n");
                                        if (locationStateSink != null) {
                                            locationStateSink.success(4);
                                        }
                                    }
                                }, 80);
                            }

                        }
                    });
        }else {
            PermissionUtils.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION , Manifest.permission.ACCESS_FINE_LOCATION },
                    4227, new PermissionCallback() {
                        // 处理授权结果
                        @Override
                        public void onGranted(int requestCode) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LoganUtils.write("OTA requestMorePermissions 定位允许 \r\n");
                                    if (locationStateSink != null) {
                                        locationStateSink.success(3);
                                    }
                                }
                            }, 80);

                        }


                        @Override
                        public void onDenied(int requestCode, boolean doNotAskAgain) {
                            if (doNotAskAgain){
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoganUtils.write("OTA requestMorePermissions 定位禁止并不在询问 \r\n");
                                        if (locationStateSink != null) {
                                            locationStateSink.success(5);
                                        }
                                    }
                                }, 80);
                            }else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoganUtils.write("OTA requestMorePermissions 定位禁止 \r\n");
                                        if (locationStateSink != null) {
                                            locationStateSink.success(4);
                                        }
                                    }
                                }, 80);
                            }

                        }
                    });
        }

    }




    /**
     * Marks the header as pending, then writes the image's first 16 bytes to the header
     * characteristic; the device answers through onBlockResponse, where index 0 lets block sending
     * begin. firmwareBytes must hold at least 16 bytes or the copy throws. headerPending is set
     * even when no device is connected and nothing is written.
     */
    public void sendHeader(){
        headerPending = true;
        Log.i("------","写入头文件");
        LoganUtils.write("OTA 写入头文件  \r\n");

        byte[] bindHeader = new byte[BLOCK_SIZE];
        System.arraycopy(firmwareBytes, 0, bindHeader, 0, BLOCK_SIZE);
        // 发送头部到FFC1，
        if (currentDevice == null){
            return;
        }
        // Dereferences otaService and headerCharacteristic, which only discoverServices fills.
        if (!TextUtils.isEmpty(otaService.getUuid().toString()) && !TextUtils.isEmpty(headerCharacteristic.getUuid().toString())){
            BleManager.getInstance().write(
                    currentDevice,
                    otaService.getUuid().toString(),
                    headerCharacteristic.getUuid().toString(),
                    bindHeader,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功
                            Log.i("------","123 write success, current: " + current
                                    + " total: " + total
                                    + " justWrite: " + ByteFormatUtils.toHexString(justWrite, true) );
                            LoganUtils.write("OTA 写入头文件 成功 \r\n");
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            Log.i("------"," 123 sendBindHead onWriteFailure " + exception.toString());
                            LoganUtils.write("OTA 写入头文件 失败 exception = " + exception.toString() +  "\r\n");
                        }
                    });
        }

    }

    /**
     * Handles notifications from the header characteristic. At least 10 bytes are needed; bytes 0
     * and 1 form the little-endian version, so 0x05, 0x01 give 261. Before a completed transfer
     * the value is checked against the image; after one, it decides success or failure.
     */
    public void onVersionReceived(byte[] value){
        if (value == null){
            return;
        }
        if (value.length == 0){
            return;
        }
        if (value.length < 10){
            return;
        }
        firmwareVersionFromDevice = ((value[1] & 0xFF) << 8) + (value[0] & 0xFF);
        Log.i("-----" ," 123 value " + ByteFormatUtils.toHexString(value, true) + "  firmwareVersionFromDevice = "  + firmwareVersionFromDevice);
        LoganUtils.write("OTA 获取版本比对  123 value " + ByteFormatUtils.toHexString(value, true) + "  firmwareVersionFromDevice = "  + firmwareVersionFromDevice +  " binInfoFirmwareVersion = " + binInfoFirmwareVersion  + "\r\n");
        // 与 binInfoFirmwareVersion 比较
        if (dataSent) {
            handleOtaResult();
        } else {
            compareFirmwareVersion();
        }
    }

    /**
     * Turns off notifications and releases the BLE manager only while currentDevice is still
     * connected, then rearms the header handshake with retry count 0 and block 0. dataSent,
     * progressPercent and the cached characteristics are left as they are.
     */
    public  void resetOta() {
        if (currentDevice != null && BleManager.getInstance() != null && BleManager.getInstance().isConnected(currentDevice)){
            BleManager.getInstance().setNotify(currentDevice, false);
            BleManager.getInstance().release();
        }

        headerPending = true;
        headerRetryCount = 0;
        blockIndex = 0;
    }

    // 发送开始OTA升级命令到设备
    private void sendStartCommand() {
        // 发送数据到FFC1
        writeData(new byte[1], otaService.getUuid().toString(), headerCharacteristic.getUuid().toString());
    }

    /**
     * Reads four bytes from offset 8, so data needs at least 12 bytes or the copy throws; it
     * returns true only when all four equal 0x42 or all four equal 0x53, and false for any
     * mixture.
     */
    public boolean isAckFrame(byte[] data) {
        byte[] ackBytes = new byte[BLOCK_SIZE / 4];
        // 提取 ACK 字节
        // 判断帧类型
        System.arraycopy(data, 8, ackBytes, 0, BLOCK_SIZE / 4);
        // 判断是否是 ACK 帧
        if (ackBytes[0] == 0x42 && ackBytes[1] == 0x42 && ackBytes[2] == 0x42 && ackBytes[3] == 0x42) {
            return true;
        } else if (ackBytes[0] == 0x53 && ackBytes[1] == 0x53 && ackBytes[2] == 0x53 && ackBytes[3] == 0x53) {
            return true;
        }
        return false;
    }

    /**
     * Returns the same handler instance as the public field.
     */
    public MethodChannel.MethodCallHandler getMethodCallHandler() {
        return methodCallHandler;
    }


    /**
     * Second link of the chain: enables notifications on the given characteristic, the OTA write
     * UUID when called from subscribeOtaNotify, sends its values to onVersionReceived, and on
     * success moves on to the block-response listener. A failure ends the chain with no report.
     */
    public void listenFirmwareVersion(PkBlueDevice bleDevice,String serviceId,String characteristicId) {
        BleManager.getInstance().enableNotify(
                bleDevice,
                serviceId,
                characteristicId,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        listenBlockResponse(bleDevice,OtaUuids.OTA_SERVICE_UUID,OtaUuids.OTA_NOTIFY_UUID);
                    }
                    @Override
                    public void onNotifyFailure(BleException exception) {
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        onVersionReceived(data);
                    }
                });
    }


    /**
     * Third link: notifications on the given characteristic go to onBlockResponse. On success, the
     * start command goes out only if all four characteristic fields are set.
     */
    public void listenBlockResponse(PkBlueDevice bleDevice,String serviceId,String characteristicId) {
        BleManager.getInstance().enableNotify(
                bleDevice,
                serviceId,
                characteristicId,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        // 打开通知操作成功
                        if (otaNotifyCharacteristic != null && otaWriteCharacteristic != null && headerCharacteristic != null && notifyCharacteristic!= null ){
                            sendStartCommand(); }


                    }


                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // 打开通知操作失败

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        LoganUtils.write("OTA FFC2 特征值监听 data  " + ByteFormatUtils.toHexString(data,true) + "\r\n");
                        // 打开通知后，设备发过来的数据将在这里出现
                        onBlockResponse(data);
                    }
                });
    }


    /**
     * First link: enables notifications on the config notify characteristic and ignores its
     * values; on success it moves to the version listener on the OTA service.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void subscribeOtaNotify(PkBlueDevice bleDevice,String serviceId,String characteristicId) {
        BleManager.getInstance().enableNotify(
                bleDevice,
                serviceId,
                characteristicId,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        listenFirmwareVersion(bleDevice,OtaUuids.OTA_SERVICE_UUID,OtaUuids.OTA_WRITE_UUID);
                    }
                    @Override
                    public void onNotifyFailure(BleException exception) {
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {

                    }
                });
    }

    /**
     * Posted when location permission is already held; it sends 3 through the owner's location
     * sink, the same value as a fresh grant.
     */
    private class LocationPermissionRunnable implements Runnable {
        final OtaLinkHandler owner;

        @Override
        public void run() {
            LoganUtils.write("OTA requestMorePermissions 定位允许 \r\n");
            if (this.owner.locationStateSink != null) {
                this.owner.locationStateSink.success(3);
            }
        }

        LocationPermissionRunnable(OtaLinkHandler owner) {
            this.owner = owner;
        }
    }

}
