/*
 * Ordinals run from scanSuccess as 0 to realTimeData as 14, so a new value goes at the end to keep
 * the other codes.
 */
package recordevents;

/**
 * The states the record channel sends on recordState_listen; Flutter receives their ordinals, so
 * the order must not change.
 */
public enum RecordEventType {
    scanSuccess,
    scanTimeout,
    connectSuccess,
    connectFail,
    connectTimeout,
    manualDisconnect,
    autoDisconnect,
    readUTCInfo,
    readBleVersion,
    readDataStart,
    readLastesThreeDataEnd,
    readLastesThreeDataTimeout,
    readAllDataEnd,
    readDataDisconnect,
    realTimeData
}
