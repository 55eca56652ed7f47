/*
 * Runnable posted by the connectDevice call with a 1000 ms delay; when run, it logs the chosen
 * scanned device and passes it to ConfigMethodHandler.connectToDevice.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;
import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

class DelayedConnectTask implements Runnable {
    final ConfigMethodHandler handler;
    final PkBlueDevice device;

    @Override
    public void run() {
        LoganLogger.d("brightco toothbrush flutter 端触发 \"connectDevice\" 延迟1秒后连接 连接设备信息："
                + device.toString() + "\r\n");
        handler.connectToDevice(
                device
        );
    }

    DelayedConnectTask(ConfigMethodHandler handler, PkBlueDevice device) {
        this.handler = handler;
        this.device = device;
    }
}
