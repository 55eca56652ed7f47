/*
 * A plain bean for one 0x59 history packet or one grouped record, filled through its setters.
 * toString prints every field for logging. The field types decide whether the serialization deep
 * copy works.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkrecordlink.module;

import java.io.Serializable;
import java.util.List;

/**
 * One 0x59 history packet, and after grouping one brushing record: a header packet carries the
 * record's fields and its first area, a continuation only its number and areas. Serializable,
 * since the record handler deep-copies its lists by serialization.
 */
public class RecordPacket implements Serializable {

  /**
   * A continuation packet carries this number together with its areas.
   */
  private int packageNumber;
  private int totalCount;
  private int modeGroupId;
  private long startTime;
  private long endTime;
  private String mac;
  /**
   * Null until set. The serialization copy needs the list implementation to be Serializable, as
   * ArrayList is.
   */
  private List<Integer> areas;

  public int getPackageNumber() {
    return packageNumber;
  }

  public void setPackageNumber(int packageNumber) {
    this.packageNumber = packageNumber;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }

  public int getModeGroupId() {
    return modeGroupId;
  }

  public void setModeGroupId(int modeGroupId) {
    this.modeGroupId = modeGroupId;
  }

  public long getStartTime() {
    return startTime;
  }

  public void setStartTime(long startTime) {
    this.startTime = startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public String getMac() {
    return mac;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public List<Integer> getAreas() {
    return areas;
  }

  public void setAreas(List<Integer> areas) {
    this.areas = areas;
  }

  /**
   * Prints every field, with areas shown by the list's own toString.
   */
  @Override
  public String toString() {
    return "RecordPacket{" +
        "packageNumber=" + packageNumber +
        ", totalCount=" + totalCount +
        ", modeGroupId=" + modeGroupId +
        ", startTime=" + startTime +
        ", endTime=" + endTime +
        ", mac='" + mac + '\'' +
        ", areas=" + areas +
        '}';
  }
}
