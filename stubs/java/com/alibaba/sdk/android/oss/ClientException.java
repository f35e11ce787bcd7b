// Stand-in for Alibaba OSS's ClientException: a local failure (I/O, bad endpoint).
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
