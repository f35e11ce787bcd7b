/*
 * Hands out Retrofit builders that all share one lazily built OkHttpClient with a Gson converter
 * and an RxJava2 call adapter. Every request passes through two interceptors in order. The header
 * interceptor adds client headers and provider headers, then signs the request by adding a
 * timestamp and a vc query parameter computed over the query parameters, the timestamp and the
 * body. The error interceptor strips a per-request marker header, logs the request and response,
 * and passes non-200 responses or exceptions to the registered ErrorCallback unless that marker
 * was set. The static strings are read on each request, but mDns is taken only once, when the
 * client is first built.
 */
package com.cydalin.geo.common.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.util.DeviceIdUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import app.log.KLog;
import app.log.AppEnvironment;

public class RetrofitManager {


    /**
     * Static settings read by the header interceptor on every request; they stay empty until the
     * application's static initializer assigns them.
     */
    public static String APP_KEY = "";
    public static String APP_SECRET = "";
    public static String APP_PROD_ID = "";
    public static String KEY_PLATFORM_ANDROID = "";
    /**
     * Name of a request header used as a marker: a request whose value for it is non-empty skips
     * ErrorCallback reporting, and the header is removed before the request is sent.
     */
    public static String GLOBAL_ERROR = "";

    // 版本名字
    public static String VERSION_NAME = "";

    /**
     * Connect timeout in seconds; READ_TIMEOUT below is used for both read and write timeouts.
     */
    private static final long HTTP_TIMEOUT = 5;
    private static final long READ_TIMEOUT = 30;
    /**
     * Built on the first getOkHttpClient call and reused by every builder afterward; access goes
     * through the synchronized getOkHttpClient on the singleton.
     */
    private static OkHttpClient sOkHttpClient;

    /**
     * Resolver passed to the client at build time; assigning a new value after the client exists
     * changes nothing.
     */
    public static Dns mDns;

    /**
     * Called from ErrorInterceptor on each request; when it is null, failures are only logged.
     */
    private ErrorCallback mErrorCallback;

    /**
     * Queried by HttpHeadInterceptor on each request; each of its entries replaces any header of
     * the same name.
     */
    private HeaderProvider mHeaderProvider;

    /**
     * getHeaderMap is called twice per request and must return a non-null map, because isEmpty()
     * is called on the result directly.
     */
    public interface HeaderProvider {
        HashMap<String, String> getHeaderMap(Request request);
    }

    /**
     * onResponse receives the status code and the decoded body of a non-200 response; onException
     * receives the exception before it is rethrown to the caller.
     */
    public interface ErrorCallback {
        void onResponse(int code, String bodyString);

        void onException(Exception e);
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class StaticSingletonHolder {
        private static final RetrofitManager INSTANCE = new RetrofitManager();
    }

    public static RetrofitManager getInstance() {
        return RetrofitManager.StaticSingletonHolder.INSTANCE;
    }

    public static String getHost(String baseUrl) {


        if (!baseUrl.startsWith("http:") && !baseUrl.startsWith("https")) {
            baseUrl = "http://" + baseUrl;
        }
        String host;
        try {
            URL url = new URL(baseUrl);
            host = url.getHost();
        } catch (MalformedURLException e) {
            KLog.error("exception:" + e.toString());
            host = "";
        }

        return host;
    }

    /**
     * 获取OkHttpClient
     */
    private synchronized OkHttpClient getOkHttpClient(Context context) {
        // If building throws, the error is logged and null is returned; because the field stays
        // null, the next call tries to build again.
        try {
            if (null == sOkHttpClient) {
                sOkHttpClient = new OkHttpClient.Builder()
                        .connectTimeout(HTTP_TIMEOUT, TimeUnit.SECONDS)
                        .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                        .writeTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .addInterceptor(new HttpHeadInterceptor())
                        .addInterceptor(new ErrorInterceptor(context))
                        .dns(RetrofitManager.mDns)
                        .build();
            }
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }

        return sOkHttpClient;
    }

