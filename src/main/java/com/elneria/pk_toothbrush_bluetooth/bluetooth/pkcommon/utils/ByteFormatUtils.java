/*
 * Turns bytes into upper-case hex text and pulls six-byte MAC addresses out of an advertising
 * record or a reply packet. Every public method ends in either toHexString or formatMac, and both
 * build their digits through appendHex.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils;

/**
 * Hex forms of byte arrays, and the MAC addresses the toothbrush sends.
 */
public final class ByteFormatUtils {

  /**
   * Indexed by a nibble value from 0 to 15.
   */
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * Upper case, two digits a byte, with a space after each when withSpaces; "" for null.
   */
  public static String toHexString(byte[] data, boolean withSpaces) {
    if (data == null) return "";
    StringBuilder sb = new StringBuilder();
    for (byte b : data) {
      appendHex(sb, b);
      if (withSpaces) sb.append(' ');
    }
    // trim drops the space after the last byte, so {0x0A, 0xFF} with spaces gives "0A FF" rather
    // than "0A FF ".
    return sb.toString().trim();
  }

  public static String toHexString(byte[] data) {
    return toHexString(data, false);
  }

  public static String formatHexString(byte[] data, boolean withSpaces) {
    return toHexString(data, withSpaces);
  }

  public static String bytesToHex(byte[] data, boolean withSpaces) {
    return toHexString(data, withSpaces);
  }

  public static String bytesToHexString(byte[] data) {
    return toHexString(data, false);
  }

  /**
   * The six bytes after the AA55 marker of an advertising record, as AA:BB:CC:DD:EE:FF; null
   * without the marker or the six bytes.
   */
  public static String extractMac(byte[] scanRecord) {
    if (scanRecord == null) return null;
    // i + 8 <= length keeps the two marker bytes and all six address bytes inside the array, so a
    // marker in the last seven bytes is skipped instead of read past the end; the first marker
    // found wins.
    for (int i = 0; i + 8 <= scanRecord.length; i++) {
      if (scanRecord[i] == (byte) 0xAA && scanRecord[i + 1] == 0x55) {
        return formatMac(scanRecord, i + 2);
      }
    }
    return null;
  }

  /**
   * Bytes 2 to 7 of the 0x51 reply, as AA:BB:CC:DD:EE:FF; null for a shorter packet.
   */
  public static String parseMac(byte[] packet) {
    if (packet == null || packet.length < 8) return null;
    return formatMac(packet, 2);
  }

  private static String formatMac(byte[] data, int offset) {
    StringBuilder sb = new StringBuilder();
    for (int i = offset; i < offset + 6; i++) {
      if (i > offset) sb.append(':');
      appendHex(sb, data[i]);
    }
    return sb.toString();
  }

  private static void appendHex(StringBuilder sb, byte b) {
    // The mask after the shift undoes sign extension: (byte) 0xF3 >> 4 is -1, and & 0x0F turns it
    // into 15, giving 'F'.
    sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
  }
}
