/*
 * Checks BleManager's scanning, connecting, notification, writing, reading and disconnection.
 * setUp reinitialises the shared manager on the test application, enables the adapter and builds a
 * GATT service with a notify characteristic and a write characteristic. brushAccepts installs that
 * service whenever a connection opens. Every callback appends a short string to events, and tests
 * compare that list after idling the host, because results arrive only once queued work runs. The
 * gatt helper reads the n-th GATT the brush saw opened, which lets retries and reconnections be
 * counted.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import callback.BleNotifyCallback;
import callback.BleWriteCallback;
import connect.BleConnectCallback;
import connecterror.ConnectFailReason;
import connecterror.ConnectTimeoutReason;
import exception.BleException;
import scan.BleScanCallback;
import scantimeout.ScanTimeoutReason;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import testsupport.FlutterHost;

/**
 * BleManager on Robolectric's Bluetooth shadows, which play the phone's stack; the tests play the
 * toothbrush (its advertising, its answer to a connection, what it sends).
 */
@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * The standard client characteristic configuration descriptor; enableNotify must write the
     * enable-notification value to it.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Ordered record of every callback, compared by most assertions.
     */
    private final List<String> events = new ArrayList<>();
    private final BleManager ble = BleManager.getInstance();
    private BluetoothAdapter adapter;
    private BluetoothDevice brush;
    private BluetoothGattCharacteristic notifyChar;
    private BluetoothGattService service;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Declares BLE support on the test application before init is called.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The singleton outlives each test's application and adapter: let init run again.
        ReflectionHelpers.setField(ble, "application", null);
        ble.init(app);
        // Only devices whose advertised name matches ELNERIA-TB are reported: an OTHER-01 advert
        // is left out in scanReportsNamedDevicesUntilItsTimeIsUp.
        ble.setScanFilters("ELNERIA-TB").setScanPeriod(BleManager.DEFAULT_SCAN_TIMEOUT);
        adapter = ble.getBluetoothAdapter();
        // Enabled through the adapter BleManager itself holds, after init has run.
        shadowOf(adapter).setEnabled(true);
        brush = adapter.getRemoteDevice("C0:11:22:33:44:55");

        service = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Notify and read properties together, so the same characteristic serves both enableNotify
        // and readCharacteristic.
        notifyChar = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor whose written bytes connectNotifyWriteAndRead checks after enableNotify.
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** The toothbrush answers a connection: it offers its service and the stack reports it connected. */
    private void brushAccepts() {
        // Runs each time a GATT connection to the brush is opened, so every retry and reconnection
        // gets the service and a connected state.
        shadowOf(brush).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notifyChar);
            shadow.notifyConnection(brush.getAddress());
        });
    }

    /**
     * Builds one advertising structure: a length byte that counts the type byte plus the text,
     * type 0x09 for a complete local name, then the ASCII name. For ELNERIA-TB01, which is 12
     * bytes, the record is 14 bytes long and starts with 13.
     */
    private static ScanResult advert(BluetoothDevice device, String name) {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[text.length + 2];
        record[0] = (byte) (text.length + 1);
        record[1] = 0x09;
        System.arraycopy(text, 0, record, 2, text.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 0);
    }

    /**
     * Index 0 is the first GATT the brush saw opened; later connects and retries add entries after
     * it.
     */
    private ShadowBluetoothGatt gatt(int index) {
        return shadowOf(shadowOf(brush).getBluetoothGatts().get(index));
    }

    /**
     * Wraps the brush and starts a connection; connectCallback hears nothing until the host idles.
     */
    private PkBlueDevice connect() {
        PkBlueDevice device = ble.wrapDevice(brush);
        ble.connect(device, connectCallback);
        return device;
    }

    private final BleScanCallback scanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            events.add("started " + success);
        }

        @Override
        public void onLeScan(PkBlueDevice bleDevice) {
            events.add("leScan " + bleDevice.getDevice().getAddress());
        }

        @Override
        public void onScanning(PkBlueDevice bleDevice) {
            events.add("scanning " + bleDevice.getDevice().getAddress());
        }

        @Override
        public void onScanFinished(List<PkBlueDevice> scanResultList) {
            events.add("finished " + scanResultList.size());
        }

        @Override
        public void onScanTimeOut(boolean isScanTimeout, ScanTimeoutReason reason) {
            events.add("scanTimeout " + isScanTimeout);
        }

        @Override
        public void onScanStop() {
            events.add("stop");
        }
    };

    private final BleConnectCallback connectCallback = new BleConnectCallback() {
        @Override
        public void onStartConnect() {
            events.add("start");
        }

        @Override
        public void onConnectSuccess(PkBlueDevice bleDevice, BluetoothGatt gatt, int status) {
            events.add("success " + gatt.getServices().size());
        }

        @Override
        public void onConnectFail(PkBlueDevice bleDevice, ConnectFailReason reason) {
            events.add("fail");
        }

        @Override
        public void onConnectTimeOut(boolean isTimeOut, ConnectTimeoutReason reason) {
            events.add("timeout " + isTimeOut);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, PkBlueDevice device, BluetoothGatt gatt, int status) {
            events.add("disconnected " + isActiveDisConnected);
        }
    };

    private final BleNotifyCallback notifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            events.add("notifying");
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            events.add("notifyFail");
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            events.add("data " + Arrays.toString(data));
        }
    };

    private final BleWriteCallback writeCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            events.add("written " + current + "/" + total + " " + justWrite.length);
        }

        @Override
        public void onWriteFailure(BleException exception) {
            events.add("writeFail " + exception.getMessage());
        }
    };

    @Test
    public void scanReportsNamedDevicesUntilItsTimeIsUp() {
        BluetoothDevice other = adapter.getRemoteDevice("C0:11:22:33:44:66");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(brush, "ELNERIA-TB01"));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(other, "OTHER-01"));
        ble.scan(scanCallback);
        assertEquals(List.of(), events);

        FlutterHost.idle(0);
        // Idling delivers the queued scan results: the start, then leScan and scanning for the
        // first sighting of a matching name.
        assertEquals(List.of("started true", "leScan C0:11:22:33:44:55", "scanning C0:11:22:33:44:55"), events);
        // A second sighting is reported by onLeScan only.
        shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next()
                .onScanResult(1, advert(brush, "ELNERIA-TB01"));
        // One millisecond short of DEFAULT_SCAN_TIMEOUT the scan is still running, so only the
        // extra leScan has arrived.
        FlutterHost.idle(BleManager.DEFAULT_SCAN_TIMEOUT - 1);
        assertEquals("leScan C0:11:22:33:44:55", events.get(3));
        assertEquals(4, events.size());
        FlutterHost.idle(1);
        // The last millisecond ends the scan with one device, the brush seen twice but listed
        // once, and stops the scanner.
        assertEquals("finished 1", events.get(4));
        assertEquals("C0:11:22:33:44:55", ble.getScanResults().getDevices().get(0).getDevice().getAddress());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void scanEndsAtFirstMatchOrTimeOrStop() {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(brush, "ELNERIA-TB01"));
        // With true the scan ends at the first match, without waiting for its period.
        ble.startScan(true, scanCallback);
        FlutterHost.idle(0);
        assertEquals(List.of("started true", "leScan C0:11:22:33:44:55", "scanning C0:11:22:33:44:55", "finished 1"), events);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        events.clear();
        // A filter nothing matches and a 3000 ms period: the timed scan reports scanTimeout true
        // exactly at 3000 ms and never finished.
        ble.setScanFilters("ELNERIA-XX").setScanPeriod(3000);
        ble.startTimedScan(scanCallback);
        FlutterHost.idle(2999);
        assertEquals(List.of("started true"), events);
        FlutterHost.idle(1);
        assertEquals(List.of("started true", "scanTimeout true"), events);

        events.clear();
        ble.startTimedScan(scanCallback);
        FlutterHost.idle(0);
        // stopScan before the period ends reports stop, and no timeout follows even after 5000 ms.
        ble.stopScan();
        FlutterHost.idle(5000);
        assertEquals(List.of("started true", "stop"), events);

        events.clear();
        // With the adapter off the scan still reports, but only started false, and only after
        // idling.
        shadowOf(adapter).setEnabled(false);
        ble.scan(scanCallback);
        assertEquals(List.of(), events);
        FlutterHost.idle(0);
        assertEquals(List.of("started false"), events);
    }

    @Test
    public void connectNotifyWriteAndRead() {
        brushAccepts();
        // Also registers the brush as GATT-connected in the shadow BluetoothManager before
        // isConnected is checked.
        shadowOf((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, brush);
        PkBlueDevice device = connect();
        assertEquals(List.of(), events);
        FlutterHost.idle(0);
        // success 1 means the discovered list holds exactly the one service brushAccepts added.
        assertEquals(List.of("start", "success 1"), events);
        assertEquals(device.getKey(), ble.getConnectedDevices().get(0).getKey());
        assertTrue(ble.isConnected(device));

        events.clear();
        ble.enableNotify(device, SERVICE, NOTIFY, notifyCallback);
        FlutterHost.idle(0);
        assertEquals(List.of("notifying"), events);
        // The enable value must have been written to the descriptor by the time notifying is
        // reported.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt(0).getLatestWrittenBytes());
        BluetoothGatt gatt = ble.getGatt(device);
        // Plays the brush sending a notification through the GATT callback. The bytes reach
        // onCharacteristicChanged unchanged, with 0x51 printed as 81.
        gatt(0).getGattCallback().onCharacteristicChanged(gatt, notifyChar, new byte[]{0x51, 1});
        FlutterHost.idle(0);
        assertEquals("data [81, 1]", events.get(1));

        events.clear();
        ble.write(device, SERVICE, WRITE, new byte[]{0x52, 1, 0}, writeCallback);
        FlutterHost.idle(0);
        // Three bytes fit in one piece, so the write reports piece 1 of 1 with 3 bytes.
        assertEquals(List.of("written 1/1 3"), events);
        assertArrayEquals(new byte[]{0x52, 1, 0}, gatt(0).getLatestWrittenBytes());

        events.clear();
        notifyChar.setValue(new byte[]{7});
        // The read result comes to the notify callback's onCharacteristicChanged, so it appears as
        // data.
        ble.readCharacteristic(device, NOTIFY);
        FlutterHost.idle(0);
        assertEquals(List.of("data [7]"), events);
    }

    @Test
    public void longWriteGoesOutInPiecesOneAfterTheOther() {
        brushAccepts();
        PkBlueDevice device = connect();
        FlutterHost.idle(0);
        events.clear();
        // 45 bytes in pieces of 20 gives 20, 20 and 5: three pieces in all.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        ble.write(device, SERVICE, WRITE, data, writeCallback);
        assertEquals(List.of(), events);
        // The first piece is written at once, before idling; each later piece goes out after the
        // one before it is reported.
        assertArrayEquals(Arrays.copyOfRange(data, 0, 20), gatt(0).getLatestWrittenBytes());
        FlutterHost.idle(0);
        assertEquals(List.of("written 1/3 20", "written 2/3 20", "written 3/3 5"), events);
        assertArrayEquals(Arrays.copyOfRange(data, 40, 45), gatt(0).getLatestWrittenBytes());

        events.clear();
        // A device that was never connected fails the write with a message, and even that waits
        // for the host to idle.
        ble.write(ble.wrapDevice(adapter.getRemoteDevice("C0:11:22:33:44:66")), SERVICE, WRITE, data, writeCallback);
        assertEquals(List.of(), events);
        FlutterHost.idle(0);
        assertEquals(List.of("writeFail This device not connect!"), events);
    }

    /**
     * Connects from scratch, drops the link with the given action, then checks that the brush has
     * no connection and no notify state left. active is whether the drop is reported as one made
     * by the app.
     */
    private void connectThenDrop(Runnable drop, boolean active) {
        events.clear();
        connect();
        FlutterHost.idle(0);
        drop.run();
        FlutterHost.idle(0);
        assertEquals(List.of("start", "success 1", "disconnected " + active), events);
        assertEquals(null, ble.getDeviceConnection(ble.wrapDevice(brush)));
        assertFalse(ble.isNotifying(ble.wrapDevice(brush)));
    }

    @Test
    public void disconnectReleaseAndDrop() {
        brushAccepts();
        connectThenDrop(() -> ble.disconnect(ble.wrapDevice(brush)), true);
        // disconnect also closes the first GATT.
        assertTrue(gatt(0).isClosed());
        // release drops the second connection in the same way.
        connectThenDrop(ble::release, true);
        // The third connection is ended from the brush's side and reported as not active.
        connectThenDrop(() -> gatt(2).notifyDisconnection(brush.getAddress()), false);
    }

    @Test
    public void failedAttemptsAreRetriedThenReported() {
        // Every attempt fails at once with a failing status and a disconnected state.
        shadowOf(brush).setGattConnectionInterceptor(gatt ->
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
        connect();
        FlutterHost.idle(0);
        assertEquals(List.of("start", "fail"), events);
        // One first attempt plus getRetryCount retries, each opening its own GATT, come before the
        // single fail.
        assertEquals(1 + ble.getRetryCount(), shadowOf(brush).getBluetoothGatts().size());

        events.clear();
        // With the adapter off no attempt starts, so fail comes alone, without start.
        shadowOf(adapter).setEnabled(false);
        connect();
        assertEquals(List.of(), events);
        FlutterHost.idle(0);
        assertEquals(List.of("fail"), events);
    }

    @Test
    public void noConnectionWithinTheTimeout() {
        // No interceptor is installed here, so the connection never completes.
        connect();
        FlutterHost.idle(ble.getConnectTimeout() - 1);
        assertEquals(List.of("start"), events);
        FlutterHost.idle(1);
        assertEquals(List.of("start", "timeout true"), events);
        // The GATT of the attempt that timed out is closed.
        assertTrue(gatt(0).isClosed());
    }

    @Test
    public void theFirstConnectionPerKeyIsKept() {
        brushAccepts();
        PkBlueDevice device = connect();
        // A second connect before the first completes gives a second start and success, but the
        // manager keeps the first GATT for the device's key.
        connect();
        FlutterHost.idle(0);
        assertEquals(List.of("start", "start", "success 1", "success 1"), events);
        assertSame(shadowOf(brush).getBluetoothGatts().get(0), ble.getGatt(device));
    }
}
