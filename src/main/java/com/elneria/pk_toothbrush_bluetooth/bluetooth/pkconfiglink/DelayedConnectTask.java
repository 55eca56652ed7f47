package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

class DelayedConnectTask implements Runnable {
    final ConfigMethodHandler handler;
    final int index;

    @Override
    public void run() {
        if (index < handler.configHandler.scannedDevices.size()) {
            LoganLogger.d("brightco toothbrush flutter 端触发 \"connectDevice\" 延迟1秒后连接 连接设备信息："
                    + handler.configHandler.scannedDevices.get(index).toString() + "\r\n");
            handler.connectToDevice(
                    handler.configHandler.scannedDevices.get(index)
            );
        }
    }

    DelayedConnectTask(ConfigMethodHandler handler, int index) {
        this.handler = handler;
        this.index = index;
    }
}
