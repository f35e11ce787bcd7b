// Stand-in for Alibaba OSS's PutObjectRequest: bucket, object key and the local file to store.
package com.alibaba.sdk.android.oss.model;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import java.util.Map;

public class PutObjectRequest {
    private final String bucketName, objectKey, uploadFilePath;
    private OSSProgressCallback<PutObjectRequest> progressCallback;

    public PutObjectRequest(String bucketName, String objectKey, String uploadFilePath) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.uploadFilePath = uploadFilePath;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getUploadFilePath() {
        return uploadFilePath;
    }

    /**
     * Always null in this stub, which has no setter for it; the SDK's request returns the map
     * passed to setCallbackParam.
     */
    public Map<String, String> getCallbackParam() {
        return null;
    }

    public OSSProgressCallback<PutObjectRequest> getProgressCallback() {
        return progressCallback;
    }

    public void setProgressCallback(OSSProgressCallback<PutObjectRequest> callback) {
        progressCallback = callback;
    }
}
