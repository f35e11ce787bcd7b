// Stands in for the push-client endpoint of the app server (ApiService.requestSystemClient): keeps
// each signed-in user's last push registration (push_token, platform, device fields).
package com.cydalin.geo.stub;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class PushRoutes {
    /** uid -> last body of POST /v1/system/client. */
    public final Map<Integer, JsonObject> clients = new HashMap<>();

    PushRoutes(StubServer s) {
        s.route("POST /v1/system/client", r -> {
            clients.put(r.user().uid, r.json());
            return null;
        });
    }
}
