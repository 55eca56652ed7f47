/*
 * Plain holder for a slice of a byte array, given as start offset and length.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module;

/**
 * 数据段。
 */
public class ByteSegment {

  /**
   * 偏移
   */
  public int offset;

  /**
   * 长度
   */
  public int length;

  public ByteSegment(int offset, int length) {
    this.offset = offset;
    this.length = length;
  }
}
