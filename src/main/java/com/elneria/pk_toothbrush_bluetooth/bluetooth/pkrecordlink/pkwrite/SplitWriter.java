/*
 * Sends one byte array to a characteristic in pieces of BleManager's split write size, through the
 * connection's connector. Pieces are numbered from 1. Progress lives in fields, so one instance
 * carries one transfer.
 */
package com.elneria.pk_toothbrush_bluetooth.bluetooth.pkrecordlink.pkwrite;

import android.os.Handler;
import android.os.Looper;

import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleDeviceConnection;
import com.elneria.pk_toothbrush_bluetooth.bluetooth.BleManager;

import callback.BleWriteCallback;
import exception.BleException;

import java.util.Arrays;

/**
 * Writes data as pieces of BleManager's split write size, one after the other: each piece after
 * the last one succeeded (or, unless sendNextWhenLastSuccess, right after it went out), the given
 * interval later. Each piece written is reported with its number and the count; a failure ends it.
 */
public class SplitWriter {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BleDeviceConnection connection;
    private String serviceUuid;
    private String characteristicUuid;
    private byte[] data;
    private boolean sendNextWhenLastSuccess;
    private long interval;
    private BleWriteCallback callback;
    private int size;
    private int total;
    private int sent;

    public void splitWrite(BleDeviceConnection connection, String uuid_service, String uuid_write, byte[] data,
                           boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        this.connection = connection;
        this.serviceUuid = uuid_service;
        this.characteristicUuid = uuid_write;
        this.data = data;
        this.sendNextWhenLastSuccess = sendNextWhenLastSuccess;
        this.interval = intervalBetweenTwoPackage;
        this.callback = callback;
        size = BleManager.getInstance().getSplitWriteSize();
        // Ceiling division: 45 bytes at size 20 gives (45 + 19) / 20 = 3 pieces, the last of 5
        // bytes.
        total = (data.length + size - 1) / size;
        writeNext();
    }

    private void writeNext() {
        // current is captured, so the success callback reports this piece's number even after
        // later pieces have started; piece 3 of 45 bytes at size 20 copies bytes 40 to 44.
        int current = ++sent;
        byte[] piece = Arrays.copyOfRange(data, (current - 1) * size, Math.min(data.length, current * size));
        connection.newBleConnector()
                .withUuid(serviceUuid, characteristicUuid)
                .writeCharacteristic(piece, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int one, int ofOne, byte[] justWrite) {
                        // The connector's own counts are replaced by this transfer's piece number
                        // and total.
                        callback.onWriteSuccess(current, total, justWrite);
                        if (sendNextWhenLastSuccess) scheduleNext();
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // Drops any piece already scheduled, so nothing more is written after a
                        // failure.
                        handler.removeCallbacksAndMessages(null);
                        callback.onWriteFailure(exception);
                    }
                }, characteristicUuid);
        // Without waiting, the next piece is scheduled as soon as this one is handed over, whether
        // or not it succeeds.
        if (!sendNextWhenLastSuccess) scheduleNext();
    }

    private void scheduleNext() {
        // After the last piece nothing more is posted.
        if (sent < total) handler.postDelayed(this::writeNext, interval);
    }
}
