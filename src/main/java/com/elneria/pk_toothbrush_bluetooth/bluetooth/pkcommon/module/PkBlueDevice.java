/*
 * Wraps an Android BluetoothDevice together with its scan record, RSSI and a MAC string, so it can
 * be passed between components as a Parcelable and ordered by signal strength. getKey joins the
 * name and address into the identifier that connection lookups use, and getMac derives an address
 * from the scan record.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.module;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.pkcommon.utils.ByteFormatUtils;

import java.util.Arrays;

public class PkBlueDevice implements Parcelable, Comparable<PkBlueDevice> {

  private BluetoothDevice device;
  private byte[] scanRecord;
  private int rssi;
  private String mac;

  public PkBlueDevice(BluetoothDevice device) {
    this.device = device;
  }



  /**
   * With no device, every instance returns the same empty key.
   */
  public String getKey() {
    if (device != null) {
      return device.getName() + device.getAddress();
    } else {
      return "";
    }
  }

  /**
   * A null or empty hex form of the scan record gives null. Hex text without AA55 gives the device
   * address. Otherwise the result is extractMac's value, or null when that value is empty. The mac
   * field set by setMac is not read here.
   */
  public String getMac() {
    if(!TextUtils.isEmpty(ByteFormatUtils.toHexString(scanRecord, false))){
      if(!ByteFormatUtils.toHexString(scanRecord, false).contains("AA55")){
        return device.getAddress();
      }else{
        if(!TextUtils.isEmpty(ByteFormatUtils.extractMac(scanRecord))){
          return ByteFormatUtils.extractMac(scanRecord);
        }
      }
    }
    return null;
  }

  public String getName() {
    return device != null ? device.getName() : null;
  }

  @Override
  public String toString() {
    return "PkBlueDevice{" +
        "mDevice=" + device +
        ", mScanRecord=" + Arrays.toString(scanRecord) +
        ", mRssi=" + rssi +
        ", mac='" + mac + '\'' +
        '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Writes device, scan record and RSSI in the order the Parcel constructor reads them back. The
    // mac field is not written, so a rebuilt copy has mac null.
    dest.writeParcelable(this.device, flags);
    dest.writeByteArray(this.scanRecord);
    dest.writeInt(this.rssi);
  }

  public PkBlueDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
    this.device = device;
    this.scanRecord = scanRecord;
    this.rssi = rssi;
  }

  protected PkBlueDevice(Parcel in) {
    this.device = in.readParcelable(BluetoothDevice.class.getClassLoader());
    this.scanRecord = in.createByteArray();
    this.rssi = in.readInt();
  }

  public static final Creator<PkBlueDevice> CREATOR = new Creator<PkBlueDevice>() {
    @Override
    public PkBlueDevice createFromParcel(Parcel source) {
      return new PkBlueDevice(source);
    }

    @Override
    public PkBlueDevice[] newArray(int size) {
      return new PkBlueDevice[size];
    }
  };

  @Override
  public int compareTo(PkBlueDevice another) {
    // Sorts ascending by absolute RSSI: comparing -40 with -70 gives 40 - 70 = -30, so the
    // stronger -40 sorts first.
    return Math.abs(getRssi()) - Math.abs(another.getRssi());
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public int getRssi() {
    return rssi;
  }

  public byte[] getScanRecord() {
    return scanRecord;
  }

  public void setDevice(BluetoothDevice device) {
    this.device = device;
  }

  public void setMac(String mac) {
    this.mac = mac;
  }

  public void setRssi(int rssi) {
    this.rssi = rssi;
  }

  public void setScanRecord(byte[] scanRecord) {
    this.scanRecord = scanRecord;
  }
}
