/*
 * Receives the outcome of a permission request, identified by its request code.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils;

public interface PermissionCallback {

    void onGranted(int requestCode);

    void onDenied(int requestCode, boolean permanently);
}
