/*
 * Receives the outcome of the location permission request and reports it through tasks posted 80
 * ms later on a new Handler of the current thread: a grant leads to LocationGrantedTask (3), a
 * denial with isDispatchToSettings true to LocationDeniedTask, and other denials to
 * LocationFailedTask (4).
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

import android.os.Handler;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.PermissionCallback;
import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

class LocationPermissionCallback implements PermissionCallback {
    final ConfigMethodHandler handler;

    @Override
    public void onDenied(int requestCode, boolean isDispatchToSettings) {
        if (isDispatchToSettings) {
            LoganLogger.d("");
            new Handler().postDelayed(new LocationDeniedTask(this), 80);
        } else {
            LoganLogger.d("");
            new Handler().postDelayed(new LocationFailedTask(this), 80);
        }
    }

    @Override
    public void onGranted(int requestCode) {
        LoganLogger.d("");
        new Handler().postDelayed(new LocationGrantedTask(this), 80);

    }

    LocationPermissionCallback(ConfigMethodHandler handler) {
        this.handler = handler;
    }
}
