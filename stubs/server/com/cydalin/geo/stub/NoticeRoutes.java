// Stand-in server routes for SOS and the circle notice list (see StubServer). Each circle's
// notices are kept in StubServer.notices(circleId), oldest first, as the app reads them
// (NoticeBean.NoticeItemBean: location, log_time, msg, notice_type, uid); notice_type 1 is a place
// arrival/departure, 2 a check-in, 3 an SOS. A page's next_pk is the list index to continue below.
package com.cydalin.geo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

final class NoticeRoutes {
    private static final int PAGE = 20;

    private NoticeRoutes() { }

    static void install(StubServer s) {
        s.route("POST /v1/circles/(\\d+)/sos", r -> {
            StubServer.Account a = r.user();
            String location = r.str("location");
            if (location == null || location.isEmpty()) throw new StubServer.ApiError(10001, "Location required");
            s.notices(Integer.parseInt(r.path.group(1))).add(notice(3, a.uid, location, a.username + " sent an SOS"));
            return null;
        });
        s.route("GET /v1/circles/(\\d+)/notices", r -> {
            r.user();
            List<JsonObject> all = s.notices(Integer.parseInt(r.path.group(1)));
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
