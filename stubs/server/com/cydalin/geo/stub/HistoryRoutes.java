// Stands in for the history and drive endpoints of the app server (ApiService.requestCircleHistory
// and DriveApiService). Locations and drive records arrive encrypted with the circle key, so the
// server cannot read places: it hands back each member's stored points ({time, data} as uploaded
// to /v1/gps, kept by CircleRoutes) in time order and lets the app decrypt them and merge nearby
// points into stays. Drive, ride and walk records (DriveRecordBean, posted to /v1/drives) carry
// their type, times, distance, top speed and event counts in clear; those make the drive lists and
// the weekly report.
package com.cydalin.geo.stub;

import com.cydalin.geo.stub.CircleRoutes.Circle;
import com.cydalin.geo.stub.CircleRoutes.Member;
import com.cydalin.geo.stub.StubServer.ApiError;
import com.cydalin.geo.stub.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class HistoryRoutes {
    static final long DAY = 24 * 3600_000L;
    /** Points a report page holds (a page ends between two different times). */
    static final int PAGE = 200;
    static final int DRIVE = 1;                      // ActivityEnum.IN_VEHICLE

    private final StubServer s;
    /** Posted DriveRecordBeans (each with circle_id) and the uid that sent them. */
    public final List<JsonObject> records = new ArrayList<>();

    HistoryRoutes(StubServer s) {
        this.s = s;
        s.route("POST /v1/drives", r -> {
            int uid = r.user().uid;
            if (r.body != null && r.body.isJsonArray()) for (JsonElement e : r.body.getAsJsonArray()) {
                JsonObject d = e.getAsJsonObject().deepCopy();
                Circle c = s.circles.circles.get(d.get("circle_id").getAsInt());
                if (c == null || !c.members.containsKey(uid)) continue;
                d.addProperty("uid", uid);
                records.removeIf(x -> same(x, d, "uid") && same(x, d, "circle_id") && same(x, d, "type") && same(x, d, "start_time"));
                records.add(d);
            }
            return null;
        });
        s.route("GET /v1/circles/(\\d+)/history", r -> {
            Member m = member(r, circle(r, r.path.group(1)));
            JsonObject o = new JsonObject();
            o.addProperty("next_id", 0);
            o.add("rows", points(m, lng(r, "start_time", 0), lng(r, "end_time", Long.MAX_VALUE)));
            o.add("real_time", m.last_gps);
            return o;
        });
        s.route("GET /v1/circles/(\\d+)/history/line", r -> {
            Circle c = circle(r, r.path.group(1));
            Member m = member(r, c);
            long from = lng(r, "start_time", 0), to = lng(r, "end_time", Long.MAX_VALUE);
            JsonObject o = new JsonObject();
            o.addProperty("next_pk", "");
            o.add("rows", points(m, from, to));
            o.add("real_time", m.last_gps);
            o.add("report", drives(c, m.a.uid, -1, from, to, false));
            return o;
        });
        // Newest first, PAGE points a page; next_pk is the time the next page starts below.
        s.route("GET /v1/circles/(\\d+)/history/report", r -> {
            Circle c = circle(r, r.path.group(1));
            Member m = member(r, c);
            long before = lng(r, "next_pk", Long.MAX_VALUE);
            JsonArray all = points(m, 0, before - 1), rows = new JsonArray();
            for (int i = all.size() - 1; i >= 0; i--) {
                long t = time(all.get(i), "time");
                if (rows.size() >= PAGE && t != time(rows.get(rows.size() - 1), "time")) break;
                rows.add(all.get(i));
            }
            boolean more = rows.size() < all.size();
            long from = more ? time(rows.get(rows.size() - 1), "time") : 0;
            JsonObject o = new JsonObject();
            o.addProperty("next_pk", more ? String.valueOf(from) : "");
            o.add("rows", rows);
            o.add("real_time", m.last_gps);
            o.add("report", drives(c, m.a.uid, -1, from, before - 1, true));
            return o;
        });
        s.route("GET /v1/drives", r -> {
            Circle c = circle(r, r.query.get("circle_id"));
            Member m = member(r, c);
            JsonArray list = drives(c, m.a.uid, (int) lng(r, "type", DRIVE), lng(r, "start_time", 0), lng(r, "end_time", Long.MAX_VALUE), true);
            int speeding = 0, braking = 0;
            for (JsonElement d : list) {
                speeding += (int) time(d, "over_speed_num");
                braking += (int) time(d, "brake_num");
            }
            JsonObject o = new JsonObject();
            o.addProperty("total_drives", list.size());
            o.addProperty("over_speed_num", speeding);
            o.addProperty("brake_num", braking);
            o.add("drives", list);
            return o;
        });
        // The circle's drives of the week (one member's with uid): totals and per-day event counts.
        s.route("GET /v1/drives/report", r -> {
            Circle c = circle(r, r.query.get("circle_id"));
            long from = lng(r, "start_time", 0);
            int uid = r.query.containsKey("uid") ? member(r, c).a.uid : 0;
            JsonArray list = drives(c, uid, DRIVE, from, lng(r, "end_time", Long.MAX_VALUE), false);
            int[] speeding = new int[7], braking = new int[7];
            int distance = 0;
            double top = 0;
            for (JsonElement e : list) {
                JsonObject d = e.getAsJsonObject();
                int day = (int) Math.min(6, (time(d, "start_time") - from) / DAY);
                speeding[day] += d.get("over_speed_num").getAsInt();
                braking[day] += d.get("brake_num").getAsInt();
                distance += d.get("distance").getAsInt();
                top = Math.max(top, d.get("high_speed").getAsDouble());
            }
            JsonObject o = new JsonObject();
            o.addProperty("total_drives", list.size());
            o.addProperty("top_speed", top);
            o.addProperty("total_distance", distance);
            o.add("high_speed", ints(speeding));
            o.add("hard_brake", ints(braking));
            return o;
        });
    }

    /** The circle, which the caller must be in; 30102 otherwise. */
    private Circle circle(Req r, String id) throws ApiError {
        int uid = r.user().uid;
        Circle c = id == null || !id.matches("\\d+") ? null : s.circles.circles.get(Integer.valueOf(id));
        if (c == null || !c.members.containsKey(uid)) throw new ApiError(30102, "Circle not found");
        return c;
    }

    /** The member named by uid (the caller without one); a hidden member shows no places. */
    private Member member(Req r, Circle c) throws ApiError {
        int caller = r.user().uid;
        Member m = c.members.get((int) lng(r, "uid", caller));
        if (m == null) throw new ApiError(30106, "Not a member of this circle");
        if (m.gps_status != 3 || m.a.uid == caller) return m;
        Member hidden = new Member();
        hidden.a = m.a;
        return hidden;
    }

    /** The member's points from..to (inclusive), oldest first. */
    private static JsonArray points(Member m, long from, long to) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject p : m.gps) if (time(p, "time") >= from && time(p, "time") <= to) list.add(p);
        list.sort(Comparator.comparingLong(p -> time(p, "time")));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    /** Records of the circle (of uid unless 0, of type unless -1) starting from..to, by start time. */
    private JsonArray drives(Circle c, int uid, int type, long from, long to, boolean newestFirst) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : records) {
            long t = time(d, "start_time");
            if (time(d, "circle_id") == c.id && (uid == 0 || time(d, "uid") == uid) && (type < 0 || time(d, "type") == type)
                    && t >= from && t <= to && c.members.containsKey((int) time(d, "uid"))) list.add(d);
        }
        Comparator<JsonObject> order = Comparator.comparingLong(d -> time(d, "start_time"));
        list.sort(newestFirst ? order.reversed() : order);
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private static JsonArray ints(int[] values) {
        JsonArray out = new JsonArray();
        for (int v : values) out.add(v);
        return out;
    }

    private static boolean same(JsonObject a, JsonObject b, String key) { return time(a, key) == time(b, key); }

    private static long time(JsonElement o, String key) {
        JsonElement e = o.getAsJsonObject().get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static long lng(Req r, String key, long def) {
        String v = r.query.get(key);
        return v == null || v.isEmpty() ? def : Long.parseLong(v);
    }
}
