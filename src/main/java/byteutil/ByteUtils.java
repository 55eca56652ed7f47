/*
 * Stateless static helpers that split a short into its bytes and format packets as hex.
 */
package byteutil;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.ByteFormatUtils;

/**
 * Byte helpers of the OTA transfer: the two bytes of a block index, and the hex form of a packet
 * for the log.
 */
public class ByteUtils {

    /**
     * 0x1234 gives 0x34. The byte is signed, so 0xFF reads back as -1.
     */
    public static byte lowByte(short value) {
        return (byte) (value & 0xFF);
    }

    /**
     * 0x1234 gives 0x12; (short) 0x8000 gives (byte) 0x80.
     */
    public static byte highByte(short value) {
        return (byte) ((value >> 8) & 0xFF);
    }

    public static String toHex(byte[] data) {
        return ByteFormatUtils.toHexString(data, false);
    }
}
