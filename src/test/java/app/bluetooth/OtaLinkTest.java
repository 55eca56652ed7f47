/*
 * Drives the plugin's OTA method channel end to end under Robolectric. Each test calls methods
 * through FlutterHost and advances the main looper with FlutterHost.idle. It then checks what the
 * Toothbrush recorded on FFC1 and FFC2, and which OTA states arrived on the event channel. setUp
 * writes a fixed firmware file and calls init before every test, so a test only has to connect and
 * start the update. One listener, registered on the first connect, feeds events for the whole
 * test, so states from several sessions pile up in order.
 */
package app.bluetooth;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.Looper;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import otastate.OtaState;
import testsupport.FlutterHost;
import toothbrush.Toothbrush;

/** BluetoothPlugin's OTA channel updating the toothbrush stand-in's firmware. */
@RunWith(RobolectricTestRunner.class)
public class OtaLinkTest {
    /**
     * EVENTS is a prefix: the listener name, such as "otaState_listen" or "bluetoothState_listen",
     * is appended to it.
     */
    private static final String OTA = "com.elneria.bluetooth/toothbrush_coreOTALink_method";
    private static final String EVENTS = "com.elneria.bluetooth/toothbrush_coreOTALink_event/";

    private ToothbrushSetup setup;
    private Toothbrush brush;
    private FlutterHost host;
    /** The firmware file: seven blocks, version 0x0106 in header bytes 4 and 5. */
    private final byte[] file = new byte[7 * 16];
    /**
     * Stays null until the first connect(), which registers the OTA state listener only once, so
     * later connects append to the same list.
     */
    private List<Object> events;

