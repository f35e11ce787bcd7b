// Stand-in for Alibaba OSS's PutObjectResult: the status, ETag and body the server answered with.
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult {
    public final int statusCode;
    public final String eTag, body;

    public PutObjectResult(int statusCode, String eTag, String body) {
        this.statusCode = statusCode;
        this.eTag = eTag;
        this.body = body;
    }

    public String getServerCallbackReturnBody() {
        return body;
    }
}
