/*
 * Drives the plug-in's toothbrush record channel against a Toothbrush object through FlutterHost,
 * then compares two things with what each test expects: the events on the recordState_listen
 * channel and the bytes written to FFF2. scan and connect bring the plug-in to a connected state,
 * and records fills the toothbrush with history. record and packets rebuild that history in two
 * forms: the form the handler reports and the form sent over the air. call returns only the events
 * a single method call produced, so it depends on scan having set events first. The last test
 * skips the brush and feeds packets straight into the handler, which it reads by reflection.
 */
package app.bluetooth;

import static android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED;
import static android.bluetooth.BluetoothAdapter.EXTRA_STATE;
import static android.bluetooth.BluetoothAdapter.STATE_OFF;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkrecordlink.ToothbrushRecordHandler;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkrecordlink.module.RecordPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import recordevents.RecordEventType;
import testsupport.FlutterHost;
import toothbrush.Toothbrush;

/** BluetoothPlugin's record channel with the toothbrush stand-in: its jobs, then the history rules. */
@RunWith(RobolectricTestRunner.class)
public class RecordChannelTest {
    private static final String RECORD = "com.elneria.bluetooth/toothbrush_record_method";
    private static final String EVENTS = "com.elneria.bluetooth/toothbrush_record_event/";
    /**
     * Time base for the tests: readRecordData is called with it, and every record's start time is
     * counted back from it in steps of 1000.
     */
    private static final int T = 1_700_000_000;

    private final ToothbrushSetup setup = new ToothbrushSetup();
    private final Toothbrush brush = setup.brush;
    private final FlutterHost host = setup.host;
    /**
     * Each scan replaces this with a fresh listener list; the listener keeps appending to it, and
     * call slices off the newly added tail.
     */
    private List<Object> events;

    /**
     * Scanning starts before listening; 15000 ms of looper time is enough for either the device
     * result or the scan timeout, as the first test shows.
     */
    private void scan() {
        host.call(RECORD, "startScan", null);
        events = host.listen(EVENTS + "recordState_listen");
        FlutterHost.idle(15000);
    }

    /**
     * Advertising must come before the scan so the device is found. The 1100 ms idle covers the
     * one-second delay before connecting, so the connect, version and UTC events have all arrived
     * on return.
     */
    private void connect() {
        brush.advertise();
        scan();
        host.call(RECORD, "connectDevice", ToothbrushSetup.MAC);
        FlutterHost.idle(1100);
    }

    /** Calls a record method; the events it brings within the given time. */
    private List<Object> call(String method, Object arguments, long millis) {
        int before = events.size();
        host.call(RECORD, method, arguments);
        FlutterHost.idle(millis);
        // Copied because subList is a view of a list that the listener keeps growing.
        return new ArrayList<>(events.subList(before, events.size()));
    }

    /**
     * Takes alternating key and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> event(RecordEventType state, Object data) {
        // Every event after a connect has this shape: the state as the enum's ordinal, and the
        // connected toothbrush under currentDevice with RSSI -55.
        return map("state", state.ordinal(), "data", data, "currentDevice", map("mac", ToothbrushSetup.MAC, "RSSI", -55));
    }

    /** The toothbrush holds count records, newest first. */
    private void records(int count) {
        for (int i = 0; i < count; i++) {
            int[] areas = new int[17];
            for (int a = 0; a < 17; a++) {
                // Record i gets areas 10i to 10i+16, so record 2 holds 20 to 36; every record's
                // areas differ, which makes a mix-up visible.
                areas[a] = 10 * i + a;
            }
            // Group ids count from 1 and durations from 120. start(i) falls by 1000 per index,
            // which makes index 0 the newest.
            brush.records.add(new Toothbrush.Record(i + 1, start(i), 120 + i, areas));
        }
    }

    private static long start(int record) {
        // Record 0 starts at T-1000 and record 4 at T-5000.
        return T - 1000 * (record + 1);
    }

