/*
 * Wraps Logan: write logs a line at Logan's w level, and isEmpty checks for null or empty text.
 */
package com.elneria.pk_toothbrush_bluetooth.logan;

import com.dianping.logan.Logan;

/**
 * Writes the plug-in's lines to the Logan log, once BluetoothPlugin has set it up.
 */
public class LoganUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static void write(String line) {
        Logan.w(line);
    }
}
