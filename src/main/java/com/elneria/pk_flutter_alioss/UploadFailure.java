/*
 * Carries a failed put's request and its client and service exceptions from the SDK failure
 * callback to uploadHandler. The handler reports the service exception's raw message when present
 * and otherwise the client exception's message.
 */
package com.elneria.pk_flutter_alioss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

/**
 * Failure payload posted from onFailure to the handler. Either exception may be null.
 */
public class UploadFailure {
    PutObjectRequest request;
    ClientException clientException;
    ServiceException serviceException;

    public ClientException getClientException() {
        return clientException;
    }
    public PutObjectRequest getRequest() {
        return request;
    }



    public ServiceException getServiceException() {
        return serviceException;
    }

    public void setClientException(ClientException clientException) {
        this.clientException = clientException;
    }

    public void setRequest(PutObjectRequest request) {
        this.request = request;
    }
    public void setServiceException(ServiceException serviceException) {
        this.serviceException = serviceException;
    }

}
