/*
 * Ordinals run from scanSuccess as 0 to writeTimeFail as 18. The tests compare against ordinal()
 * and follow any reordering, but the Dart side would not.
 */
package state;

/**
 * The states the config channel sends on configState_listen; Flutter receives their ordinals, so
 * the order must not change.
 */
public enum ConfigState {
    scanSuccess,
    scanTimeout,
    connectSuccess,
    connectFail,
    connectTimeout,
    manualDisconnect,
    autoDisconnect,
    readUTCInfo,
    readBleVersion,
    writeHandednessSuccess,
    writeHandednessFail,
    openLongBroadcastSuccess,
    openLongBroadcastFail,
    writeGroupSuccess,
    writeGroupFail,
    sixAxisCalibrationSuccess,
    sixAxisCalibrationFail,
    writeTimeSuccess,
    writeTimeFail
}