    /**
     * Returns a new builder on every call, but all builders share the one client; Retrofit
     * requires the resulting baseUrl to end in "/".
     */
    public Retrofit.Builder getBuilder(String baseUrl) {
        // -Dgeo.api.host=http://127.0.0.1:8080 sends every service to that host, keeping the path.
        String host = System.getProperty("geo.api.host");
        if (host != null) baseUrl = host + baseUrl.replaceFirst("^\\w+://[^/]+", "");

        Retrofit.Builder builder = new Retrofit.Builder()
                .client(getOkHttpClient(AppEnvironment.getContext()))
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create());

        return builder;
    }

    /**
     * Device id cached after the first request; if getDeviceId returns empty, it is looked up
     * again on the next request.
     */
    private String uid = "";

    /**
     * 指定全局header拦截器
     */
    private class HttpHeadInterceptor implements Interceptor {

        /**
         * Builds a modified copy of the request: fixed client headers, then provider headers, then
         * a signature. For the signature, one value per query name, a fresh timestamp and the body
         * text are collected into a map, which HttpParamUtils.createVC hashes together with the
         * key and secret. The same timestamp string is both signed and sent.
         */
        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request originRequest = chain.request();
            Request.Builder builder = originRequest.newBuilder();

            if (TextUtils.isEmpty(uid)) {
                uid = DeviceIdUtils.getDeviceId(AppEnvironment.getContext());
            }

            // 追加全局的header

            builder.removeHeader("User-Agent");
            // addHeader appends rather than replaces, so the earlier removeHeader keeps a single
            // User-Agent value.
            builder.addHeader("User-Agent", "Geonection/" + RetrofitManager.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")");
            builder.addHeader("X-OS-Ver", Build.VERSION.RELEASE);
            builder.addHeader("X-Client-Type", RetrofitManager.KEY_PLATFORM_ANDROID);
            builder.addHeader("X-Client-Sn", uid);
            builder.addHeader("X-Platform", "1");
            builder.addHeader("X-App-Key", RetrofitManager.APP_KEY);
            builder.addHeader("X-Prod-Id", RetrofitManager.APP_PROD_ID);
            builder.addHeader("X-Prod-Ver", RetrofitManager.VERSION_NAME);
            builder.addHeader("X-Lang", AppEnvironment.getLocaleTag());
            builder.addHeader("X-Country", Locale.getDefault().getCountry());
            builder.addHeader("X-Timezone", TimeZone.getDefault().getID());

            builder.addHeader("Accept-Language", AppEnvironment.getLocaleTag());
            builder.addHeader("NetWork", NetUtils.getNetworkState(AppEnvironment.getContext()));

            // Removing each key before adding it lets provider values override defaults set above,
            // such as Accept-Language; an empty map skips this step.
            if (mHeaderProvider != null && !mHeaderProvider.getHeaderMap(originRequest).isEmpty()) {
                HashMap<String, String> headers = mHeaderProvider.getHeaderMap(originRequest);

                for (String key : headers.keySet()) {
                    builder.removeHeader(key);
                    builder.addHeader(key, headers.get(key));
                }
            }

            // queryParameter returns only the first value of a repeated name, so only that value
            // is signed; an existing "timestamp" parameter is overwritten in both the map and the
            // URL.
            HashMap<String, String> request = new HashMap<>(10);
            for (String key : originRequest.url().queryParameterNames()) {
                request.put(key, originRequest.url().queryParameter(key));
            }

            long timestamp = System.currentTimeMillis();
            request.put("timestamp", String.valueOf(timestamp));

            // The body joins the signed map only when its text is non-empty, so body-less requests
            // are signed over the query parameters and the timestamp alone.
            String bodyString = HttpParamUtils.bodyToString(originRequest.body());
            if (!TextUtils.isEmpty(bodyString)) {
                request.put("body", bodyString);
            }

            // setEncodedQueryParameter replaces any existing timestamp or vc values instead of
            // adding duplicates.
            builder.url(originRequest.url()
                    .newBuilder()
                    .setEncodedQueryParameter("timestamp", String.valueOf(timestamp))
                    .setEncodedQueryParameter("vc", HttpParamUtils.createVC(request, RetrofitManager.APP_KEY, RetrofitManager.APP_SECRET))
                    .build());


