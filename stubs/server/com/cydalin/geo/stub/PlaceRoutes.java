// Stands in for the place endpoints of the app server (GeofenceApiService): places per circle with
// fence_data kept as the app sends it (encrypted with the circle key), public places (type 1, set by
// the circle owner) and each member's private ones, each member's arrival/departure alert settings,
// and enter/exit events, which become the circle's place notices (notice_type 1).
package com.cydalin.geo.stub;

import com.cydalin.geo.stub.StubServer.Account;
import com.cydalin.geo.stub.StubServer.ApiError;
import com.cydalin.geo.stub.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class PlaceRoutes {
    /** Places a circle without a paying member may hold; one more is refused with 40103. */
    static final int FREE_PLACES = 2;

    static final class Place {
        int id, circle_id, uid, fence_type, radius;
        String fence_name = "", fence_data = "";
        final Map<Integer, JsonObject> notify = new HashMap<>();   // uid -> {notification, setting}
    }

    private final StubServer s;
    private final Map<Integer, Place> places = new LinkedHashMap<>();
    private int nextId = 1;

    PlaceRoutes(StubServer s) {
        this.s = s;
        s.route("GET /v1/geofences/mine", r -> {
            Account a = r.user();
            JsonArray list = new JsonArray();
            for (Place p : places.values()) if (visible(p, a)) list.add(bean(p, a));
            return list;
        });
        s.route("GET /v1/geofences", r -> {
            Account a = r.user();
            String id = r.query.get("circle_id");
            CircleRoutes.Circle c = id == null ? null : s.circles.circles.get(Integer.valueOf(id));
            if (c == null || !c.members.containsKey(a.uid)) throw new ApiError(30102, "Circle not found");
            JsonArray list = new JsonArray();
            for (Place p : places.values()) if (p.circle_id == c.id && visible(p, a)) list.add(bean(p, a));
            return list;
        });
        s.route("POST /v1/geofences", r -> {
            Account a = r.user();
            JsonObject b = r.json();
            CircleRoutes.Circle c = b.has("circle_id") ? s.circles.circles.get(b.get("circle_id").getAsInt()) : null;
            if (c == null || !c.members.containsKey(a.uid)) throw new ApiError(30102, "Circle not found");
            if (r.str("fence_name") == null || r.str("fence_name").isEmpty() || r.str("fence_data") == null) throw new ApiError(10001, "Name and place required");
            int count = 0;
            for (Place p : places.values()) if (p.circle_id == c.id) count++;
            if (!vip(c) && count >= FREE_PLACES) throw new ApiError(40103, "Become a member to add more places");
            Place p = new Place();
            p.circle_id = c.id;
            p.uid = a.uid;
            set(p, b, a);
            places.put(p.id = nextId++, p);
            return bean(p, a);
        });
        s.route("POST /v1/geofences/(\\d+)", r -> {
            Account a = r.user();
            Place p = editable(r, a);
            set(p, r.json(), a);
            return bean(p, a);
        });
        s.route("DELETE /v1/geofences/(\\d+)", r -> {
            places.remove(editable(r, r.user()).id);
            return null;
        });
        s.route("POST /v1/geofences/(\\d+)/notify", r -> {
            Account a = r.user();
            Place p = place(r, a);
            JsonObject b = r.json(), n = new JsonObject();
            n.addProperty("notification", b.has("notification") ? b.get("notification").getAsInt() : 0);
            n.add("setting", b.has("setting") && b.get("setting").isJsonArray() ? b.get("setting") : new JsonArray());
            p.notify.put(a.uid, n);
            return null;
        });
        s.route("POST /v1/geofence-events", r -> {
            Account a = r.user();
            if (r.body != null && r.body.isJsonArray()) for (JsonElement e : r.body.getAsJsonArray()) {
                JsonObject ev = e.getAsJsonObject();
                Place p = ev.has("fence_id") ? places.get(ev.get("fence_id").getAsInt()) : null;
                if (p == null || !visible(p, a)) continue;
                String who = a.username.isEmpty() ? "A member" : a.username;
                boolean enter = ev.has("event_type") && ev.get("event_type").getAsInt() == 1;
                JsonObject n = NoticeRoutes.notice(1, a.uid, p.fence_data, who + (enter ? " arrived at " : " left ") + p.fence_name);
                if (ev.has("event_time") && ev.get("event_time").getAsLong() > 0) n.addProperty("log_time", ev.get("event_time").getAsLong());
                s.notices(p.circle_id).add(n);
            }
            return null;
        });
    }

    /** Public places are seen by every member of their circle, private ones only by their maker. */
    private boolean visible(Place p, Account a) {
        CircleRoutes.Circle c = s.circles.circles.get(p.circle_id);
        return c != null && c.members.containsKey(a.uid) && (p.fence_type == 1 || p.uid == a.uid);
    }

    private Place place(Req r, Account a) throws ApiError {
        Place p = places.get(Integer.valueOf(r.path.group(1)));
        if (p == null || !visible(p, a)) throw new ApiError(30201, "Place not found");
        return p;
    }

    /** Public places are changed by the circle owner, private ones by their maker. */
    private Place editable(Req r, Account a) throws ApiError {
        Place p = place(r, a);
        if (p.fence_type == 1 && !owner(p.circle_id, a)) throw new ApiError(30105, "Only the circle owner can do this");
        return p;
    }

    private boolean owner(int circleId, Account a) {
        CircleRoutes.Circle c = s.circles.circles.get(circleId);
        return c != null && c.author_uid == a.uid;
    }

    private boolean vip(CircleRoutes.Circle c) {
        for (CircleRoutes.Member m : c.members.values()) if (m.a.user_type == 1 && m.a.expire > System.currentTimeMillis()) return true;
        return false;
    }

    private void set(Place p, JsonObject b, Account a) throws ApiError {
        if (b.has("fence_type")) {
            int type = b.get("fence_type").getAsInt();
            if (type == 1 && !owner(p.circle_id, a)) throw new ApiError(30105, "Only the circle owner can add public places");
            p.fence_type = type;
        }
        if (b.has("fence_name")) p.fence_name = b.get("fence_name").getAsString();
        if (b.has("fence_data")) p.fence_data = b.get("fence_data").getAsString();
        if (b.has("radius")) p.radius = b.get("radius").getAsInt();
    }

    /** GeofenceBean fields, with the caller's own alert settings. */
    private JsonObject bean(Place p, Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("circle_id", p.circle_id);
        o.addProperty("uid", p.uid);
        o.addProperty("fence_name", p.fence_name);
        o.addProperty("fence_type", p.fence_type);
        o.addProperty("fence_data", p.fence_data);
        o.addProperty("radius", p.radius);
        JsonObject n = p.notify.get(a.uid);
        o.addProperty("notification", n == null ? 0 : n.get("notification").getAsInt());
        o.add("setting", n == null ? new JsonArray() : n.get("setting"));
        return o;
    }
}
