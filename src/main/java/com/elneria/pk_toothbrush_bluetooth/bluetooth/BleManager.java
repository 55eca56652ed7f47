/*
 * Singleton facade over the platform Bluetooth LE stack. init stores the application, fetches the
 * system BluetoothManager and default adapter, and creates one DeviceConnectionManager and one
 * BleScanner. Scans are forwarded to the BleScanManager singleton together with the current filter
 * array, and connect builds a BleDeviceConnection for the device. Later notify, read and write
 * calls find that connection by PkBlueDevice in the device manager, so init must run first and the
 * device must already be connected. Setters return this so settings can be chained.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth;

import android.annotation.TargetApi;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.base.DeviceConnectionManager;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.BleLog;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink.scan.BleScanManager;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink.scan.BleScanner;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink.scan.ScanCallbackRegistry;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkrecordlink.pkwrite.SplitWriter;

import callback.BleNotifyCallback;
import callback.BleWriteCallback;
import connect.BleConnectCallback;
import connecterror.ConnectFailReason;
import exception.BleDataException;
import exception.BleException;
import scan.BleScanCallback;

import java.util.List;

/**
 * 蓝牙核心管类
 * 拿到这个类之后，你可以：
 * * 搜索周围的蓝牙ble设备
 * * 过滤搜索结果
 * * 判断系统设备是否开启蓝牙
 * * 连接指定ble设备
 * * 对指定ble设备读写数据
 * * 订阅或取消订阅指定ble设备数据
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleManager {

    /**
     * Also the ceiling used by setRetryCount: asking for 10 retries stores 7.
     */
    private static final int DEFAULT_RETRY_COUNT = 7;
    /**
     * Starting value of connectTimeout; setConnectTimeout replaces it without any range check.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_SHORT = 5000;
    /**
     * Default of zero scan retries; setScanRetryAndInterval caps any later value at 10.
     */
    private static final int DEFAULT_SCAN_RETRY = 0;
    /**
     * Default scan interval; setScanRetry always passes this value as the interval.
     */
    private static final int DEFAULT_SCAN_INTERVAL = 5000;

    /**
     * Public so callers can read the default scanPeriod that startTimedScan uses until
     * setScanPeriod or setScanTimeOut changes it.
     */
    public static final int DEFAULT_SCAN_TIMEOUT = 15000;
    private static final int DEFAULT_MTU_SIZE = 23;
    private static final int MAX_WRITE_LENGTH = 512;
    /**
     * 20 is the payload left in a write at the default 23-byte ATT MTU after the 3-byte ATT
     * header; write splits data longer than splitWriteSize.
     */
    private static final int DEFAULT_SPLIT_SIZE = 20;
    /**
     * Default operationTimeout; setOperationTimeout turns non-positive values into 100 instead of
     * this default.
     */
    private static final int DEFAULT_OPERATION_TIMEOUT = 15000;

    private int retryCount = DEFAULT_RETRY_COUNT;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT_SHORT;

    private int scanRetryCount = DEFAULT_SCAN_RETRY;
    private long scanInterval = DEFAULT_SCAN_INTERVAL;

    private int splitWriteSize = DEFAULT_SPLIT_SIZE;
    private long operationTimeout = DEFAULT_OPERATION_TIMEOUT;

    /**
     * Null means no filtering; setScanFilters called with no arguments stores an empty array, not
     * null.
     */
    private String[] scanFilters = null;
    private long scanPeriod = DEFAULT_SCAN_TIMEOUT;

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BleScanner scanner;
    private DeviceConnectionManager deviceManager;

    private Application application;

    /**
     * Passed to every connect call, so changing it affects only connections made afterwards.
     */
    private boolean autoConnect = false;
    private boolean connected;
    /**
     * Bound to the main looper, so failures reported from here reach callbacks on the main thread
     * even when the caller is on another thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 获取单例
     *
     * @return BleManager单例
     */
    public static BleManager getInstance() {
        // The holder class is initialised on the first getInstance call, so the instance is
        // created lazily and the JVM makes that creation thread-safe.
        return SingletonHolder.INSTANCE;
    }

    /**
     * 推荐此方法初始化BleManager
     *
     * @param app 传个application进来
     */
    public void init(Application app) {
        // Only the first non-null application is accepted; later calls, or a null argument, return
        // early so the adapter and managers are not recreated and existing connections are kept.
        if (application == null && app != null) {
            application = app;
        } else {
            return;
        }
        // The BluetoothManager is fetched only when the LE feature exists; otherwise it stays null
        // and getConnectionState reports STATE_DISCONNECTED. The adapter and both managers are
        // created either way.
        if (isBleSupported())
            bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        // Can be null on hardware without Bluetooth; isBluetoothEnabled treats that as disabled.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        deviceManager = new DeviceConnectionManager();
        scanner = new BleScanner();
    }

    /**
     * 判断手机是否支持ble蓝牙功能
     *
     * @return
     */
    public boolean isBleSupported() {
        return application.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 扫描周围的ble设备
     *
     * @param isAutoStopWhenFirstCome
     * @param callback                BleScanCallback
     */
    public void startScan(boolean isAutoStopWhenFirstCome, BleScanCallback callback) {
        // A null callback is thrown at once, while a disabled adapter is reported through the
        // callback as onScanStarted(false) and no scan is started.
        if (callback == null)
            throw new IllegalArgumentException("BleScanCallback can not be Null!");
        if (!isBluetoothEnabled()) {
            BleLog.error("Bluetooth not enable!");
            mainHandler.post(() -> callback.onScanStarted(false));
            return;
        }
        // The current filter array is passed as it stands. When no filters were set, null is
        // passed.
        // When isAutoStopWhenFirstCome is true, it is forwarded to the scan manager to stop
        // scanning at the first result.
        BleScanManager.getInstance().scan(isAutoStopWhenFirstCome, scanFilters, callback);
    }

    /**
     * Scans without stopping at the first result.
     */
    public void scan(BleScanCallback callback) {
        startScan(false, callback);
    }

    /**
     * 扫描周围的ble设备，扫描时长为设置的扫描时间
     *
     * @param callback BleScanCallback
     */
    public void startTimedScan(BleScanCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("BleScanCallback can not be Null!");
        if (!isBluetoothEnabled()) {
            BleLog.error("Bluetooth not enable!");
            mainHandler.post(() -> callback.onScanStarted(false));
            return;
        }
        // Scans for scanPeriod, which is 15000 unless changed, using the same filter array as
        // startScan.
        BleScanManager.getInstance().scanForPeriod(scanFilters, scanPeriod, callback);
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        BleScanManager.getInstance().stopScan();
    }

    /**
     * 连接某个ble设备
     * <p>
     * 你可以在连接回调接口中得到连接状态，成功or失败等
     *
     * @param bleDevice
     * @param callback
     * @return
     */
    public BluetoothGatt connect(PkBlueDevice bleDevice, BleConnectCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("BleGattCallback can not be Null!");

        if (!isBluetoothEnabled()) {
            BleLog.error("Bluetooth not enable!");
            mainHandler.post(() -> callback.onConnectFail(bleDevice, new ConnectFailReason("Bluetooth not enable!")));
            return null;
        }

        // Only a warning; the connection proceeds on whatever thread calls it.
        if (Looper.myLooper() == null
                || Looper.myLooper() != Looper.getMainLooper()) {
            BleLog.warn("Be careful: currentThread is not MainThread!");
        }

        // The failure is posted to the callback and null is returned, so callers must not rely on
        // the returned BluetoothGatt.
        if (bleDevice == null || bleDevice.getDevice() == null) {
            mainHandler.post(() -> callback.onConnectFail(bleDevice, new ConnectFailReason("Not Found Device Exception Occurred!")));
            return null;
        }

        // A new BleDeviceConnection is built on every call, and its connect result is returned
        // unchanged.
        BleDeviceConnection device = new BleDeviceConnection(bleDevice);
        return device.connect(bleDevice, autoConnect, callback);
    }

    /**
     * 关闭蓝牙连接
     *
     * @param bleDevice
     */
    public void close(PkBlueDevice bleDevice) {
        // Does nothing when the device has no registered connection.
        BleDeviceConnection device = getDeviceConnection(bleDevice);
        if (device != null) {
            device.close();
        }
    }

    /**
     * 断开与指定设备的连接
     *
     * @param bleDevice
     */
    public void disconnect(PkBlueDevice bleDevice) {
        BleDeviceConnection device = getDeviceConnection(bleDevice);
        if (device != null) {
            device.disconnect();
        }
    }

    /**
     * 断开全部设备
     */
    public void disconnectAll() {
        // Does nothing before init because deviceManager is still null.
        if (deviceManager != null) {
            deviceManager.disconnectAll();
        }
    }

    /**
     * 在不用ble功能时，销毁
     */
    public void release() {
        // Only the device manager is destroyed; the application, adapter and scanner fields keep
        // their values.
        if (deviceManager != null) {
            deviceManager.destroy();
        }
    }

    /**
     * 开启通知
     *
     * @param bleDevice
     * @param uuid_service
     * @param uuid_read
     * @param callback
     */
    public void enableNotify(PkBlueDevice bleDevice, String uuid_service, String uuid_read, BleNotifyCallback callback) {
        // Defaults useCharacteristicDescriptor to false.
        enableNotify(bleDevice, uuid_service, uuid_read, false, callback);
    }

    /**
     * Binds a fresh connector to the service and characteristic UUIDs for each call; when the
     * device has no connection, a BleException is posted to the callback instead.
     */
    public void enableNotify(PkBlueDevice bleDevice, String uuid_service, String uuid_read, boolean useCharacteristicDescriptor, BleNotifyCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("BleNotifyCallback can not be Null!");

        BleDeviceConnection device = deviceManager.getConnection(bleDevice);
        if (device == null) {
            mainHandler.post(() -> callback.onNotifyFailure(new BleException("This device not connect!")));
        } else {
            device.newBleConnector().withUuid(uuid_service, uuid_read).enableNotify(callback, uuid_read, useCharacteristicDescriptor);
        }
    }

    /**
     * 订阅
     *
     * @param bleDevice
     * @param enable
     */
    public void setNotify(PkBlueDevice bleDevice, boolean enable) {
        // The connection is looked up twice; a device without a connection is ignored.
        if (bleDevice != null && getDeviceConnection(bleDevice) != null) {
            getDeviceConnection(bleDevice).setNotify(enable);
        }
    }

    public boolean setNotifyState(PkBlueDevice device, String serviceUUID, String notifyUUID) {
        return setNotifyState(device, serviceUUID, notifyUUID, false);
    }

    /**
     * Returns false when the device has no connection or when enabling the notification fails; on
     * success it reads the same characteristic straight away.
     */
    public boolean setNotifyState(PkBlueDevice bleDevice, String uuid_service, String uuid_read_write_notify, boolean useCharacteristicDescriptor) {
        BleDeviceConnection connection = deviceManager.getConnection(bleDevice);
        if (connection == null) {
            return false;
        }

        boolean result = connection.newBleConnector()
                .withUuid(uuid_service, uuid_read_write_notify)
                .setCharacteristicNotification(useCharacteristicDescriptor);
        if (result) {
            connection.readCharacteristic(uuid_read_write_notify);
        }
        return result;
    }

    /**
     * 清除所有订阅
     *
     * @param bleDevice
     */
    public void clearNotify(PkBlueDevice bleDevice) {
        // Silently ignored for a null device or one without a connection.
        if (bleDevice != null && getDeviceConnection(bleDevice) != null) {
            getDeviceConnection(bleDevice).clearNotify();
        }
    }

    /**
     * 读取设备数据
     *
     * @param bleDevice
     * @param uuid_read
     */
    public void readCharacteristic(PkBlueDevice bleDevice, String uuid_read) {
        // No callback is taken, so a device without a connection just produces no read.
        BleDeviceConnection connection = getDeviceConnection(bleDevice);
        if (connection != null) {
            connection.readCharacteristic(uuid_read);
        }
    }

    /**
     * 连接成功后写数据
     *
     * @param bleDevice
     * @param uuid_write
     */
    public void writeCharacteristic(PkBlueDevice bleDevice, String uuid_write) {
        BleDeviceConnection connection = getDeviceConnection(bleDevice);
        if (connection != null) {
            connection.writeCharacteristic(uuid_write);
        }
    }

    /**
     * Defaults split to true.
     */
    public void write(PkBlueDevice bleDevice, String uuid_service, String uuid_write, byte[] data, BleWriteCallback callback) {
        write(bleDevice, uuid_service, uuid_write, data, true, callback);
    }

    /**
     * Defaults to waiting for each packet's success before sending the next, with a zero interval
     * between packets.
     */
    public void write(PkBlueDevice bleDevice, String uuid_service, String uuid_write, byte[] data, boolean split, BleWriteCallback callback) {
        write(bleDevice, uuid_service, uuid_write, data, split, true, 0, callback);
    }

    /**
     * 发送数据到ble
     *
     * @param bleDevice
     * @param uuid_service
     * @param uuid_write
     * @param data
     * @param split
     * @param sendNextWhenLastSuccess
     * @param intervalBetweenTwoPackage
     * @param callback
     */
    public void write(PkBlueDevice bleDevice, String uuid_service, String uuid_write, byte[] data, boolean split, boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("BleWriteCallback can not be Null!");

        // Null data is reported through the callback as a BleDataException, not thrown.
        if (data == null) {
            BleLog.error("data is Null!");
            mainHandler.post(() -> callback.onWriteFailure(new BleDataException("data is Null!")));
            return;
        }

        // Only a warning: the data is still sent in one write, which fits only when the negotiated
        // MTU exceeds the default 23 bytes.
        if (data.length > 20 && !split) {
            BleLog.warn("Be careful: data's length beyond 20! Ensure MTU higher than 23, or use spilt write!");
        }

        BleDeviceConnection device = deviceManager.getConnection(bleDevice);
        if (device == null) {
            mainHandler.post(() -> callback.onWriteFailure(new BleDataException("This device not connect!")));
        } else {
            // With splitWriteSize 20, 50 bytes with split on go through SplitWriter; 20 bytes, 15
            // bytes, or any length with split off go out as a single characteristic write.
            if (split && data.length > getSplitWriteSize()) {
                new SplitWriter()
                        .splitWrite(device,
                                uuid_service,
                                uuid_write,
                                data,
                                sendNextWhenLastSuccess,
                                intervalBetweenTwoPackage,
                                callback);
            } else {
                device.newBleConnector()
                        .withUuid(uuid_service, uuid_write)
                        .writeCharacteristic(data, callback, uuid_write);
            }
        }
    }

    /**
     * 把自定义的扫描结果解析后，解析成PkBlueDevice实体类
     *
     * @param scanResult 自定义的扫描结果
     * @return 用于操作的PkBlueDevice实体类
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PkBlueDevice fromScanResult(ScanResult scanResult) {
        // Null is thrown here; a missing scan record is tolerated below and yields null record
        // bytes.
        if (scanResult == null) {
            throw new IllegalArgumentException("scanResult can not be Null!");
        }

        BluetoothDevice bluetoothDevice = scanResult.getDevice();
        int rssi = scanResult.getRssi();
        ScanRecord scanRecord = scanResult.getScanRecord();
        byte[] scanRecordByte = scanRecord != null ? scanRecord.getBytes() : null;
        scanResult.getTimestampNanos();

        return new PkBlueDevice(
                bluetoothDevice,
                rssi,
                scanRecordByte);
    }

    public PkBlueDevice wrapDevice(BluetoothDevice device) {
        return new PkBlueDevice(device);
    }

    /**
     * 开蓝牙
     */
    public void enableBluetooth() {
        if (bluetoothAdapter != null) {
            // Does nothing when no adapter was found.
            bluetoothAdapter.enable();
        }
    }

    /**
     * 关蓝牙
     */
    public void disableBluetooth() {
        // Disables only an adapter that is currently on.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    /**
     * 获取已连接的设备列表
     */
    public List<PkBlueDevice> getConnectedDevices() {
        // Returns null, not an empty list, before init.
        if (deviceManager == null)
            return null;
        return deviceManager.getDeviceList();
    }

    public BleDeviceConnection getDeviceConnection(PkBlueDevice bluetoothDevice) {
        if (deviceManager != null)
            return deviceManager.getConnection(bluetoothDevice);
        else
            return null;
    }

    /**
     * @param bluetoothDevice 当前连接的设备
     * @return
     */
    public int getConnectionState(PkBlueDevice bluetoothDevice) {
        // Asks the system for the GATT profile state; a null device or a missing BluetoothManager
        // gives STATE_DISCONNECTED instead of throwing.
        return bluetoothDevice != null && bluetoothManager != null ? bluetoothManager.getConnectionState(bluetoothDevice.getDevice(), BluetoothProfile.GATT) : BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * 获取连接的蓝牙设备的Gatt实体
     *
     * @param bluetoothDevice
     * @return
     */
    public BluetoothGatt getGatt(PkBlueDevice bluetoothDevice) {
        BleDeviceConnection device = getDeviceConnection(bluetoothDevice);
        // Null when the device has no registered connection.
        return device != null ? device.getBluetoothGatt() : null;
    }

    public List<BluetoothGattService> getServices(PkBlueDevice bluetoothDevice) {
        BluetoothGatt gatt = getGatt(bluetoothDevice);
        // Null when there is no gatt for the device; otherwise whatever services the gatt
        // currently holds.
        return gatt != null ? gatt.getServices() : null;
    }

    public List<BluetoothGattCharacteristic> getCharacteristics(BluetoothGattService gattService) {
        return gattService.getCharacteristics();
    }

    /**
     * 设置mtu默认最大分包值
     *
     * @param splitWriteSize
     * @return
     */
    public BleManager setSplitWriteSize(int splitWriteSize) {
        // Zero or negative sizes are ignored, so setSplitWriteSize(0) keeps the previous value.
        if (splitWriteSize > 0)
            this.splitWriteSize = splitWriteSize;
        return this;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * 设置自动重连属性
     *
     * @param autoConnect
     * @return
     */
    public BleManager setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        return this;
    }

    /**
     * 设置是否输出log
     *
     * @param enable
     * @return
     */
    public BleManager setLogEnabled(boolean enable) {
        BleLog.enabled = enable;
        return this;
    }

    /**
     * 设置连接重连次数
     *
     * @param retryCount
     * @return
     */
    public BleManager setRetryCount(int retryCount) {
        // Only the upper bound is enforced: 9 becomes 7, while 3 or a negative value is stored as
        // given.
        this.retryCount = retryCount > DEFAULT_RETRY_COUNT ? DEFAULT_RETRY_COUNT : retryCount;
        return this;
    }

    /**
     * 设置超时时间
     *
     * @param operationTimeout
     * @return
     */
    public BleManager setOperationTimeout(long operationTimeout) {
        // Non-positive values become 100: 0 and -5 both store 100.
        this.operationTimeout = operationTimeout <= 0 ? 100 : operationTimeout;
        return this;
    }

    /**
     * 设置扫描过滤条件
     *
     * @param uuids_service
     * @return
     */
    public BleManager setScanFilters(String... uuids_service) {
        // Stores the array itself; null or no arguments leave scanning unfiltered.
        this.scanFilters = uuids_service;
        return this;
    }

    /**
     * 设置连接超时时间
     *
     * @param connectTimeout
     * @return
     */
    public BleManager setConnectTimeout(int connectTimeout) {
        // Stored without validation.
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * 设置时间扫描时，扫描的时间
     *
     * @param scanTimeOut
     * @return
     */
    public BleManager setScanPeriod(long scanTimeOut) {
        // Same effect as setScanTimeOut; both write scanPeriod.
        this.scanPeriod = scanTimeOut;
        return this;
    }

    public BleManager setScanTimeOut(long scanTimeOut) {
        this.scanPeriod = scanTimeOut;
        return this;
    }

    public BleManager setScanRetry(int scanRetryCount) {
        // Always resets the interval to the 5000 default.
        return setScanRetryAndInterval(scanRetryCount, DEFAULT_SCAN_INTERVAL);
    }

    public BleManager setScanRetryAndInterval(int scanRetryCount, long timeInterval) {
        // Negative intervals become 0 and retries are capped at 10, so (12, -1) stores 10 retries
        // with a 0 interval.
        timeInterval = timeInterval < 0 ? 0 : timeInterval;
        this.scanRetryCount = scanRetryCount > 10 ? 10 : scanRetryCount;
        this.scanInterval = timeInterval;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getOperationTimeout() {
        return operationTimeout;
    }

    /**
     * 获取扫描回调记录
     *
     * @return
     */
    public ScanCallbackRegistry getScanResults() {
        // Delegates to the scan manager singleton, not to the scanner held here.
        return BleScanManager.getInstance().getScanCallbackRegistry();
    }

    public int getScanRetryCount() {
        return scanRetryCount;
    }

    public long getScanInterval() {
        return scanInterval;
    }

    public int getSplitWriteSize() {
        return splitWriteSize;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public Context getContext() {
        return application;
    }

    public BleScanner getScanner() {
        return scanner;
    }

    public void setScanner(BleScanner scanner) {
        this.scanner = scanner;
    }

    public DeviceConnectionManager getDeviceManager() {
        return deviceManager;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    /**
     * False when there is no adapter, which includes before init.
     */
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isConnected(PkBlueDevice bluetoothDevice) {
        // Built on getConnectionState, so it is false whenever the BluetoothManager is
        // unavailable.
        return getConnectionState(bluetoothDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    public void clearScanResults() {
        BleScanManager.getInstance().clearScanResults();
    }

    public boolean isNotifying(PkBlueDevice bluetoothDevice) {
        BleDeviceConnection device = getDeviceConnection(bluetoothDevice);
        // False when the device has no registered connection.
        return device != null && device.isNotifying();
    }

    private static class SingletonHolder {
        private static final BleManager INSTANCE = new BleManager();
    }

}