    /** The i-th record as the handler reports it. */
    private Map<String, Object> record(int i, int packageNumber, int totalCount) {
        Toothbrush.Record record = brush.records.get(i);
        List<Integer> areas = new ArrayList<>();
        for (int area : record.areas) {
            // The handler reports each area ten times larger, so record 2's first area, 20, is
            // expected as 200.
            areas.add(area * 10);
        }
        return map("packageNumber", packageNumber, "totalCount", totalCount, "modeGroupId", record.groupId,
                "startTime", record.startTime, "endTime", record.startTime + record.duration,
                "mac", ToothbrushSetup.MAC, "areas", areas);
    }

    /** The three 0x59 packets of the i-th record as the toothbrush sends them, numbered from first. */
    private List<byte[]> packets(int i, int first, int total) {
        Toothbrush.Record record = brush.records.get(i);
        List<byte[]> packets = new ArrayList<>();
        for (int part = 0; part < 3; part++) {
            // The header packet is 15 bytes: tag, length, number, total, group id, start time,
            // duration and area 0 (1+1+2+2+1+4+2+2). The others are 20 bytes: tag, length, number
            // and eight areas.
            ByteBuffer packet = ByteBuffer.allocate(part == 0 ? 15 : 20).order(ByteOrder.LITTLE_ENDIAN);
            packet.put((byte) 0x59).put((byte) packet.capacity()).putShort((short) (first + part));
            if (part == 0) {
                // The total goes out as a short, so a count of 300 still fits; the above-255 test
                // relies on this.
                packet.putShort((short) total).put((byte) record.groupId).putInt((int) record.startTime)
                        .putShort((short) record.duration).putShort((short) record.areas[0]);
            }
            for (int a = 0; part > 0 && a < 8; a++) {
                // Part 1 carries areas 1 to 8 and part 2 carries areas 9 to 16, since 8*part-7
                // gives 1 and 9; with area 0 in the header, all 17 are sent.
                packet.putShort((short) record.areas[8 * part - 7 + a]);
            }
            packets.add(packet.array());
        }
        return packets;
    }

    private static byte[] request(int count, long timestamp) {
        // The 8-byte history request as the handler writes it: tag, length 8, count and timestamp,
        // little-endian like the packets.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x58).put((byte) 8).putShort((short) count).putInt((int) timestamp).array();
    }

    private List<byte[]> writes() {
        return brush.written(Toothbrush.FFF2);
    }

    private byte[] lastWrite() {
        return writes().get(writes().size() - 1);
    }

    private ToothbrushRecordHandler handler() {
        // Reads the plug-in's private recordLink field by name, so renaming that field breaks
        // every test that calls this.
        return ReflectionHelpers.getField(setup.plugin, "recordLink");
    }

    @Test
    public void startScanReportsTheToothbrushFoundOrTimeout() {
        // There is no advertisement yet, so this scan can only time out; its events are kept
        // before the second scan replaces the list.
        scan();
        List<Object> timeout = events;
        brush.advertise();
        scan();
        // The timeout is state 1 with no devices, and the find is state 0 with the advertised
        // device; neither carries a currentDevice yet.
        assertEquals(asList(map("state", 1, "data", emptyList(), "currentDevice", map())), timeout);
        assertEquals(asList(map("state", 0, "data", asList(map("mac", ToothbrushSetup.MAC, "RSSI", -55)),
                "currentDevice", map())), events);
    }

    @Test
    public void connectDeviceConnectsAfterASecondThenReadsUtcInfoAndVersion() {
        // These values come back in the version and UTC events below: battery 150 is expected as
        // electricity 3.5, and state 2 as startState.
        brush.battery = 150;
        brush.state = 2;
        brush.firmwareVersion = 0x0190;
        brush.product[5] = (byte) 0x85;
        brush.advertise();
        scan();
        // Nothing arrives within 999 ms because the connect waits a second; the next 100 ms bring
        // the three events.
        assertEquals(emptyList(), call("connectDevice", ToothbrushSetup.MAC, 999));
        FlutterHost.idle(100);
        Map<String, Object> bom = map("version", 1, "bomVersion", 2, "year", 5, "month", 10, "deviceId", 0x123,
                "shortBom", (4 << 10) + (0x56 << 2) + 2, "shortFactoryId", 5);
        // subList(1, ...) skips the scan result; the version event precedes the UTC one.
        assertEquals(asList(event(RecordEventType.connectSuccess, emptyList()), event(RecordEventType.readBleVersion, 0x0190),
                event(RecordEventType.readUTCInfo, map("bom", bom, "mac", ToothbrushSetup.MAC, "electricity", 3.5,
                        "startState", 2))), events.subList(1, events.size()));
    }

