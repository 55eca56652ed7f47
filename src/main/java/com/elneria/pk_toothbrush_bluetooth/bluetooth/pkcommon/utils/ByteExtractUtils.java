/*
 * Converts raw bytes to hex text and hex text to signed numbers. extractHex copies a ByteSegment
 * slice of a byte array and formats it as lowercase hex, and bytesToHex applies this to the whole
 * array. hexToLong expands each hex digit to four bits through hexDigitToBits, reads the bit
 * string as two's complement, and returns its signed value.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.ByteSegment;

/**
 * @Description byte提取工具类
 **/
public class ByteExtractUtils {

    public static String bytesToHex(final byte[] data) {
        // The segment spans the whole array, so the range check in extractHex always passes.
        return extractHex(data, new ByteSegment(0, data.length));
    }


    /**
     * byte 指定 range 16进制转换
     */
    public static String extractHex(final byte[] data, ByteSegment range) {
        if (range == null) {
            Log.i("------", "range 为 null");
            return null;
        }

        // The slice must end within data: offset 2 with length 4 needs at least 6 bytes, or null
        // is returned.
        int rangeMax = range.offset + range.length;
        if (rangeMax > data.length) {
            Log.i("------", "range 超出 data 范围");
            return null;
        }

        byte[] newData = new byte[range.length];
        System.arraycopy(data, range.offset, newData, 0, range.length);

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < newData.length; i++) {

            // Masking turns a negative byte such as -1 into 255, so %02x prints "ff" instead of
            // the sign-extended "ffffffff"; bytes {0x0a, 0xff} become "0aff".
            int v = newData[i] & 0xFF;

            String hv = String.format("%02x", v);

            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 16进制字符转换成 有符号的汇总
     */
    public static long hexToLong(String originalHex) {
        if (originalHex.startsWith("0x")) {
            originalHex = originalHex.substring(2);
        }
        // Empty or odd-length input, checked after the prefix strip, returns 0 because the text is
        // read as whole bytes.
        if (originalHex.length() <= 0 || originalHex.length() % 2 != 0) {
            Log.i("------", "十六进制字符串不包含数据");
            return 0;

        }
        char[] chars = originalHex.toCharArray();
        StringBuilder binaryStr = new StringBuilder();
        for (char aChar : chars) {
            String digit = String.format("%c", aChar);
            binaryStr.append(hexDigitToBits(digit));
        }

        // 负数：取反加一得到绝对值
        if (binaryStr.toString().charAt(0) == '1') {
            for (int i = binaryStr.toString().length() - 1; i > 0; i--) {
                int bit = binaryStr.toString().charAt(i);
                if (bit == '0') {
                    bit = '1';
                } else {
                    bit = '0';
                }
                binaryStr.replace(i, i + 1, String.format("%c", bit));
            }

            boolean carry = false;
            boolean noCarry = false;
            int lastBit = binaryStr.toString().charAt(binaryStr.toString().length() - 1);
            if (lastBit == '0') {
                noCarry = true;
            }

            binaryStr.replace(binaryStr.toString().length() - 1, binaryStr.toString().length(), noCarry ? String.format("%c", '1') : String.format("%c", '0'));
            if (noCarry == true) {
                carry = false;
            } else {
                carry = true;
            }
            int carryStart = binaryStr.toString().length() - 2;
            for (int i = carryStart; i > 0; i--) {
                int currentBit = binaryStr.toString().charAt(i);
                if (carry == true) {
                    if (currentBit == '0') {
                        carry = false;
                        binaryStr.replace(i, i + 1, String.format("%c", '1'));
                        break;
                    }
                    if (currentBit == '1') {
                        carry = true;
                        binaryStr.replace(i, i + 1, String.format("%c", '0'));
                    }
                }
            }
        }
        long result = 0;
        int exponent = 0;
        // Sums powers of two from the rightmost bit leftward and skips index 0, the sign bit;
        // exponent ends at the bit count minus one, for example 7 for two hex digits.
        for (int i = binaryStr.toString().length() - 1; i > 0; i--) {

            if (binaryStr.charAt(i) == '1') {
                result += Math.pow(2, exponent);
            }
            exponent++;
        }

        if (binaryStr.charAt(0) == '1') {
            // Only the sign bit set: the carry ran out of the magnitude bits, so this is the minimum.
            result = result == 0 ? -(long) Math.pow(2, exponent) : result * -1;
        }
        return result;
    }


    @SuppressLint("DefaultLocale")
    public static String hexDigitToBits(String hex) {
        // Converts by repeated division by two, then left-pads to a multiple of four bits: "a"
        // gives 1010, "1" gives 0001 and "0" gives 0000, so each single hex digit adds exactly
        // four bits.
        long hexNum = Long.parseLong(hex, 16);
        StringBuilder binaryStr = new StringBuilder();
        long quotient = hexNum;
        while (quotient / 2 != 0) {
            binaryStr.insert(0, String.format("%d", quotient % 2));
            quotient = quotient / 2;

        }
        binaryStr.insert(0, String.format("%d", quotient % 2));
        while (binaryStr.toString().length() % 4 != 0) {
            binaryStr.insert(0, "0");
        }
        return binaryStr.toString();
    }

}
