/*
 * Stream handler for the config event channel: onListen stores the sink through which all scan,
 * connection and command events travel, and onCancel sets it to null, after which those events are
 * dropped because their senders check for null.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink;

import com.elneria.pk_toothbrush_bluetooth.logan.LoganLogger;

import io.flutter.plugin.common.EventChannel;

class ConfigStateListener implements EventChannel.StreamHandler {

    final ConfigMethodHandler handler;

    ConfigStateListener(ConfigMethodHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink eventSink) {
        handler.configHandler.configSink = eventSink;
        LoganLogger.d("brightco toothbrush 注册 eventChannel \"com.brightco.bluetooth/toothbrush_config_event/configState_listen\" 监听\r\n");

    }

    @Override
    public void onCancel(Object arguments) {

        handler.configHandler.configSink = null;
        LoganLogger.d("brightco toothbrush 取消 eventChannel \"com.brightco.bluetooth/toothbrush_config_event/configState_listen\" 监听\r\n");

    }
}