    @Before
    public void setUp() throws IOException {
        setup = new ToothbrushSetup();
        brush = setup.brush;
        host = setup.host;
        // Since 7 and 256 share no factor, all 112 bytes differ, so a block written at a wrong
        // offset shows up when whole files are compared.
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) (i * 7 + 3);
        }
        // The low byte comes first: 0x06 then 0x01 gives 0x0106, which is 262 in decimal, the
        // value initVersionIsComparedWithTheDevices reads back.
        file[4] = 0x06;
        file[5] = 0x01;
        // With force false, init keeps the version check, so a device at the same or a newer
        // version ends in checkFailure.
        init(false);
    }

    /**
     * Rewrites the file on every call and returns the reply, so a caller can check its kind.
     */
    private DartExecutor.Reply init(boolean force) throws IOException {
        File bin = new File(setup.app.getFilesDir(), "firmware.bin");
        Files.write(bin.toPath(), file);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("binPath", bin.getPath());
        arguments.put("force", force);
        return host.call(OTA, "init", arguments);
    }

    /** Scans, connects to the toothbrush as soon as it is found and waits 2 s; events collects all OTA states. */
    private void connect() {
        // Advertising must start before the scan so the device is found within the 100 ms idle
        // below.
        brush.advertise();
        assertEquals(true, host.call(OTA, "startScan", null).value());
        if (events == null) {
            events = host.listen(EVENTS + "otaState_listen");
        }
        FlutterHost.idle(100);
        // The MAC is passed as a bare string argument, not in a map.
        host.call(OTA, "connectDevice", ToothbrushSetup.MAC);
        // Two seconds is enough for a link that answers, but not for a SILENT one: connectTimeout
        // appears only after the extra 4000 ms idle in the failure test.
        FlutterHost.idle(2000);
    }

    private void startCoreOTA() {
        host.call(OTA, "startCoreOTA", null);
        FlutterHost.idle(1500);
    }

    private String states() {
        List<OtaState> states = new ArrayList<>();
        for (Object event : events) {
            // Maps each event's state ordinal back to its OtaState name; List.toString yields the
            // "[a, b]" form the tests compare against.
            states.add(OtaState.values()[(Integer) ((Map<?, ?>) event).get("state")]);
        }
        return states.toString();
    }

    /** The block indexes written to FFC2, in order. */
    private List<Integer> blocksWritten() {
        List<Integer> indexes = new ArrayList<>();
        for (byte[] packet : brush.written(Toothbrush.FFC2)) {
            // Reads the first two packet bytes as a little-endian index, e.g. {2, 0} gives 2.
            indexes.add(packet[0] | packet[1] << 8);
        }
        return indexes;
    }

    @Test
    public void startScanReportsTheDeviceFound() {
        brush.advertise();
        assertEquals(true, host.call(OTA, "startScan", null).value());
        // Registering after startScan but before the idle still catches the discovery, since it is
        // delivered while the looper runs.
        events = host.listen(EVENTS + "otaState_listen");
        FlutterHost.idle(100);
        Map<String, Object> device = new HashMap<>();
        device.put("mac", ToothbrushSetup.MAC);
        device.put("RSSI", -55);
        Map<String, Object> discovered = new HashMap<>();
        discovered.put("state", OtaState.discoverDevice.ordinal());
        discovered.put("currentDevice", new HashMap<>());
        discovered.put("data", device);
        assertEquals(asList(discovered), events);
    }

    @Test
    public void connectDeviceSwitchesNotificationsOnAndSendsTheStartCommand() {
        connect();
        assertEquals("[discoverDevice, connectSuccess, canStartOTA]", states());
        // The first FFC1 write is the single byte 0 sent once notifications are on.
        assertArrayEquals(new byte[]{0}, brush.written(Toothbrush.FFC1).get(0));
    }

    @Test
    public void connectFailureTimeoutAndDisconnectsAreReported() {
        // REFUSE yields connectFail. SILENT yields connectTimeout after the extra idle. A second
        // connect while linked reports manualDisconnect before the new connectSuccess. drop()
        // yields autoDisconnect once idle(0) runs the pending tasks.
        brush.link = Toothbrush.Link.REFUSE;
        connect();
        brush.link = Toothbrush.Link.SILENT;
        connect();
        FlutterHost.idle(4000);
        brush.link = Toothbrush.Link.ANSWER;
        connect();
        connect();
        brush.drop();
        FlutterHost.idle(0);
        assertEquals("[discoverDevice, connectFail, discoverDevice, connectTimeout, discoverDevice, connectSuccess,"
                + " canStartOTA, discoverDevice, manualDisconnect, connectSuccess, canStartOTA, autoDisconnect]", states());
    }

    @Test
    public void startCoreOTASendsTheHeaderThenTheFirmwareInIndexedBlocks() {
        connect();
        startCoreOTA();
        // FFC1 write 0 is the start command and write 1 is the 16-byte header, the file's first
        // block.
        assertArrayEquals(Arrays.copyOf(file, 16), brush.written(Toothbrush.FFC1).get(1));
        assertEquals(asList(0, 1, 2, 3, 4, 5, 6), blocksWritten());
        assertArrayEquals(file, brush.firmware());
        List<Long> percent = new ArrayList<>();
        // Events 0 to 3 are discoverDevice, connectSuccess, canStartOTA and start; the seven
        // progress events follow.
        for (Object event : events.subList(4, 11)) {
            percent.add(Math.round(Double.parseDouble((String) ((Map<?, ?>) event).get("data")) * 100));
        }
        // Exact 3/7 and 6/7 would round to 43 and 86, so the expected 42 and 85 require the
        // reported strings to fall below those fractions.
        assertEquals(asList(14L, 28L, 42L, 57L, 71L, 85L, 100L), percent);
        assertEquals("[discoverDevice, connectSuccess, canStartOTA, start, progress, progress, progress, progress,"
                + " progress, progress, progress, success, manualDisconnect]", states());
    }

    @Test
    public void successComesOnlyOnceTheToothbrushReportsTheNewVersion() {
        // Every block still lands, but the reported version stays old, so the update ends in fail
        // instead of success.
        brush.takesFirmware = false;
        connect();
        startCoreOTA();
        assertArrayEquals(file, brush.firmware());
        assertArrayEquals(new byte[]{0}, brush.written(Toothbrush.FFC1).get(2)); // its version, asked after the blocks
        assertTrue(states(), states().endsWith("progress, fail, manualDisconnect]"));
    }

    @Test
    public void callsAreAnsweredAndAnUnreadableFirmwareFileIsAnError() throws IOException {
        Map<String, Object> missing = new HashMap<>();
        missing.put("binPath", new File(setup.app.getFilesDir(), "missing.bin").getPath());
        missing.put("force", false);
        // A missing file makes init answer error, while the real file answers success.
        List<String> kinds = new ArrayList<>(asList(host.call(OTA, "init", missing).kind(), init(false).kind()));
        brush.advertise();
        host.call(OTA, "startScan", null);
        FlutterHost.idle(100);
        for (String method : new String[]{"connectDevice", "startCoreOTA", "stop", "unknown"}) {
            // Each method gets the MAC as argument; the named ones answer success, and an unknown
            // name answers notImplemented.
            kinds.add(host.call(OTA, method, ToothbrushSetup.MAC).kind());
        }
        assertEquals(asList("error", "success", "success", "success", "success", "notImplemented"), kinds);
    }

    @Test
    public void stopDisconnects() {
        connect();
        // After stop, startCoreOTA writes nothing: FFC1 keeps only the start command and no device
        // stays connected.
        host.call(OTA, "stop", null);
        startCoreOTA();
        assertEquals(1, brush.written(Toothbrush.FFC1).size());
        assertEquals(0, BleManager.getInstance().getConnectedDevices().size());
        connect();
        host.call(OTA, "startCoreOTA", null);
        while (blocksWritten().size() < 3) {
            // Runs one looper task at a time so stop lands after exactly three blocks; an idle
            // would run the whole transfer.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        host.call(OTA, "stop", null);
        FlutterHost.idle(1500);
        assertEquals(asList(0, 1, 2), blocksWritten()); // the update stopped midway: the toothbrush keeps 0x0105
        // Clearing keeps only the third session's states, showing a full update still succeeds
        // after an aborted one.
        events.clear();
        connect();
        startCoreOTA();
        assertEquals("[discoverDevice, connectSuccess, canStartOTA, start, progress, progress, progress, progress,"
                + " progress, progress, progress, success, manualDisconnect]", states());
        assertArrayEquals(file, brush.firmware());
    }

    @Test
    public void bluetoothStateFollowsTheSettingsResult() {
        assertEquals(true, host.call(OTA, "listenBluetoothState", null).value());
        List<Object> states = host.listen(EVENTS + "bluetoothState_listen");
        // The same request code gives state 5 with the adapter on and RESULT_OK, then state 4 once
        // it is disabled and the result is RESULT_CANCELED.
        host.activityBinding.onActivityResult(4226, Activity.RESULT_OK, null);
        FlutterHost.idle(80);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.activityBinding.onActivityResult(4226, Activity.RESULT_CANCELED, null);
        FlutterHost.idle(80);
        assertEquals("[{state=5}, {state=4}]", states.toString());
    }

    @Test
    public void locationStateFollowsThePermissionAndGpsResults() {
        assertEquals(true, host.call(OTA, "observerLocationState", null).value());
        List<Object> states = host.listen("com.elneria.bluetooth/toothbrush_config_event/locationState_listen");
        String[] location = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}; // no background location with them
        assertArrayEquals(location, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        int[] granted = {PERMISSION_GRANTED, PERMISSION_GRANTED};
        int[] denied = {PERMISSION_GRANTED, PERMISSION_DENIED};
        int[][] answers = {granted, denied, denied}; // the second refusal is for good: no rationale due
        for (int i = 0; i < answers.length; i++) {
            // A rationale is due only for the second answer, which separates the first refusal
            // from the final one.
            shadowOf(setup.app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, i == 1);
            host.activityBinding.onRequestPermissionsResult(4227, location, answers[i]);
            FlutterHost.idle(80);
        }
        shadowOf(setup.app).grantPermissions(ACCESS_COARSE_LOCATION);
        // After coarse location is granted, observing again reports 3. The GPS provider on, then
        // off, then gives 2 and 1.
        host.call(OTA, "observerLocationState", null);
        FlutterHost.idle(80);
        for (boolean gps : new boolean[]{true, false}) {
            shadowOf(setup.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
            host.activityBinding.onActivityResult(4224, Activity.RESULT_OK, null);
            FlutterHost.idle(80);
        }
        assertEquals(asList(3, 4, 5, 3, 2, 1), states);
    }

    @Test
    public void initVersionIsComparedWithTheDevices() throws IOException {
        // A device at the file's version, then at a newer one, both end in checkFailure and a
        // disconnect.
        brush.firmwareVersion = 0x0106;
        connect();
        brush.firmwareVersion = 0x0107;
        connect();
        // Event 2 is the first checkFailure; its data carries the device version 0x0106 as the
        // decimal string "262".
        Map<?, ?> same = (Map<?, ?>) ((Map<?, ?>) events.get(2)).get("data");
        assertEquals("262", same.get("firmwareVersion"));
        // With force true, the update starts on connect without startCoreOTA: start follows
        // connectSuccess directly, with no canStartOTA.
        init(true);
        connect();
        FlutterHost.idle(1500);
        assertArrayEquals(file, brush.firmware());
        assertEquals("[discoverDevice, connectSuccess, checkFailure, manualDisconnect, discoverDevice, connectSuccess,"
                + " checkFailure, manualDisconnect, discoverDevice, connectSuccess, start, progress, progress, progress,"
                + " progress, progress, progress, progress, success, manualDisconnect]", states());
    }

    @Test
    public void refusedHeaderIsSentAgainThreeTimesAtMost() {
        // Four rejections use up the start command, the header and three resends, five writes in
        // all. The update then gives up with no further state.
        brush.headerRejections = 4;
        connect();
        startCoreOTA();
        assertEquals(5, brush.written(Toothbrush.FFC1).size());
        assertEquals("[discoverDevice, connectSuccess, canStartOTA]", states());
        host.call(OTA, "stop", null);
        brush.headerRejections = 3;
        connect();
        startCoreOTA();
        // Three rejections still succeed: 5 earlier writes, then the start command, four header
        // tries and the version query, 11 in all.
        assertEquals(11, brush.written(Toothbrush.FFC1).size()); // the last: its version, asked after the blocks
        assertArrayEquals(file, brush.firmware());
    }

    @Test
    public void answerWithAnIndexResendsFromThatBlock() {
        brush.resendAfter = 4;
        brush.resendFrom = 2;
        connect();
        startCoreOTA();
        // Blocks 4 and 5 have already gone out when the answer asks for block 2, so sending
        // restarts at 2 and runs on to 6.
        assertEquals(asList(0, 1, 2, 3, 4, 5, 2, 3, 4, 5, 6), blocksWritten());
        assertArrayEquals(file, brush.firmware());
        assertTrue(states(), states().endsWith("progress, success, manualDisconnect]"));
    }
}
