// Stand-in for Alibaba OSS's ServiceException: the storage server answered with an error status.
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {
    private final int statusCode;
    private final String requestId, rawMessage;

    public ServiceException(int statusCode, String requestId, String rawMessage) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
        this.requestId = requestId;
        this.rawMessage = rawMessage;
    }

    /**
     * Returns the HTTP status as text, not the OSS error code that the SDK parses from the
     * response body.
     */
    public String getErrorCode() {
        return String.valueOf(statusCode);
    }

    public String getRequestId() {
        return requestId;
    }

    public String getHostId() {
        return null;
    }

    public String getRawMessage() {
        return rawMessage;
    }
}
