/*
 * Sends analytics events to two back ends: Sensors Data through SensorsDataAPI, and Firebase
 * Analytics when an app context existed at the first getInstance call. Events arrive either as
 * alternating name/value strings or as a JSONObject, and both forms are turned into a Bundle for
 * Firebase, with JSON values mapped to typed entries by putBundleValue. Exceptions from either
 * library are caught and written to KLog instead of being thrown to callers. The disabled flag
 * gates only the Sensors Data and user profile calls, while Firebase logging depends only on
 * whether its instance was obtained.
 */
package com.cydalin.geo.common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.Iterator;

import org.json.JSONObject;

import app.log.AppEnvironment;
import app.log.KLog;

/**
 * 将事件同时上报到 Google(Firebase) Analytics 和神策数据
 */
public class AnalyticsTracker {

    /**
     * Lazily created singleton; firebaseAnalytics is private and assigned only inside the first
     * getInstance call, so a null context at that moment leaves Firebase logging off from then on.
     */
    private static AnalyticsTracker instance;
    private static FirebaseAnalytics firebaseAnalytics;
    private static boolean disabled = false;

    /**
     * Synchronized so two threads cannot both see a null instance and each build one.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
            //Obtain the FirebaseAnalytics instance.
            Context context = AppEnvironment.getContext();
            if (null != context) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            }
        }
        return instance;
    }


    /**
     * For example, logAction("share", "click") records event "share" with the single parameter
     * action=click.
     */
    public static void logAction(String event, String action) {
        AnalyticsTracker.getInstance().trackEventParams(event, "action", action);
    }


    private AnalyticsTracker() {

    }

    /** A bare event, as trackEventParams with no params. */
    public void trackEvent(String event) {
        trackEventParams(event);
    }

    /**
     * Sensors Data receives the JSON unchanged, while Firebase receives a Bundle built key by key;
     * the two separate try blocks keep a Sensors Data failure from stopping the Firebase call.
     */
    public void trackEvent(String event, JSONObject json) {
        if (!disabled) {
            try {
                SensorsDataAPI.sharedInstance().track(event, json);
            } catch (Exception e) {
                KLog.error("exception:" + e.toString());
            }
        }
        try {
            Bundle bundle = new Bundle();
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object value = json.get(key);
                putBundleValue(bundle, key, value);
            }
            if (null != firebaseAnalytics) {
                firebaseAnalytics.logEvent(event, bundle);
            }
        } catch (Exception e) {
            KLog.error("exception:" + e.toString());
        }
    }


    /**
     * Track event with parameters
     *
     * @param event  String event
     * @param params A pair array of event parameters [param1, value1, param2, value2, ...]
     */
    public void trackEventParams(String event, String... params) {
        try {
            Bundle bundle = new Bundle();
            if (params != null && params.length > 0) {
                int length = params.length;
                JSONObject json = new JSONObject();
                for (int i = 0; i < length; i = i + 2) {
                    json.put(params[i], params[i + 1]);
                    bundle.putString(params[i], params[i + 1]);
                }
                if (!disabled) {
                    SensorsDataAPI.sharedInstance().track(event, json);
                }
            } else {
                if (!disabled) {
                    SensorsDataAPI.sharedInstance().track(event);
                }
            }
            if (null != firebaseAnalytics) {
                firebaseAnalytics.logEvent(event, bundle);
            }
        } catch (Exception e) {
            KLog.error("exception is " + e.toString() + "--event--" + event);
        }
    }

    /**
     * Chooses the typed Bundle setter matching the value's boxed type, so numbers and booleans
     * keep their types in Firebase rather than becoming text.
     */
    public void putBundleValue(Bundle bundle, String key, Object value) {
        if (value == null) {
            bundle.putString(key, null);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else {
            // other values (nested JSON, JSONObject.NULL, ...) are stored as text
            bundle.putString(key, value.toString());
        }
    }


    /**
     * Forwarded to Sensors Data only; nothing is sent to Firebase for user profiles.
     */
    public void setUserProfile(JSONObject properties) {
        if (disabled) return;
        SensorsDataAPI.sharedInstance().profileSet(properties);
    }


    public void setUserProfileOnce(JSONObject properties) {
        if (disabled) return;
        SensorsDataAPI.sharedInstance().profileSetOnce(properties);
    }
}
