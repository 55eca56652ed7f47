/*
 * Stream handler for the Bluetooth-state event channel: onListen stores the sink, registers
 * bluetoothStateReceiver on the activity with createStateFilter and sets stateReceiverRegistered.
 * onCancel drops the sink and unregisters only if that flag is still set.
 * ConfigMethodHandler.stopScan clears the same flag, so whichever runs first unregisters and the
 * other skips, avoiding the IllegalArgumentException Android throws for a receiver that is not
 * registered.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

import io.flutter.plugin.common.EventChannel;

class BluetoothStateListener implements EventChannel.StreamHandler {
    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        handler.configHandler.bluetoothStateSink = eventSink;
        handler.configHandler.activity.registerReceiver(
                handler.configHandler.bluetoothStateReceiver,
                handler.configHandler.createStateFilter());
        handler.configHandler.stateReceiverRegistered = true;
        LoganLogger.d("brightco toothbrush 注册 eventChannel \"com.brightco.bluetooth/toothbrush_config_event/bluetoothState_listen\" 监听\r\n");
    }

    @Override
    public void onCancel(Object arguments) {
        handler.configHandler.bluetoothStateSink = null;
        if (handler.configHandler.stateReceiverRegistered) {
            handler.configHandler.stateReceiverRegistered = false;
            handler.configHandler.activity.unregisterReceiver(
                    handler.configHandler.bluetoothStateReceiver);
        }
        LoganLogger.d("brightco toothbrush 取消 eventChannel \"com.brightco.bluetooth/toothbrush_config_event/bluetoothState_listen\" 监听\r\n");
    }

    BluetoothStateListener(ConfigMethodHandler handler) {
        this.handler = handler;
    }
    final ConfigMethodHandler handler;
}
