// Stand-in for Alibaba OSS's progress callback.
package com.alibaba.sdk.android.oss.callback;

public interface OSSProgressCallback<R> {
    void onProgress(R request, long currentSize, long totalSize);
}