    @Test
    public void connectFailureTimeoutAndDisconnectsAreReported() {
        brush.link = Toothbrush.Link.REFUSE;
        connect();
        brush.link = Toothbrush.Link.SILENT;
        // With a silent link, 6000 ms is long enough to see connectTimeout.
        call("connectDevice", ToothbrushSetup.MAC, 6000);
        brush.link = Toothbrush.Link.ANSWER;
        call("connectDevice", ToothbrushSetup.MAC, 1100);
        // A connect while already connected reports manualDisconnect first, then the usual three
        // connect events.
        call("connectDevice", ToothbrushSetup.MAC, 1100);
        // A drop from the device side is reported as autoDisconnect.
        brush.drop();
        call("connectDevice", ToothbrushSetup.MAC, 1100);
        // Without write confirmations the read stays open, so the next drop lands inside it as
        // readDataDisconnect.
        brush.confirmsWrites = false;
        host.call(RECORD, "readRecordData", T);
        brush.drop();
        FlutterHost.idle(0);
        List<RecordEventType> states = new ArrayList<>();
        for (Object event : events) {
            // States are read back through the ordinal, so the enum's order must match the numbers
            // the plug-in sends.
            states.add(RecordEventType.values()[(Integer) ((Map<?, ?>) event).get("state")]);
        }
        String connected = "connectSuccess, readBleVersion, readUTCInfo, ";
        assertEquals("[scanSuccess, connectFail, connectTimeout, " + connected + "manualDisconnect, " + connected
                + "autoDisconnect, " + connected + "readDataStart, readDataDisconnect]", states.toString());
    }

    @Test
    public void readRecordDataSendsTheLatestThreeThenAllRecords() {
        // Record i's header is packet 3i+1, giving 1, 4, 7 and 10; the first three records come
        // with the first end event, all four with the second.
        records(4);
        connect();
        assertEquals(asList(event(RecordEventType.readDataStart, emptyList()),
                event(RecordEventType.readLastesThreeDataEnd, asList(record(0, 1, 4), record(1, 4, 4), record(2, 7, 4))),
                event(RecordEventType.readAllDataEnd, asList(record(0, 1, 4), record(1, 4, 4), record(2, 7, 4), record(3, 10, 4)))),
                call("readRecordData", T, 3000));
        // The read begins with a request for count 0 from timestamp T.
        assertArrayEquals(request(0, T), lastWrite());
    }

    @Test
    public void lostRecordsAreRequestedAgainAndAllSentOnceComplete() {
        records(7);
        // Packets 16 to 18 are record 5's three packets (3*5+1=16), so that record is missing from
        // the first answer.
        brush.lose.addAll(asList(16, 17, 18));
        connect();
        // The re-read record comes back as packet 1 of total 1, and the expected list places it
        // after record 0 by that number.
        assertEquals(asList(event(RecordEventType.readDataStart, emptyList()),
                event(RecordEventType.readLastesThreeDataEnd, asList(record(0, 1, 7), record(1, 4, 7), record(2, 7, 7))),
                event(RecordEventType.readAllDataEnd, asList(record(0, 1, 7), record(5, 1, 1), record(1, 4, 7),
                        record(2, 7, 7), record(3, 10, 7), record(4, 13, 7), record(6, 19, 7)))),
                call("readRecordData", T, 3000));
        // The follow-up asks for one record from start(4)-1, that is T-5001, just below the newer
        // neighbour of the gap; record 5 starts at T-6000.
        assertArrayEquals(request(1, start(4) - 1), lastWrite());
    }

