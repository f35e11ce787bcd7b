/*
 * Uploads local files to an object storage bucket through the Alibaba OSS SDK, using temporary STS
 * credentials from an OssTokenBean. The constructor builds one OSSClient from that token; putFile
 * then starts an asynchronous put into the token's bucket, logs timing from the progress
 * callbacks, and reports only a boolean to the caller's CallBack.
 */
package com.cydalin.geo.core.network;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.cydalin.geo.core.network.bean.OssTokenBean;

import app.log.KLog;

import java.io.File;

public class OssProxy {
    private static final String TAG = "OssProxy";
    private static final int CONCURRENT_PERMITS = 6;
    /**
     * Evaluates to 600000 and is passed as the expiry of the presigned URL that is logged after an
     * upload.
     */
    public static final int CONSTRAINED_URL_VALID_THRESHOLD = 10 * 60 * 1000;
    private OssTokenBean mOssTokenBean;
    private final OSSClient mOssClient;

    /**
     * The token's region forms the first label of the endpoint host, and its three key fields
     * build the STS credentials.
     */
    public OssProxy(Context context, OssTokenBean information) {
        mOssTokenBean = information;
        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(information.access_key_id, information.access_key_secret, information.security_token);
        ClientConfiguration conf = new ClientConfiguration();
        // Timeouts of 15 * 1000 = 15000 ms, at most six concurrent requests, and two retries on
        // error.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(CONCURRENT_PERMITS);
        conf.setMaxErrorRetry(2);
        String endpoint = "https://" + information.region + ".aliyuncs.com";
        mOssClient = new OSSClient(context, endpoint, credentialProvider, conf);
    }


    @SuppressLint("DefaultLocale")
    public void putFile(String keyPath, File src, CallBack callBack) {
        String srcPath = src.getAbsolutePath();
        // time[0] is when bytes first went out and time[1] is when progress reached the total; an
        // array lets both callbacks write shared values.
        long[] time = {0, 0};
        PutObjectRequest put = new PutObjectRequest(mOssTokenBean.bucket, keyPath, srcPath);
        // 异步上传时可以设置进度回调
        put.setProgressCallback((request, currentSize, totalSize) -> {
            // Runs only once, because after the first callback with data sent, time[0] is nonzero.
            if (time[0] == 0 && currentSize > 0) {
                KLog.info(TAG, "send start " + srcPath);
                time[0] = System.currentTimeMillis();
            }

            if (currentSize == totalSize) {
                time[1] = System.currentTimeMillis();
                // A 2048-byte file logs 2.00kb, since 2048 / 1024.0 = 2.00.
                KLog.info(TAG, String.format("send success %d ms  %s %.2fkb", time[1] - time[0], srcPath, totalSize / 1024.0));
            }
        });
        mOssClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // t2 - time[1] is the wait from the last progress tick to the success reply; with
                // no progress, time[1] stays 0.
                long t2 = System.currentTimeMillis();
                try {
                    KLog.info(TAG, "UploadSuccess " + (t2 - time[1]) + " ms  " + mOssClient.presignConstrainedObjectURL(request.getBucketName(), request.getObjectKey(), CONSTRAINED_URL_VALID_THRESHOLD));
                    KLog.debug(TAG, "CallbackParam " + request.getCallbackParam());
                    KLog.info(TAG, "ServerReturnBody " + result.getServerCallbackReturnBody());
                } catch (ClientException e) {
                    KLog.error(TAG, e.toString());
                }
                if (callBack != null) callBack.onSuccess(true);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                KLog.info(TAG, "onFailure: " + request.getObjectKey());
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    KLog.error(TAG, clientExcepion.toString());
                }
                if (serviceException != null) {
                    // 服务异常
                    KLog.info(TAG, "ErrorCode: " + serviceException.getErrorCode());
                    KLog.info(TAG, "RequestId: " + serviceException.getRequestId());
                    KLog.info(TAG, "HostId: " + serviceException.getHostId());
                    KLog.info(TAG, "RawMessage: " + serviceException.getRawMessage());
                }
                // Failure also goes through onSuccess, with false; a null CallBack skips
                // notification on both paths.
                if (callBack != null) callBack.onSuccess(false);
            }
        });


    }

    public interface CallBack {
        void onSuccess(boolean success);
    }
}
