/*
 * A LinkedHashMap kept in access order, which evicts its eldest entry once a put takes it past
 * maxSize.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding at most maxSize entries: putting one more drops the least recently used.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

  private final int maxSize;

  public LruMap(int maxSize) {
    // true selects access order, so a get moves the entry to the end and the eldest entry is the
    // least recently used.
    super(maxSize + 1, 1f, true);
    this.maxSize = maxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    return size() > maxSize;
  }
}
