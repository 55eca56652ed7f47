/*
 * Stream handler for the nearby-device event channel: onListen stores the sink that the Bluetooth
 * permission tasks report 1, 2 or 3 to, and onCancel clears it, after which those tasks drop their
 * values because they check for null.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

import io.flutter.plugin.common.EventChannel;

class NearbyDeviceStateListener implements EventChannel.StreamHandler {

    final ConfigMethodHandler handler;

    NearbyDeviceStateListener(ConfigMethodHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        handler.configHandler.nearbySink = eventSink;
        LoganLogger.d("brightco toothbrush 注册 eventChannel \"com.brightco.bluetooth/toothbrush_config_event/nearbyDeviceState_listen\" 监听\r\n");
    }

    @Override
    public void onCancel(Object arguments) {
        handler.configHandler.nearbySink = null;
        LoganLogger.d("brightco toothbrush 取消 eventChannel \"com.brightco.bluetooth/toothbrush_config_event/nearbyDeviceState_listen\" 监听\r\n");
    }
}