    @Test
    public void aTotalCountAbove255IsReadWhole() {
        // 300 records give packet numbers up to 900 and a total that does not fit in one byte.
        records(300);
        connect();
        List<?> all = (List<?>) ((Map<?, ?>) call("readRecordData", T, 3000).get(2)).get("data");
        assertEquals(asList(300, record(0, 1, 300)), asList(all.size(), all.get(0)));
    }

    @Test
    public void noHistoryPacketWithinTwoSecondsIsATimeout() {
        scan();
        // Before any connect, the timeout event carries an empty currentDevice; it is the second
        // event this call brings.
        assertEquals(map("state", RecordEventType.readLastesThreeDataTimeout.ordinal(), "data", emptyList(), "currentDevice", map()),
                call("readRecordData", T, 2000).get(1)); // before any connect
        connect();
        brush.confirmsWrites = false;
        // Nothing answers unconfirmed writes: at 1999 ms only the start has arrived, and one more
        // ms brings the timeout, so the limit is 2000 ms.
        assertEquals(asList(event(RecordEventType.readDataStart, emptyList())), call("readRecordData", T, 1999));
        FlutterHost.idle(1);
        assertEquals(event(RecordEventType.readLastesThreeDataTimeout, emptyList()), events.get(events.size() - 1));
    }

    private static Map<String, Object> sample(long... values) {
        return map("accelerometer1", values[0], "accelerometer2", values[1], "accelerometer3", values[2],
                "yaw", values[3], "pitch", values[4], "roll", values[5], "area", values[6],
                "electricity", values[7], "packageNumber", values[8]);
    }

    @Test
    public void readRealTimeDataSwitchesTheSamplesOnAndOffAndDecodesThem() {
        // Motion's fifth argument shows up as electricity and its sixth as area, per the samples
        // expected below.
        brush.motion.add(new Toothbrush.Motion(new int[]{8191, -8192, 32767}, -90, 255, -256, 300, 31));
        brush.motion.add(new Toothbrush.Motion(new int[]{0, 4096, -1}, 0, -1, 1, 16383, 0));
        connect();
        List<Object> samples = call("readRealTimeData", true, 100);
        // The switch-on command is 0x5C, length 3, then 0; switching off ends in 1 instead.
        assertArrayEquals(new byte[]{0x5C, 3, 0}, lastWrite());
        for (Object sample : samples) {
            ((Map<?, ?>) ((Map<?, ?>) sample).get("data")).remove("data"); // the raw packet
        }
        // Accelerometer values are expected as the raw ones divided by 4096 and truncated toward
        // zero. So 8191 gives 1, -8192 gives -2, 32767 gives 7, 4096 gives 1 and -1 gives 0;
        // package numbers count 1 and 2.
        assertEquals(asList(event(RecordEventType.realTimeData, sample(1, -2, 7, -90, 255, -256, 31, 300, 1)),
                event(RecordEventType.realTimeData, sample(0, 1, 0, 0, -1, 1, 0, 16383, 2))), samples);
        assertEquals(emptyList(), call("readRealTimeData", false, 100));
        assertArrayEquals(new byte[]{0x5C, 3, 1}, lastWrite());
    }

    @Test
    public void bluetoothStateFollowsTheAdapterAndTheSettingsResult() {
        // Three broadcasts and two settings results yield these four states, in this order.
        assertEquals(asList(4, 5, 5, 4), setup.bluetoothStates(RECORD, EVENTS + "bluetoothState_listen"));
    }

    @Test
    public void stopSwitchesNotificationsOffAndStopsListeningToBluetooth() {
        brush.motion.add(new Toothbrush.Motion(new int[3], 0, 0, 0, 0, 0));
        connect();
        host.call(RECORD, "listenBluetoothState", null);
        List<Object> bluetooth = host.listen(EVENTS + "bluetoothState_listen");
        // After stop and init, the later broadcast reaches no listener. Turning samples on still
        // writes its command, but no sample arrives.
        host.call(RECORD, "stop", null);
        host.call(RECORD, "init", null);
        host.activity.sendBroadcast(new Intent(ACTION_STATE_CHANGED).putExtra(EXTRA_STATE, STATE_OFF));
        assertEquals(emptyList(), call("readRealTimeData", true, 100));
        assertArrayEquals(new byte[]{0x5C, 3, 0}, lastWrite());
        assertEquals(emptyList(), bluetooth);
    }

