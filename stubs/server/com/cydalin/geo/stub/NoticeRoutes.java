// Stand-in server routes for SOS and the circle notice list (see StubServer). Each circle's
// notices are kept in StubServer.notices(circleId), oldest first, as the app reads them
// (NoticeBean.NoticeItemBean: location, log_time, msg, notice_type, uid); notice_type 1 is a place
// arrival/departure, 2 a check-in, 3 an SOS. A page's next_pk is the list index to continue below. An SOS
// is pushed (PushRoutes.sent) to the circle's other members.
package com.cydalin.geo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class NoticeRoutes {
    private static final int PAGE = 20;

    private NoticeRoutes() { }

    static void install(StubServer s) {
        s.route("POST /v1/circles/(\\d+)/sos", r -> {
            StubServer.Account a = r.user();
            String location = r.str("location");
            if (location == null || location.isEmpty()) throw new StubServer.ApiError(10001, "Location required");
            CircleRoutes.Circle c = circle(s, r);
            JsonObject n = notice(3, a.uid, location, a.username + " sent an SOS");
            s.notices(c.id).add(n);
            for (int uid : c.members.keySet()) if (uid != a.uid) s.push.send(uid, Map.of("event", "sos", "title", "SOS", "body", n.get("msg").getAsString(),
                    "event_time", n.get("log_time").getAsString(), "ext", "{\"circle_id\":" + c.id + ",\"uid\":" + a.uid + ",\"location\":\"" + location + "\"}"));
            return null;
        });
        s.route("GET /v1/circles/(\\d+)/notices", r -> {
            List<JsonObject> all = s.notices(circle(s, r).id);
            String type = r.query.getOrDefault("notice_type", "1"), pk = r.query.get("next_pk");
            JsonArray items = new JsonArray();
            int i = pk == null || pk.isEmpty() ? all.size() : Integer.parseInt(pk), last = i;
            while (--i >= 0) {
                if (!type.equals(all.get(i).get("notice_type").getAsString())) continue;
                if (items.size() == PAGE) break;
                items.add(all.get(i));
                last = i;
            }
            JsonObject o = new JsonObject();
            o.add("items", items);
            o.addProperty("next_pk", i >= 0 ? String.valueOf(last) : "");
            return o;
        });
    }

    /** The circle of the path; 30102 when it is gone or the caller is not in it. */
    private static CircleRoutes.Circle circle(StubServer s, StubServer.Req r) throws StubServer.ApiError {
        CircleRoutes.Circle c = s.circles.circles.get(Integer.valueOf(r.path.group(1)));
        if (c == null || !c.members.containsKey(r.user().uid)) throw new StubServer.ApiError(30102, "Circle not found");
        return c;
    }

    /** A notice as the app reads it; location is the circle-key-encrypted place. */
    static JsonObject notice(int type, int uid, String location, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("location", location);
        o.addProperty("log_time", System.currentTimeMillis());
        o.addProperty("msg", msg);
        o.addProperty("notice_type", type);
        o.addProperty("uid", uid);
        return o;
    }
}
