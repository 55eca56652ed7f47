/*
 * Holds a successful put's request, its SDK result and the file URL that uploadFile builds from
 * the prefix and object key. The handler reads only fileUrl and sends it to Dart as the success
 * value.
 */
package com.elneria.pk_flutter_alioss;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

public class UploadResult {
    PutObjectRequest request;
    PutObjectResult uploadResult;
    String objectKey;
    /**
     * Set in onSuccess to cdnUrlPrefix plus the object key.
     */
    String fileUrl;

    public String getFileUrl() {
        return fileUrl;

    }
    public PutObjectRequest getRequest() {
        return request;
    }
    public PutObjectResult getUploadResult() {
        return uploadResult;
    }
    public String getObjectKey() {
        return objectKey;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setRequest(PutObjectRequest request) {
        this.request = request;
    }
    public void setUploadResult(PutObjectResult uploadResult) {
        this.uploadResult = uploadResult;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

}
