// Stands in for the push-client endpoint of the app server (ApiService.requestSystemClient): keeps
// each signed-in user's last push registration (push_token, platform, device fields),
// and the pushes sent to registered devices.
package com.cydalin.geo.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushRoutes {
    /** uid -> last body of POST /v1/system/client. */
    public final Map<Integer, JsonObject> clients = new HashMap<>();
    /** uid -> the data of each push sent to that user's registered device, oldest first. */
    public final Map<Integer, List<Map<String, String>>> sent = new HashMap<>();

    PushRoutes(StubServer s) {
        s.route("POST /v1/system/client", r -> {
            clients.put(r.user().uid, r.json());
            return null;
        });
    }

    /** Sends a push to the user's device; a user without a registration gets none. */
    synchronized void send(int uid, Map<String, String> data) {
        if (clients.containsKey(uid)) sent.computeIfAbsent(uid, k -> new ArrayList<>()).add(data);
    }
}
