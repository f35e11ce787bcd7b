// Stand-in for the Sensors Data SDK: keeps tracked events and profile properties in memory;
// nothing is sent.
package com.sensorsdata.analytics.android.sdk;

import android.util.Pair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorsDataAPI {
    private static final SensorsDataAPI INSTANCE = new SensorsDataAPI();
    public final List<Pair<String, JSONObject>> events = new ArrayList<>();
    public final JSONObject profile = new JSONObject();

    public static SensorsDataAPI sharedInstance() {
        return INSTANCE;
    }

    public synchronized void track(String event) {
        events.add(new Pair<>(event, null));
    }

    public synchronized void track(String event, JSONObject properties) {
        // Properties are stored as passed, without the preset properties such as time and device
        // that the SDK adds to each event.
        events.add(new Pair<>(event, properties));
    }

    public synchronized void profileSet(JSONObject properties) {
        put(properties, true);
    }

    public synchronized void profileSetOnce(JSONObject properties) {
        put(properties, false);
    }

    private void put(JSONObject properties, boolean replace) {
        try {
            for (Iterator<String> it = properties.keys(); it.hasNext(); ) {
                String k = it.next();
                if (replace || !profile.has(k)) profile.put(k, properties.get(k));
            }
        } catch (JSONException ignored) {
        }
    }
}
