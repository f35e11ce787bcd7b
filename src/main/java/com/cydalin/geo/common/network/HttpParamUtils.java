/*
 * Helpers for HTTP requests: reading an OkHttp body as text, building JSON request bodies with
 * Gson, and computing a lowercase hex MD5 signature over a UUID, the request parameters and a
 * token. In the signature used by createVC, parameters are sorted by key and joined as key:value
 * pairs separated by semicolons, with the UUID and token at the two ends. Hashing failures give an
 * empty string instead of an exception.
 */
package com.cydalin.geo.common.network;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import app.log.KLog;

public class HttpParamUtils {
    private static final String hexString = "0123456789abcdef";

    private static class StaticSingletonHolder {
        private static final HttpParamUtils INSTANCE = new HttpParamUtils() ;
    }

    public static HttpParamUtils getInstance() {
        return  StaticSingletonHolder.INSTANCE;
    }

    /**
     * A null body gives an empty string; on IOException the exception's message is returned in
     * place of the content.
     */
    public static String bodyToString (RequestBody body) {
        try {
            Buffer buffer = new Buffer();
            String result = "";
            if (body != null) {
                body.writeTo(buffer);
                result = buffer.readUtf8();
            }

            return result;
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Delegates to the semicolon-separated form, with the argument order changed.
     */
    public static String createVC(Map<String, String> paramsMap, String uuid, String token) {
        String vc = createVc(uuid,token,paramsMap);
        return vc;
    }

    /**
     * Variant signature: parameters ordered by key through a TreeMap and written as Gson JSON
     * between the UUID and the token, with no separators.
     */
    private static String createValidCode(String uuid, String token, Map<String, String> paramsMap) {
        TreeMap naturalOrder = new TreeMap(paramsMap);
        String json = (new Gson()).toJson(naturalOrder);
        String data = String.format("%s%s%s", uuid, json, token);
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            KLog.error("exception:"+e.toString());
        }

        if (md == null) {
            return "";
        } else {
            try {
                byte[] digest = md.digest(data.getBytes("UTF-8"));
                String mac = HttpsUtil.toHex(digest);

                return mac.toLowerCase();
            } catch (UnsupportedEncodingException e) {
                KLog.error("exception:"+e.toString());
                return "";
            }
        }
    }

    private static String createVc(String uuid, String token, Map<String, String> param) {
        List keys = new ArrayList();
        keys.addAll(param.keySet());
        Collections.sort(keys);
        StringBuilder paramSubStr = new StringBuilder();
        Iterator iterator = keys.iterator();

        while(iterator.hasNext()) {
            String key = (String)iterator.next();
            // A key whose value is null is left out completely, key included.
            if (param.get(key) != null) {
                paramSubStr.append(key);
                paramSubStr.append(":");
                // Escaping and then decoding gives back the value as written; for example a+b
                // stays a+b instead of being decoded to a space.
                paramSubStr.append(URLDecoder.decode(getSpecialUrl((String)param.get(key))));
                paramSubStr.append(";");
            }
        }

        // Drops the trailing separator; with no non-null values nothing is removed.
        int lastSeparator = paramSubStr.lastIndexOf(";");
        if (lastSeparator >= 0) {
            paramSubStr.deleteCharAt(lastSeparator);
        }
        // Example: params {b:2, a:1}, uuid U and token T give U;a:1;b:2;T, and empty params give
        // U;;T.
        String data = String.format("%s;%s;%s", uuid, paramSubStr.toString(), token);
        MessageDigest md = null;

        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            KLog.error("exception:"+e.toString());
        }

        if (md == null) {
            return "";
        } else {
            try {
                byte[] digest = md.digest(data.getBytes("UTF-8"));
                String mac = HttpsUtil.toHex(digest);

                // Lower-cased so the result is lowercase whatever case toHex produces.
                return mac.toLowerCase();
            } catch (UnsupportedEncodingException e) {
                KLog.error("exception:"+e.toString());
                return "";
            }
        }
    }

    /**
     * Encodes the string's bytes in the default charset as two lowercase hex digits each, so A
     * (0x41) gives 41. The masks keep the index in 0..15 even for negative bytes, so byte -1 gives
     * ff.
     */
    public static String encodeHex(String salt) {
        byte[] data = salt.getBytes();
        StringBuilder r = new StringBuilder(data.length * 2);

        for(int i = 0; i < data.length; ++i) {
            r.append("0123456789abcdef".charAt((data[i] & 240) >> 4));
            r.append("0123456789abcdef".charAt(data[i] & 15));
        }

        return r.toString();
    }

    public static String getSpecialUrl(String value) {
        // The percent sign must be escaped first, or the percent signs added by the later
        // replacements would be escaped again; a b becomes a%20b, not a%2520b.
        String escaped = value.replace("%", "%25");
        escaped = escaped.replace("+", "%2B");
        escaped = escaped.replace("'", "%27");
        escaped = escaped.replace("#", "%23");
        escaped = escaped.replace("=", "%3D");
        escaped = escaped.replace("?", "%3F");
        escaped = escaped.replace(" ", "%20");
        escaped = escaped.replace("&", "%26");
        escaped = escaped.replace("\"", "%22");
        return escaped;
    }

    private static String quoteStr(String value) {
        return "\"" + value + "\"";
    }

    public RequestBody getPostBody(String json) {
        // Sends the given string unchanged as a UTF-8 JSON body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return body;
    }

    public RequestBody getPostBodyByObject(Object object) {
        // The object is serialized by Gson's default rules before wrapping.
        String json = (new Gson()).toJson(object);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return body;
    }
}