    @Test
    public void callsAreAnsweredAndStopOrACancelAfterItUnregistersNothingTwice() {
        connect();
        List<String> kinds = new ArrayList<>();
        // Every call is made while connected, including a connect to an empty address and one to
        // the device already connected.
        Object[][] calls = {{"readRealTimeData", false}, {"readRecordData", T}, {"init", null}, {"connectDevice", ""},
                {"connectDevice", ToothbrushSetup.MAC}, {"stop", null}, {"unknown", null}};
        for (Object[] call : calls) {
            kinds.add(host.call(RECORD, (String) call[0], call[1]).kind()); // stop: not listening to Bluetooth
        }
        assertEquals(asList("success", "success", "success", "success", "success", "success", "notImplemented"), kinds);
        // Runs stop and then a cancel on the state channel; the test passes only if neither step
        // throws.
        setup.stopThenCancel(RECORD, EVENTS + "bluetoothState_listen");
    }

    @Test
    public void endMarkerWithoutRecordsEndsTheReadWithNoData() {
        connect();
        // With no records the read ends with readAllDataEnd carrying an empty string rather than a
        // list, and there is no readLastesThreeDataEnd.
        assertEquals(asList(event(RecordEventType.readDataStart, emptyList()), event(RecordEventType.readAllDataEnd, "")),
                call("readRecordData", T, 3000));
    }

    @Test
    public void aWrongCountAtPacketNineRestartsTheRead() {
        records(4);
        // Packet 5 is the middle packet of record 1, which spans packets 4 to 6.
        brush.lose.add(5);
        connect();
        // Within 3000 ms only the start is reported and no end event comes.
        assertEquals(asList(event(RecordEventType.readDataStart, emptyList())), call("readRecordData", T, 3000));
        // the read again, then (the first answer's packets 10 to 12 alone) the three records before them
        assertArrayEquals(new byte[][]{request(0, T), request(0, T), request(3, T - 1)}, writes().subList(1, 4).toArray());
    }

    @Test
    public void wholeRecordsAreGroupedAndLossesCountedByStartTime() {
        records(5);
        connect();
        brush.confirmsWrites = false; // it doesn't answer: the packets are handed over here
        // Five records make packets 1 to 15. Losing 10 drops record 3's header, losing 11 drops a
        // continuation of record 3, and losing 14 and 15 drops record 4's continuations; the last
        // two columns are the expected loss key and its count.
        Object[][] cases = {{asList(10), asList(1, 4, 7, 13), start(2), 1}, // a lost header
                {asList(11), asList(1, 4, 7, 13), start(3) - 1, 0}, // a lost continuation
                {asList(14, 15), asList(1, 4, 7, 10), start(4) - 1, 0}}; // a loss at the end
        for (Object[] lost : cases) {
            // Each case starts a new read before its packets are fed in.
            host.call(RECORD, "readRecordData", T);
            for (int i = 0; i < 5; i++) {
                for (byte[] packet : packets(i, 3 * i + 1, 5)) {
                    // packet[2] is the low byte of the packet number, which is enough while
                    // numbers stay below 128.
                    if (!((List<?>) lost[0]).contains((int) packet[2])) {
                        handler().dispatchPacket(packet);
                    }
                }
            }
            List<Integer> headers = new ArrayList<>();
            // Packets are grouped in threes; a record with a lost part is left out, as the
            // expected header numbers show.
            for (RecordPacket record : handler().groupPacketsByPattern(3)) {
                headers.add(record.getPackageNumber());
            }
            assertEquals(lost[1], headers);
            // The key is a start time as text, such as start(2) for record 3's lost header or
            // start(3)-1 for its lost continuation.
            assertEquals(singletonMap(String.valueOf(lost[2]), lost[3]), handler().findLostPacketCounts(3));
        }
    }
}
