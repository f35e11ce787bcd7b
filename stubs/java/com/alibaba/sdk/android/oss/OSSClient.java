// Stand-in for Alibaba OSS's OSSClient: a put sends the file by HTTP PUT to
// <endpoint>/<bucket>/<key>. The endpoint is the caller's unless the system property
// geo.oss.endpoint names another (the local stand-in server in tests).
package com.alibaba.sdk.android.oss;

import android.content.Context;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each put runs on a new thread and returns nothing, where the SDK's asyncPutObject returns a task
 * that can cancel the upload.
 */
public class OSSClient {
    private final String endpoint;
    private final OSSCredentialProvider credentials;
    private final ClientConfiguration conf;

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentials, ClientConfiguration conf) {
        this.endpoint = System.getProperty("geo.oss.endpoint", endpoint);
        this.credentials = credentials;
        this.conf = conf;
    }

    private String url(String bucket, String key) {
        return endpoint.replaceAll("/+$", "") + "/" + bucket + "/" + key;
    }

    public String presignConstrainedObjectURL(String bucket, String key, long expiredSeconds) throws ClientException {
        // Only an Expires parameter is appended. The SDK's presigned URL also carries
        // OSSAccessKeyId and a Signature.
        return url(bucket, key) + "?Expires=" + (System.currentTimeMillis() / 1000 + expiredSeconds);
    }

    public void asyncPutObject(PutObjectRequest request, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        new Thread(() -> {
            for (int attempt = 0; ; attempt++) {
                try {
                    PutObjectResult result = put(request);
                    if (result.statusCode / 100 == 2) {
                        callback.onSuccess(request, result);
                    } else {
                        callback.onFailure(request, null, new ServiceException(result.statusCode, null, result.body));
                    }
                    return;
                } catch (IOException e) {
                    if (attempt >= conf.maxErrorRetry) {
                        callback.onFailure(request, new ClientException(e.toString(), e), null);
                        return;
                    }
                }
            }
        }, "oss-put").start();
    }

    private PutObjectResult put(PutObjectRequest request) throws IOException {
        File file = new File(request.getUploadFilePath());
        long total = file.length();
        HttpURLConnection c = (HttpURLConnection) new URL(url(request.getBucketName(), request.getObjectKey())).openConnection();
        try {
            c.setConnectTimeout(conf.connectionTimeout);
            c.setReadTimeout(conf.socketTimeout);
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(total);
            if (credentials instanceof OSSStsTokenCredentialProvider) {
                OSSStsTokenCredentialProvider sts = (OSSStsTokenCredentialProvider) credentials;
                // Sends just the access key id, without the signature the SDK computes from the
                // secret key.
                c.setRequestProperty("Authorization", "OSS " + sts.accessKeyId);
                c.setRequestProperty("x-oss-security-token", sts.securityToken);
            }
            OSSProgressCallback<PutObjectRequest> progress = request.getProgressCallback();
            try (InputStream in = new FileInputStream(file); OutputStream out = c.getOutputStream()) {
                byte[] buf = new byte[8192];
                long sent = 0;
                // Sends the length taken above, even if the file grows meanwhile (a log file does).
                for (int n; sent < total && (n = in.read(buf, 0, (int) Math.min(buf.length, total - sent))) > 0; ) {
                    out.write(buf, 0, n);
                    sent += n;
                    if (progress != null) progress.onProgress(request, sent, total);
                }
            }
            int code = c.getResponseCode();
            InputStream body = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (body != null) {
                try (InputStream b = body) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = b.read(buf)) > 0; ) bytes.write(buf, 0, n);
                }
            }
            return new PutObjectResult(code, c.getHeaderField("ETag"), bytes.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }
}
