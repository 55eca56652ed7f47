/*
 * Stream handler for the location event channel: onListen stores the sink that the permission
 * tasks and onActivityResult send integer states to, and onCancel clears it, so those senders,
 * which check for null, drop their values.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

import io.flutter.plugin.common.EventChannel;

class LocationStateListener implements EventChannel.StreamHandler {
    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        handler.configHandler.locationSink = eventSink;
        LoganLogger.d("brightco toothbrush 注册 eventChannel \"com.brightco.bluetooth/toothbrush_config_event/locationState_listen\" 监听\r\n");
    }

    @Override
    public void onCancel(Object arguments) {
        handler.configHandler.locationSink = null;
        LoganLogger.d("brightco toothbrush 取消 eventChannel \"com.brightco.bluetooth/toothbrush_config_event/locationState_listen\" 监听\r\n");
    }

    LocationStateListener(ConfigMethodHandler handler) {
        this.handler = handler;
    }
    final ConfigMethodHandler handler;
}