            return chain.proceed(builder.build());
        }
    }

    /**
     * Uses the charset named in Content-Type, and UTF-8 when none is named or the named one is
     * unsupported on this runtime.
     */
    private Charset getCharset(MediaType contentType) {
        try {
            return contentType.charset(StandardCharsets.UTF_8);
        } catch (UnsupportedCharsetException e) {
            KLog.error("exception:" + e.toString());
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * 指定全局错误处理拦截器
     */
    private class ErrorInterceptor implements Interceptor {

        private Context context;

        ErrorInterceptor(Context context) {
            this.context = context;
        }


        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            // Runs after HttpHeadInterceptor, so it sees the signed URL. It logs only the method
            // and URL, removes the marker header, and then reads the response body without
            // consuming it, so Retrofit can still parse it. It reports through mErrorCallback
            // unless the marker was present.
            Request request = chain.request();

            // Start time in nanoseconds; used for the elapsed time in the response log.
            long t1 = System.nanoTime();

            // 请求头中含有密钥等敏感信息，不写入日志
            KLog.debug(String.format("Sending request %s %s",
                    request.method(), request.url()));

            // The marker value is read before the header is removed from the outgoing copy, so the
            // server never receives it.
            String globalExceptionMode = request.headers().get(RetrofitManager.GLOBAL_ERROR);
            Request.Builder requestBuilder = request.newBuilder();
            requestBuilder.removeHeader(RetrofitManager.GLOBAL_ERROR);

            try {
                okhttp3.Response response = chain.proceed(requestBuilder.build());
                long t2 = System.nanoTime();
                String responseBody = "";
                long length = 0;

                // This is the live body, not a copy. request(Long.MAX_VALUE) loads the whole body
                // into the source's buffer, and clone() reads that buffer without draining it.
                ResponseBody copy = response.body();
                if (copy != null) {
                    BufferedSource source = copy.source();
                    // contentLength is -1 when the length is unknown, such as a chunked response,
                    // and 0 for an empty one; in those cases nothing is forced into the buffer, so
                    // responseBody may come out shorter or empty.
                    length = copy.contentLength();
                    if (length > 0) {
                        source.request(Long.MAX_VALUE); // Buffer the entire body.
                    }


                    Buffer buffer = source.buffer();

                    Charset charset = StandardCharsets.UTF_8;
                    MediaType contentType = copy.contentType();
                    if (contentType != null) {
                        charset = getCharset(contentType);
                    }
                    if (charset != null) {
                        responseBody = buffer.clone().readString(charset);
                    }
                }

                // Every status other than 200 is reported, including other 2xx codes; for example
                // a 204 triggers onResponse with an empty body.
                if (TextUtils.isEmpty(globalExceptionMode)) {
                    if (null != mErrorCallback && response.code() != 200) {
                        mErrorCallback.onResponse(response.code(), responseBody);
                    }
                }

                    // Elapsed time is converted from nanoseconds to milliseconds, e.g. 12,345,678
                    // ns is logged as 12.3ms.
                    KLog.debug(String.format(Locale.getDefault(),
                        "Received response for %s in %.1fms %d %s %n %s",
                        response.request().url(), (t2 - t1) / 1e6d, response.code(), length, responseBody));


                return response;
            } catch (Exception e) {
                if (TextUtils.isEmpty(globalExceptionMode)) {
                    if (null != mErrorCallback) {
                        mErrorCallback.onException(e);
                    }
                }

                KLog.error(e.getClass().getName() + " " + e.getLocalizedMessage());
                throw e;
            }
        }
    }

    /**
     * Disable all certificate verifications
     */
    final TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{};
                }
            }
    };

    /**
     * Takes effect from the next request onward; passing null turns reporting off.
     */
    public void setErrorCallback(ErrorCallback errorCallback) {
        this.mErrorCallback = errorCallback;
    }

    /**
     * Takes effect from the next request onward; passing null leaves only the built-in headers.
     */
    public void setHeaderProvider(HeaderProvider provider) {
        this.mHeaderProvider = provider;
    }

}
