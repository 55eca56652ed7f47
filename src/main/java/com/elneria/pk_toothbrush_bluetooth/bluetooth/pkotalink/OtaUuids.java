/*
 * Holds the UUID strings of the toothbrush's OTA and config services and their characteristics, as
 * constants of a class that is never instantiated.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkotalink;

/**
 * The toothbrush's services and characteristics, in the lower-case form UUID.toString() gives.
 */
public final class OtaUuids {

    // FFC0: OTA service, FFC1 firmware header / version, FFC2 firmware blocks and their answers
    public static final String OTA_SERVICE_UUID = "0000ffc0-0000-1000-8000-00805f9b34fb";
    /**
     * Compared as text, so these must keep the lower-case form to match.
     */
    public static final String OTA_WRITE_UUID = "0000ffc1-0000-1000-8000-00805f9b34fb";
    public static final String OTA_NOTIFY_UUID = "0000ffc2-0000-1000-8000-00805f9b34fb";

    // FFF0: config service, FFF1 notifications, FFF2 commands
    public static final String CONFIG_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String CONFIG_NOTIFY_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String CONFIG_WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * Private, so no instance is ever made.
     */
    private OtaUuids() {
    }
}
