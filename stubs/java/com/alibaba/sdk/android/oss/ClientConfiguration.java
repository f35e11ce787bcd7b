// Stand-in for Alibaba OSS's ClientConfiguration: timeouts and retries for the stand-in client.
package com.alibaba.sdk.android.oss;

public class ClientConfiguration {
    int connectionTimeout = 15000, socketTimeout = 15000, maxErrorRetry = 2;

    public void setConnectionTimeout(int ms) {
        connectionTimeout = ms;
    }

    public void setSocketTimeout(int ms) {
        socketTimeout = ms;
    }

    public void setMaxConcurrentRequest(int n) {
    }

    public void setMaxErrorRetry(int n) {
        maxErrorRetry = n;
    }
}
