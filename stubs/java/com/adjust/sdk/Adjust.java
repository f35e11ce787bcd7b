// Stand-in for the Adjust SDK: records the configuration, session state and tracked events in
// memory; nothing leaves the device.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

public class Adjust {
    public static AdjustConfig config;
    public static boolean resumed;
    public static final List<AdjustEvent> events = new ArrayList<>();

    public static void onCreate(AdjustConfig c) {
        config = c;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config != null) events.add(event);
    }

    /** The device id Adjust's servers hand out; none without them. */
    public static String getAdid() {
        return null;
    }
}
