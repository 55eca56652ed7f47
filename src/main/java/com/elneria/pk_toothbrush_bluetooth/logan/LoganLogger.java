/*
 * Three names for one call: log, d and write each pass their line unchanged to LoganUtils.write.
 */
package com.elneria.pk_toothbrush_bluetooth.logan;

/**
 * The handlers' log calls; each writes its line to the Logan log.
 */
public class LoganLogger {

    public static void log(String line) {
        LoganUtils.write(line);
    }

    public static void d(String line) {
        LoganUtils.write(line);
    }

    public static void write(String line) {
        LoganUtils.write(line);
    }
}
