/*
 * A global switch, off by default, read by all dialogs through one static field.
 */
package com.elneria.pk_flutter_ui.dialog.utils;

/** When enabled, the dialogs log and print the exceptions they swallow. */
public class DialogDebug {
    public static boolean enabled = false;
}
