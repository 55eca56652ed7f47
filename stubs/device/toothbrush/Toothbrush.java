// Stand-in for the toothbrush (a device, not to be had here): it advertises on Robolectric's LE
// scanner shadow, takes connections on its GATT shadow, offers FFF0 (FFF1 notify, FFF2 write) and
// FFC0 (FFC1, FFC2), and answers what is written with the packets the handlers parse, computed
// from what it was sent and what it holds (records, motion samples, firmware version).
package toothbrush;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class Toothbrush {
    public static final UUID FFF0 = uuid("fff0"), FFF1 = uuid("fff1"), FFF2 = uuid("fff2");
    public static final UUID FFC0 = uuid("ffc0"), FFC1 = uuid("ffc1"), FFC2 = uuid("ffc2");
    private static final UUID CCCD = uuid("2902");

    /** How it meets a connection: it takes it, refuses it (GATT error 133), or stays silent. */
    public enum Link { ANSWER, REFUSE, SILENT }

    public final String name;
    public final String mac;
    public final BluetoothDevice device;

    // What it holds
    public int rssi = -55;
    public Link link = Link.ANSWER;
    /** The status it answers write requests with (0: taken); none at all when it doesn't confirm. */
    public int writeStatus = BluetoothGatt.GATT_SUCCESS;
    public boolean confirmsWrites = true;
    /** Bytes 12 to 17 of the 0x51 reply: product version and bom, year and month, device id, bom. */
    public byte[] product = {0x12, 0x5A, 0x12, 0x34, 0x56, 0x05};
    /** Battery voltage in 10 mV steps above 2 V. */
    public int battery = 120;
    public int state = 1;
    public int firmwareVersion = 0x0105;
    /** Brushing records, newest first as it sends them. */
    public final List<Record> records = new ArrayList<>();
    /** History packet numbers it leaves out, each once. */
    public final Set<Integer> lose = Collections.synchronizedSet(new HashSet<>());
    public final List<Motion> motion = new ArrayList<>();
    /** How many firmware headers it answers with a non-zero index before it takes one. */
    public int headerRejections;
    /** After the block with index resendAfter it asks once for the blocks again from resendFrom. */
    public int resendAfter = -1;
    public int resendFrom;
    /**
     * Whether it runs the firmware blocks it received (its version then is block 0's bytes 4 and 5) or keeps its own.
     * It takes them only when asked its version on the connection that wrote them, as the phone does after the
     * last block; a stopped update leaves it its old firmware.
     */
    public boolean takesFirmware = true;

    // What it was sent
    public final Map<UUID, List<byte[]>> written = Collections.synchronizedMap(new TreeMap<>());
    public final Map<Integer, byte[]> blocks = Collections.synchronizedMap(new TreeMap<>());
    /** Its clock, as the last 0x50 set it. */
    public long clock;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private boolean blocksOnThisLink;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new TreeMap<>();

    public static class Record {
        public final int groupId;
        public final long startTime;
        public final int duration;
        /** The 17 areas' times as it counts them (the handler reports ten times each). */
        public final int[] areas;

        public Record(int groupId, long startTime, int duration, int... areas) {
            this.groupId = groupId;
            this.startTime = startTime;
            this.duration = duration;
            this.areas = areas;
        }
    }

    /** A real-time sample: raw accelerometers, angles (9-bit signed), motor current, area. */
    public static class Motion {
        public final int[] acc;
        public final int yaw, pitch, roll, electricity, area;

        public Motion(int[] acc, int yaw, int pitch, int roll, int electricity, int area) {
            this.acc = acc;
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
            this.electricity = electricity;
            this.area = area;
        }
    }

    public Toothbrush(String name, String mac) {
        this.name = name;
        this.mac = mac;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Advertises its name and, after AA55, its MAC; the adapter must be on. */
    public void advertise() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(name.length() + 1);
        record.write(0x09);
        record.write(name.getBytes(), 0, name.length());
        record.write(9);
        record.write(0xFF);
        record.write(0xAA);
        record.write(0x55);
        record.write(macBytes(), 0, 6);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /** The link drops from its side (out of range, switched off). */
    public void drop() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    /** The firmware blocks received, joined in index order. */
    public byte[] firmware() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] block : blocks.values()) {
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }

    public List<byte[]> written(UUID characteristic) {
        List<byte[]> list = written.get(characteristic);
        return list == null ? new ArrayList<>() : list;
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        blocksOnThisLink = false;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        characteristics.clear();
        shadow.addDiscoverableService(service(shadow, FFF0, FFF1, FFF2));
        shadow.addDiscoverableService(service(shadow, FFC0, FFC1, FFC2));
        BluetoothGattCallback callback = phone;
        main.post(() -> {
            if (link == Link.ANSWER) {
                shadow.notifyConnection(mac);
            } else if (link == Link.REFUSE) {
                callback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private BluetoothGattService service(ShadowBluetoothGatt shadow, UUID uuid, UUID notify, UUID write) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID characteristicUuid : new UUID[]{notify, write}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
            characteristics.put(characteristicUuid, characteristic);
        }
        return service;
    }

    /** What it sends back for a write. */
    private void answer(UUID to, byte[] value) {
        if (FFF2.equals(to)) {
            command(value);
        } else if (FFC1.equals(to) && value.length == 1 && value[0] == 0) {
            if (takesFirmware && blocksOnThisLink && blocks.containsKey(0)) {
                firmwareVersion = u16(blocks.get(0), 4);
            }
            byte[] version = new byte[10];
            version[0] = (byte) firmwareVersion;
            version[1] = (byte) (firmwareVersion >> 8);
            notify(FFC1, version);
        } else if (FFC1.equals(to) && value.length == 16) {
            notify(FFC2, headerRejections-- > 0 ? new byte[]{1, 0} : new byte[]{0, 0});
        } else if (FFC2.equals(to) && value.length >= 2) {
            int index = u16(value, 0);
            blocksOnThisLink = true;
            blocks.put(index, Arrays.copyOfRange(value, 2, value.length));
            if (index == resendAfter) {
                resendAfter = -1;
                notify(FFC2, new byte[]{(byte) resendFrom, (byte) (resendFrom >> 8)});
            }
        }
    }

    private void command(byte[] value) {
        switch (value[0]) {
            case 0x50:
                clock = u16(value, 2) + ((long) u16(value, 4) << 16);
                byte[] info = new byte[20];
                info[0] = 0x51;
                info[1] = 20;
                System.arraycopy(macBytes(), 0, info, 2, 6);
                System.arraycopy(value, 2, info, 8, 4);
                System.arraycopy(product, 0, info, 12, 6);
                info[18] = (byte) battery;
                info[19] = (byte) state;
                notify(FFF1, info);
                break;
            case 0x56:
                notify(FFF1, new byte[]{0x57, 0x04, value[2], 1});
                break;
            case 0x58:
                history(u16(value, 2), u16(value, 4) + ((long) u16(value, 6) << 16));
                break;
            case 0x5C:
                if (value[2] == 0) {
                    for (int i = 0; i < motion.size(); i++) {
                        notify(FFF1, motion(motion.get(i), i + 1));
                    }
                }
                break;
            case 0x5E:
                notify(FFF1, new byte[]{0x5F, 0x03, value[2]});
                break;
            case 0x60:
                notify(FFF1, new byte[]{0x61, 0x03, 1});
                break;
            case 0x62:
                notify(FFF1, new byte[]{0x63, 0x04, value[2], value[3]});
                break;
        }
    }

    /**
     * From the newest record that started at or before the timestamp on, count records (0: all),
     * three packets each and numbered from 1, then the end marker 0xFFFF.
     */
    private void history(int count, long timestamp) {
        List<Record> sent = new ArrayList<>();
        for (Record record : records) {
            if (record.startTime <= timestamp && (count == 0 || sent.size() < count)) {
                sent.add(record);
            }
        }
        int number = 1;
        for (Record record : sent) {
            byte[] header = new byte[15];
            header[0] = 0x59;
            header[1] = 15;
            put16(header, 4, sent.size());
            header[6] = (byte) record.groupId;
            put16(header, 7, (int) record.startTime);
            put16(header, 9, (int) (record.startTime >> 16));
            put16(header, 11, record.duration);
            put16(header, 13, record.areas[0]);
            historyPacket(header, number++);
            for (int part = 0; part < 2; part++) {
                byte[] packet = new byte[20];
                packet[0] = 0x59;
                packet[1] = 20;
                for (int i = 0; i < 8; i++) {
                    put16(packet, 4 + 2 * i, record.areas[1 + 8 * part + i]);
                }
                historyPacket(packet, number++);
            }
        }
        notify(FFF1, new byte[]{0x59, 0x04, (byte) 0xFF, (byte) 0xFF});
    }

    private void historyPacket(byte[] packet, int number) {
        put16(packet, 2, number);
        if (!lose.remove(number)) {
            notify(FFF1, packet);
        }
    }

    private static byte[] motion(Motion sample, int number) {
        byte[] packet = new byte[20];
        packet[0] = (byte) 0x80;
        for (int i = 0; i < 3; i++) {
            put16(packet, 1 + 2 * i, sample.acc[i]);
        }
        packet[13] = (byte) sample.yaw;
        packet[14] = (byte) (sample.yaw >> 8 & 1);
        packet[15] = (byte) sample.pitch;
        packet[16] = (byte) ((sample.pitch >> 8 & 1) | (sample.electricity & 0x7F) << 1);
        packet[17] = (byte) sample.roll;
        packet[18] = (byte) ((sample.roll >> 8 & 1) | (sample.electricity >> 7 & 0x7F) << 1);
        packet[19] = (byte) ((number & 7) << 5 | sample.area & 0x1F);
        return packet;
    }

    /** Sends a packet on a characteristic the phone has switched notifications on for. */
    private void notify(UUID from, byte[] packet) {
        BluetoothGatt current = gatt;
        BluetoothGattCallback callback = phone;
        BluetoothGattCharacteristic characteristic = characteristics.get(from);
        main.post(() -> {
            byte[] enabled = characteristic.getDescriptor(CCCD).getValue();
            if (shadowOf(current).isConnected() && enabled != null && enabled.length > 0 && enabled[0] != 0) {
                characteristic.setValue(packet);
                callback.onCharacteristicChanged(current, characteristic, packet);
            }
        });
    }

    private byte[] macBytes() {
        byte[] bytes = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    private static void put16(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Between the phone's stack and its callback: it sees what is written and keeps the phone's
     * list of connected devices; everything goes on to the phone's callback.
     */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            ShadowBluetoothManager manager = shadowOf(RuntimeEnvironment.getApplication()
                    .getSystemService(BluetoothManager.class));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                manager.addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            } else {
                ShadowBluetoothManager.reset(); // its only entry is this toothbrush
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.computeIfAbsent(c.getUuid(), k -> Collections.synchronizedList(new ArrayList<>()))
                    .add(c.getValue().clone());
            if (confirmsWrites) {
                if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                    answer(c.getUuid(), c.getValue());
                }
                phone.onCharacteristicWrite(g, c, writeStatus);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            phone.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            phone.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            phone.onMtuChanged(g, mtu, status);
        }
    }
}
