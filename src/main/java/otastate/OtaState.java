/*
 * Ordinals run from discoverDevice as 0 to responseLog as 12, so a new value must go at the end.
 */
package otastate;

/**
 * The states the OTA channel sends on otaState_listen; Flutter receives their ordinals, so the
 * order must not change.
 */
public enum OtaState {
    discoverDevice,
    connectSuccess,
    connectFail,
    connectTimeout,
    manualDisconnect,
    autoDisconnect,
    checkFailure,
    canStartOTA,
    start,
    progress,
    success,
    fail,
    responseLog
}
