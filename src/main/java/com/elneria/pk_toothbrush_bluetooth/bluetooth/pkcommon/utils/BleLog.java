/*
 * Thin wrapper over android.util.Log that writes every message under one fixed tag and drops null
 * messages. The static enabled flag silences all four levels at once, and log is an alias for
 * debug.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils;

import android.util.Log;

public final class BleLog {

  public static boolean enabled = true;
  private static String tag ="picoocblu";

  public static void log(String message) {
    debug(message);
  }

  public static void debug(String message) {
    if (enabled) {
      if (message != null) Log.d(tag, message);
    }
  }

  public static void info(String message) {
    if (enabled) {
      if (message != null) Log.i(tag, message);
    }
  }

  public static void warn(String message) {
    if (enabled) {
      if (message != null) Log.w(tag, message);
    }
  }

  public static void error(String message) {
    if (enabled) {
      if (message != null) Log.e(tag, message);
    }
  }
}
