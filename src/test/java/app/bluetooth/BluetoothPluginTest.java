/*
 * Runs BluetoothPlugin under Robolectric through FlutterHost: it calls the method channels and
 * collects what the event channels send, against the Toothbrush object from ToothbrushSetup, which
 * advertises, answers connects and records every write per characteristic. FlutterHost.idle
 * advances time, so delays such as the 15 s scan, the one-second connect wait and the write
 * confirmations are checked to the millisecond. Lists from host.listen keep growing as events
 * arrive. The scan, connect and command helpers build up state in the events field, so each test
 * starts from a fresh setup.
 */
package app.bluetooth;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import state.ConfigState;
import testsupport.FlutterHost;
import toothbrush.Toothbrush;

/**
 * BluetoothPlugin attached as Flutter attaches it, with the toothbrush stand-in: the common helper
 * and the config channel.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    private static final String MAC = ToothbrushSetup.MAC;
    private static final String COMMON = "com.elneria.bluetooth/toothbrush_common_helper";
    private static final String CONFIG = "com.elneria.bluetooth/toothbrush_config_method";
    /**
     * Each event channel listened to is this prefix plus its name, such as settingState_listen.
     */
    private static final String EVENTS = "com.elneria.bluetooth/toothbrush_config_event/";
    /**
     * The Android 12 permissions the plug-in asks for together, in this order.
     */
    private static final String[] NEARBY = {BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE};

    private ToothbrushSetup setup;
    private Application app;
    private BluetoothAdapter adapter;
    private Toothbrush brush;
    private FlutterHost host;
    /**
     * Set by scan() to the configState_listen list, which keeps growing through later calls.
     */
    private List<Object> events;

    @Before
    public void setUp() {
        // A new setup per test, so adapter state, granted permissions and the toothbrush's
        // settings never carry over between tests.
        setup = new ToothbrushSetup();
        app = setup.app;
        adapter = setup.adapter;
        brush = setup.brush;
        host = setup.host;
    }

    @Test
    public void attachAnswersTheFourChannelsConfiguresBleAndSetsUpTheLog() throws IOException {
        for (String channel : new String[]{CONFIG, "com.elneria.bluetooth/toothbrush_record_method",
                "com.elneria.bluetooth/toothbrush_coreOTALink_method"}) {
            // true from listenBluetoothState on each of the three method channels shows each is
            // registered; the fourth channel, the common helper, answers just below.
            assertEquals(true, host.call(channel, "listenBluetoothState", null).value());
        }
        // 5 with the adapter on from the setup; commonHelperGivesTheStateCodes shows 4 once it is
        // off.
        assertEquals(5, host.call(COMMON, "checkBluetoothState", null).value());
        BleManager ble = BleManager.getInstance();
        assertSame(app, ble.getContext());
        assertEquals(5000, ble.getConnectTimeout());
        assertEquals(15000, ble.getOperationTimeout());
        assertEquals(0, ble.getScanRetryCount());
        assertEquals(5000, ble.getScanInterval());
        // The Logan file lies in logan_v1 under the activity's external files, and must already
        // hold the common call just made.
        File[] logs = new File(host.activity.getExternalFilesDir(null), "logan_v1").listFiles();
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("\"checkBluetoothState\""));
    }

    @Test
    public void anEngineWithoutAnActivityDetaches() {
        // Passes if detaching this engine throws nothing, with no activity ever bound.
        new BluetoothPlugin().onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(host.engine));
    }

    @Test
    public void commonHelperGivesTheStateCodes() {
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Adapter on, no permissions, GPS off: Bluetooth 5, location 1, gps 1, nearby 2, and
        // Android 12 or above is true.
        assertEquals(asList(5, 1, 1, 2, true), commonStates());
        shadowOf(adapter).setEnabled(false);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the adapter off and GPS on, Bluetooth becomes 4, location 4 and gps 2, so the
        // location code also follows the GPS provider.
        assertEquals(asList(4, 4, 2, 2, true), commonStates());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(NEARBY);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Without the BLE feature, Bluetooth gives 2 even though the adapter is off; the granted
        // permissions turn location to 3 and nearby to 1.
        assertEquals(asList(2, 3, 2, 1, true), commonStates());
    }

    /**
     * Collects the five common-helper answers in a fixed order, so one assertEquals covers them
     * all.
     */
    private List<Object> commonStates() {
        List<Object> states = new ArrayList<>();
        for (String method : new String[]{"checkBluetoothState", "checkLocationState", "checkgpsState",
                "checkNearbyDevicesState", "isAndroid12AndroidAbove"}) {
            states.add(host.call(COMMON, method, null).value());
        }
        return states;
    }

    @Test
    public void settingsCallsStartTheirScreens() {
        ShadowActivity activity = shadowOf(host.activity);
        // Each row holds the method, the expected intent action, the expected data URI or null,
        // and the request code; -1 is what a plain startActivity records.
        Object[][] screens = {{"openBlutoothSetting", Settings.ACTION_BLUETOOTH_SETTINGS, null, -1},
                {"openLocationSetting", Settings.ACTION_LOCATION_SOURCE_SETTINGS, null, 0x1080},
                {"jumpToPermissionSetting", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:" + app.getPackageName(), 0x1081},
                {"jumpToSetting", Settings.ACTION_BLUETOOTH_SETTINGS, null, 0x1082}};
        for (Object[] screen : screens) {
            host.call(COMMON, (String) screen[0], null);
            ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
            // subList(1, 4) drops the method name, leaving the three expected values in the order
            // they are read here.
            assertEquals(asList(screen).subList(1, 4), asList(started.intent.getAction(),
                    started.intent.getData() == null ? null : started.intent.getData().toString(), started.requestCode));
        }
    }

    @Test
    public void permissionSettingResultGivesTheLocationCode() {
        assertEquals(true, host.call(COMMON, "openPermissionSetting", null).value());
        List<Object> states = host.listen(EVENTS + "settingState_listen");
        // A 0x1082 result must send nothing on this channel; only the 0x1081 results bring events.
        host.activityBinding.onActivityResult(0x1082, Activity.RESULT_OK, null);
        host.activityBinding.onActivityResult(0x1081, Activity.RESULT_OK, null);
        // The 80 ms lets the posted event reach the list before the next step.
        FlutterHost.idle(80);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        host.activityBinding.onActivityResult(0x1081, Activity.RESULT_OK, null);
        FlutterHost.idle(80);
        // 4 without and 3 with the fine location grant, one event for each 0x1081 result.
        assertEquals(asList(4, 3), states);
    }

    @Test
    public void bluetoothStateFollowsTheAdapterAndTheSettingsResult() {
        // Only the four codes that ToothbrushSetup.bluetoothStates drives out are checked here.
        assertEquals(asList(4, 5, 5, 4), setup.bluetoothStates(CONFIG, EVENTS + "bluetoothState_listen"));
    }

    @Test
    public void permissionResultsGiveTheNearbyAndLocationCodes() {
        assertEquals(true, host.call(CONFIG, "observerNearbyDevicesState", null).value());
        List<Object> nearby = host.listen(EVENTS + "nearbyDeviceState_listen");
        answerPermissions();
        // Granted, refused, then refused for good give the nearby codes 1, 2 and 3.
        assertEquals(asList(1, 2, 3), nearby);

        assertEquals(true, host.call(CONFIG, "observerLocationState", null).value());
        List<Object> location = host.listen(EVENTS + "locationState_listen");
        answerPermissions();
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        host.call(CONFIG, "observerLocationState", null);
        FlutterHost.idle(80);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        for (boolean gps : new boolean[]{true, false}) {
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
            host.activityBinding.onActivityResult(4224, Activity.RESULT_OK, null);
            FlutterHost.idle(80);
        }
        // The three answers give the location codes 3, 4 and 5, and the coarse grant gives 3. Then
        // each 4224 result re-reads GPS: 2 with it on, 1 with it off.
        assertEquals(asList(3, 4, 5, 3, 2, 1), location);

        shadowOf(app).grantPermissions(NEARBY);
        host.call(CONFIG, "observerNearbyDevicesState", null);
        FlutterHost.idle(80);
        // With the permissions already granted, a new observerNearbyDevicesState sends 1 at once.
        assertEquals(asList(1, 2, 3, 1), nearby);
    }

    /** The user grants the Android 12 permissions asked for, then refuses them, then refuses them for good. */
    private void answerPermissions() {
        // Both observers ask for the nearby permissions on the test's default SDK; on Android 11,
        // location asks for coarse and fine instead.
        assertArrayEquals(NEARBY, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
        int[][] answers = {{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED},
                {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED},
                {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED}};
        for (int i = 0; i < answers.length; i++) {
            // The rationale flag is on only for the second answer; that alone tells a plain
            // refusal from a refusal for good with the same denied array.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(BLUETOOTH_CONNECT, i == 1);
            host.activityBinding.onRequestPermissionsResult(4227, NEARBY, answers[i]);
            FlutterHost.idle(80);
        }
    }

    /** Scans (its 15 s) with the config channel listened to. */
    private void scan() {
        assertEquals(true, host.call(CONFIG, "startScan", null).value());
        events = host.listen(EVENTS + "configState_listen");
        // idle(15000) runs the scan out, so its result event has arrived when this returns.
        FlutterHost.idle(15000);
    }

    @Test
    public void startScanReportsTheToothbrushesFoundOrTimeout() {
        scan();
        // The first scan ended before anything advertised, so it timed out with an empty list. The
        // second sees both devices but reports only the toothbrush, as the name filter drops
        // OTHER-01.
        brush.advertise();
        new Toothbrush("OTHER-01", "C0:11:22:33:44:66").advertise();
        List<Object> timeout = events;
        scan();
        assertEquals(asList(event(ConfigState.scanTimeout, emptyList(), new HashMap<>())), timeout);
        assertEquals(asList(event(ConfigState.scanSuccess, asList(device()), new HashMap<>())), events);
    }

    private static Map<String, Object> device() {
        Map<String, Object> device = new HashMap<>();
        device.put("mac", MAC);
        // The RSSI every expected event reports for the toothbrush.
        device.put("RSSI", -55);
        return device;
    }

    /**
     * Builds the map every config event has: the state's ordinal, its data and the device it
     * concerns.
     */
    private static Map<String, Object> event(ConfigState state, Object data, Map<String, Object> device) {
        Map<String, Object> event = new HashMap<>();
        event.put("state", state.ordinal());
        event.put("data", data);
        event.put("currentDevice", device);
        return event;
    }

    /**
     * Reduces events to their state codes, for order checks that ignore the data.
     */
    private static List<Integer> states(List<Object> events) {
        List<Integer> states = new ArrayList<>();
        for (Object event : events) {
            states.add((Integer) ((Map<?, ?>) event).get("state"));
        }
        return states;
    }

    /** Scans, then connects to the toothbrush; its answers within 1.1 s are in events. */
    private void connect() {
        brush.advertise();
        scan();
        host.call(CONFIG, "connectDevice", MAC);
        // 1100 ms covers the one-second connect wait and the version and UTC reads that follow it.
        FlutterHost.idle(1100);
    }

    @Test
    public void connectDeviceConnectsAfterASecondThenReadsVersionAndUtcInfo() {
        brush.firmwareVersion = 0x0190;
        brush.advertise();
        scan();
        host.call(CONFIG, "connectDevice", MAC);
        FlutterHost.idle(999);
        // Only scanSuccess so far: the connect has not yet started at 999 ms.
        assertEquals(1, events.size());
        FlutterHost.idle(100);
        assertEquals(asList(ConfigState.scanSuccess.ordinal(), ConfigState.connectSuccess.ordinal(),
                ConfigState.readBleVersion.ordinal(), ConfigState.readUTCInfo.ordinal()), states(events));
        // 0x0190, set as firmwareVersion, comes back unchanged as the readBleVersion data.
        assertEquals(event(ConfigState.readBleVersion, 0x0190, device()), events.get(2));
        // The version read writes a single zero byte to FFC1.
        assertArrayEquals(new byte[]{0}, brush.written(Toothbrush.FFC1).get(0));
        byte[] handshake = brush.written(Toothbrush.FFF2).get(0);
        long now = System.currentTimeMillis() / 1000;
        // The connect's first FFF2 write starts 0x50, 0x06 with byte 6 at 0, the same packet
        // writeHandedness sends with its value there. brush.clock is the time the toothbrush took
        // from it, in seconds.
        assertEquals(asList(0x50, 0x06, 0), asList((int) handshake[0], (int) handshake[1], (int) handshake[6]));
        assertTrue(brush.clock + " " + now, Math.abs(brush.clock - now) < 5);
    }

    @Test
    public void utcInfoIsDecodedFromThe0x51Reply() {
        brush.product = new byte[]{0x13, (byte) 0x9C, (byte) 0xAB, (byte) 0xC2, 0x34, (byte) 0xC5};
        brush.battery = 150;
        brush.state = 2;
        connect();
        Map<String, Object> product = new HashMap<>();
        Object[] fields = {"version", 1, "bomVersion", 3, "year", 9, "month", 12, "deviceId", 0xABC,
                "shortBom", (2 << 10) + (0x34 << 2) + 3, "shortFactoryId", 5};
        for (int i = 0; i < fields.length; i += 2) {
            product.put((String) fields[i], fields[i + 1]);
        }
        Map<String, Object> info = new HashMap<>();
        info.put("", product);
        info.put("mac", MAC);
        // Battery 150 becomes electricity 150 × 0.01 + 2 = 3.5.
        info.put("electricity", 150 * 0.01 + 2);
        info.put("startState", 2);
        assertEquals(event(ConfigState.readUTCInfo, info, device()), events.get(3));

        // With the first product byte changed, the product map comes back empty, and
        // writeHandedness still succeeds afterwards.
        brush.product[0] = 0x23;
        host.call(CONFIG, "connectDevice", MAC);
        FlutterHost.idle(1100);
        info.put("", new HashMap<>());
        assertEquals(event(ConfigState.readUTCInfo, info, device()), events.get(events.size() - 1));
        assertEquals(asList(ConfigState.writeHandednessSuccess.ordinal()), command("writeHandedness", 30));
    }

    @Test
    public void connectFailureTimeoutAndDisconnectsAreReported() {
        brush.link = Toothbrush.Link.REFUSE;
        connect();
        brush.link = Toothbrush.Link.SILENT;
        host.call(CONFIG, "connectDevice", MAC);
        // 6000 ms passes the 5000 ms connect timeout set on attach, so this gives connectTimeout.
        FlutterHost.idle(6000);
        brush.link = Toothbrush.Link.ANSWER;
        host.call(CONFIG, "connectDevice", MAC);
        FlutterHost.idle(1100);
        // Connecting while already connected ends the old link first, reported as
        // manualDisconnect.
        host.call(CONFIG, "connectDevice", MAC);
        FlutterHost.idle(1100);
        // A link dropped by the toothbrush gives autoDisconnect.
        brush.drop();
        FlutterHost.idle(0);
        assertEquals(asList(ConfigState.scanSuccess, ConfigState.connectFail, ConfigState.connectTimeout,
                ConfigState.connectSuccess, ConfigState.readBleVersion, ConfigState.readUTCInfo,
                ConfigState.manualDisconnect, ConfigState.connectSuccess, ConfigState.readBleVersion,
                ConfigState.readUTCInfo, ConfigState.autoDisconnect).toString(), names(events));
    }

    /**
     * Names read better than ordinals in a failure message.
     */
    private static String names(List<Object> events) {
        List<ConfigState> names = new ArrayList<>();
        for (int state : states(events)) {
            names.add(ConfigState.values()[state]);
        }
        return names.toString();
    }

    @Test
    public void stopSwitchesNotificationsOffAndStopsListeningToBluetooth() {
        connect();
        host.call(CONFIG, "listenBluetoothState", null);
        List<Object> bluetooth = host.listen(EVENTS + "bluetoothState_listen");
        int before = events.size();
        // After stop, openLongBroadcast is still written but its answer sends no event, and the
        // Bluetooth-off broadcast reaches no listener.
        host.call(CONFIG, "stop", null);
        host.call(CONFIG, "openLongBroadcast", true);
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        FlutterHost.idle(3000);
        // This is openLongBroadcast(true); openLongBroadcastIsAnswered shows that false writes
        // 0x00.
        assertArrayEquals(new byte[]{0x5E, 0x03, 0x01}, lastWrite());
        assertEquals(before, events.size());
        assertEquals(emptyList(), bluetooth);
    }

    /** Calls a config method on the connected toothbrush; the states it brings within 100 ms. */
    private List<Integer> command(String method, Object arguments) {
        // Counts from the current end of events, so only this call's states are returned.
        int before = events.size();
        host.call(CONFIG, method, arguments);
        FlutterHost.idle(100);
        return states(events.subList(before, events.size()));
    }

    private byte[] lastWrite() {
        List<byte[]> written = brush.written(Toothbrush.FFF2);
        return written.get(written.size() - 1);
    }

    @Test
    public void controlTheLightWritesTheLightBits() {
        connect();
        // Each row holds the four flags and the byte they make: each flag is one bit from 1 to 8,
        // and all four together give 15.
        Object[][] lights = {{true, false, false, false, 1}, {false, true, false, false, 2},
                {false, false, true, false, 4}, {false, false, false, true, 8}, {true, true, true, true, 15}};
        for (Object[] light : lights) {
            assertEquals(emptyList(), command("controlTheLight", asList(light).subList(0, 4)));
            assertArrayEquals(new byte[]{0x52, 0x04, 0x01, (byte) (int) light[4]}, lastWrite());
        }
        int count = brush.written(Toothbrush.FFF2).size();
        // A list of three flags is refused: nothing is written, even 2 s later.
        command("controlTheLight", asList(true, true, true));
        FlutterHost.idle(2000);
        assertEquals(count, brush.written(Toothbrush.FFF2).size());
    }

    @Test
    public void openLongBroadcastIsAnswered() {
        connect();
        assertEquals(asList(ConfigState.openLongBroadcastSuccess.ordinal()), command("openLongBroadcast", false));
        assertArrayEquals(new byte[]{0x5E, 0x03, 0x00}, lastWrite());
    }

    @Test
    public void sixAxisCalibrationIsAnswered() {
        connect();
        assertEquals(asList(ConfigState.sixAxisCalibrationSuccess.ordinal()), command("sixAxisCalibration", null));
        assertArrayEquals(new byte[]{0x60, 0x02}, lastWrite());
    }

    @Test
    public void writeTeethTimeIsAnswered() {
        connect();
        assertEquals(asList(ConfigState.writeTimeSuccess.ordinal()), command("writeTeethTime", 300));
        // 300 is written low byte first: 300 = 0x012C gives 0x2C, 0x01.
        assertArrayEquals(new byte[]{0x62, 0x04, 0x2C, 0x01}, lastWrite());
    }

    @Test
    public void writeHandednessIsAnswered() {
        connect();
        assertEquals(asList(ConfigState.writeHandednessSuccess.ordinal()), command("writeHandedness", 30));
        byte[] written = lastWrite();
        // The handedness value lands in byte 6, where the connect's packet had 0.
        assertEquals(asList(0x50, 0x06, 30), asList((int) written[0], (int) written[1], (int) written[6]));
    }

    private static Map<String, Object> group(Object groupId, Object frequency, Object dutyRatio) {
        Map<String, Object> group = new HashMap<>();
        group.put("groupId", groupId);
        group.put("frequency", frequency);
        group.put("dutyRatio", dutyRatio);
        return group;
    }

    @Test
    public void writeModeGroupSendsItsPacketsAndEndPacket() {
        connect();
        int before = brush.written(Toothbrush.FFF2).size();
        Integer success = ConfigState.writeGroupSuccess.ordinal();
        assertEquals(asList(success, success, success, success, success), command("writeModeGroup",
                group(3, asList(asList(200, 300), asList(400)), asList(asList(50, 60), asList(70)))));
        List<byte[]> packets = brush.written(Toothbrush.FFF2).subList(before, before + 5);
        // Each packet starts with its number and the group id 3. Then come the frequencies 200,
        // 300 and 400 and the duty ratios 50, 60 and 70, each halved, two packets per pair of
        // lists, padded to 20 bytes. The 4-byte end packet follows as number 5.
        byte[][] expected = {{1, 3, 100, (byte) 150}, {2, 3, 25, 30}, {3, 3, (byte) 200, 0}, {4, 3, 35, 0}};
        for (int i = 0; i < 4; i++) {
            byte[] packet = new byte[20];
            packet[0] = 0x56;
            packet[1] = 0x14;
            System.arraycopy(expected[i], 0, packet, 2, 4);
            assertArrayEquals(packet, packets.get(i));
        }
        assertArrayEquals(new byte[]{0x56, 0x04, 5, 3}, packets.get(4));
    }

    @Test
    public void writeModeGroupChecksItsArguments() {
        connect();
        List<Integer> one = asList(100);
        // Refused: null arguments, any missing field, empty lists, three lists, frequency and duty
        // lists of different lengths, and group id 0. None of them writes anything.
        Object[] refused = {null, group(null, asList(one), asList(one)), group(1, null, asList(one)),
                group(1, asList(one), null), group(1, emptyList(), emptyList()),
                group(1, asList(one, one, one), asList(one, one, one)), group(1, asList(one), asList(one, one)),
                group(0, asList(one), asList(one))};
        int count = brush.written(Toothbrush.FFF2).size();
        for (Object arguments : refused) {
            assertEquals(emptyList(), command("writeModeGroup", arguments));
        }
        assertEquals(count, brush.written(Toothbrush.FFF2).size());
        command("writeModeGroup", group(256, asList(one), asList(one)));
        // Group id 256 still writes; with one list each, its end packet is number 3.
        assertArrayEquals(new byte[]{0x56, 0x04, 3, 4}, lastWrite());
    }

    @Test
    public void writesRefusedOrNeverConfirmedGiveTheFailStates() {
        // Every write is refused by the toothbrush, so each command reports its fail state at
        // once.
        brush.writeStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
        connect();
        List<Integer> refused = new ArrayList<>();
        for (Object[] call : failingCommands()) {
            refused.addAll(command((String) call[0], call[1]));
        }
        brush.writeStatus = BluetoothGatt.GATT_SUCCESS;
        // Writes succeed but are never answered, so each command reports nothing at first and its
        // fail state within the next 2 s.
        brush.confirmsWrites = false;
        host.call(CONFIG, "connectDevice", MAC);
        FlutterHost.idle(3100);
        List<Integer> unconfirmed = new ArrayList<>();
        for (Object[] call : failingCommands()) {
            assertEquals(emptyList(), command((String) call[0], call[1]));
            int before = events.size();
            FlutterHost.idle(2000);
            unconfirmed.addAll(states(events.subList(before, events.size())));
        }
        List<Integer> fails = asList(ConfigState.writeHandednessFail.ordinal(), ConfigState.openLongBroadcastFail.ordinal(), ConfigState.sixAxisCalibrationFail.ordinal(),
                ConfigState.writeTimeFail.ordinal(), ConfigState.writeGroupFail.ordinal());
        assertEquals(fails, refused);
        // every group packet (frequency, duty ratio, end) waits for its answer
        assertEquals(fails, unconfirmed.subList(0, 5));
        assertEquals(asList(fails.get(4), fails.get(4)), unconfirmed.subList(5, unconfirmed.size()));
        // the connects' clock writes, refused and never confirmed, give no writeHandednessFail
        assertEquals(2, Collections.frequency(states(events), ConfigState.writeHandednessFail.ordinal()));
    }

    @Test
    public void aReconnectCancelsTheCalibrationTimeout() {
        connect();
        brush.confirmsWrites = false;
        host.call(CONFIG, "sixAxisCalibration", null);
        // The 3 s wait is longer than the 2 s that unconfirmed commands need to fail, so a
        // surviving calibration timeout would have fired.
        host.call(CONFIG, "connectDevice", MAC);
        FlutterHost.idle(3000);
        assertFalse(states(events).contains(ConfigState.sixAxisCalibrationFail.ordinal()));
    }

    private static Object[][] failingCommands() {
        return new Object[][]{{"writeHandedness", 30}, {"openLongBroadcast", true}, {"sixAxisCalibration", null}, {"writeTeethTime", 150},
                {"writeModeGroup", group(1, asList(asList(100)), asList(asList(100)))}};
    }

    @Test
    public void callsAreAnsweredAndStopOrACancelAfterItUnregistersNothingTwice() {
        connect();
        Object[][] calls = {{"init", null}, {"controlTheLight", asList(true, false, false, false)}, {"controlTheLight", asList(true)},
                {"openLongBroadcast", true}, {"sixAxisCalibration", null}, {"writeTeethTime", 150}, {"writeHandedness", 30},
                {"writeModeGroup", group(1, asList(asList(100)), asList(asList(100)))}, {"connectDevice", ""},
                {"connectDevice", MAC}, {"stop", null}}; // stop: not listening to Bluetooth
        for (Object[] call : calls) {
            // Every call must answer success, even refused ones such as controlTheLight with a
            // single flag.
            assertEquals((String) call[0], "success", host.call(CONFIG, (String) call[0], call[1]).kind());
        }
        setup.stopThenCancel(CONFIG, EVENTS + "bluetoothState_listen");
    }

    @Test
    public void locationIsAskedWithoutBackgroundLocationOnAndroid11() {
        // On Android 11, location asks for coarse and fine location instead of the nearby
        // permissions the default SDK asks for.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        host.call(CONFIG, "observerLocationState", null);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }
}
