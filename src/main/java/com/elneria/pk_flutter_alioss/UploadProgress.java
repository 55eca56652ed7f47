/*
 * Holds one progress report from the upload callback: bytes sent, bytes expected, and their float
 * ratio. The callback computes the ratio and stores it here rather than this class deriving it.
 * The handler sends all three values to Dart and does not read the request.
 */
package com.elneria.pk_flutter_alioss;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;

public class UploadProgress {
    PutObjectRequest request;
    float progress;
    long bytesSent;
    long totalBytesExpected;
    public long getBytesSent() {
        return bytesSent;
    }

    public float getProgress() {
        return progress;
    }

    public PutObjectRequest getRequest() {
        return request;
    }
    public long getTotalBytesExpected() {
        return totalBytesExpected;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setRequest(PutObjectRequest request) {
        this.request = request;
    }
    public void setTotalBytesExpected(long totalBytesExpected) {
        this.totalBytesExpected = totalBytesExpected;
    }
}
