/*
 * Keeps one device per getKey() value, in insertion order, so add reports first sightings and
 * getDevices lists what was found since the last clear.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkconfiglink.scan;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module.PkBlueDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The devices the last scan found, each once (by key), in the order first seen.
 */
public class ScanCallbackRegistry {

    private final LinkedHashMap<String, PkBlueDevice> devices = new LinkedHashMap<>();

    /** True at the device's first sighting. */
    public boolean add(PkBlueDevice device) {
        // A later sighting of the same key keeps the first device object and drops the new one.
        if (devices.containsKey(device.getKey())) return false;
        devices.put(device.getKey(), device);
        return true;
    }

    public List<PkBlueDevice> getDevices() {
        // Returns a copy, so callers can change the list without touching the registry.
        return new ArrayList<>(devices.values());
    }

    public void clear() {
        devices.clear();
    }
}
