// Stands in for the circle endpoints of the app server (ApiService): circles with an owner and
// members, six-character join codes with expiry and share links, each member's location sharing
// mode, the circle keys (the server never sees a key in clear: it keeps each member's own backup
// "circle_code" and forwards the copies that members encrypt for joiners or for members who lost
// theirs), uploaded locations (last point and history per member) and check-ins.
package com.cydalin.geo.stub;

import com.cydalin.geo.stub.StubServer.Account;
import com.cydalin.geo.stub.StubServer.ApiError;
import com.cydalin.geo.stub.StubServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CircleRoutes {
    static final long DAY = 24 * 3600_000L, CODE_LIFE = 2 * DAY;
    /** Circles a non-member may belong to; one more is refused with 40102 (member only). */
    static final int FREE_CIRCLES = 2;

    public static class Member {
        public Account a;
        public int gps_status = 1;                     // 1 precise, 3 hidden
        public long join_time = System.currentTimeMillis(), viewing, unread_check_ins;
        public JsonObject last_gps;                    // {time, data}: data is encrypted by the app
        public final List<JsonObject> gps = new ArrayList<>();
        public String circle_code, msg_key, key_for;   // own key backup; key forwarded to this member, for that public key
        public boolean keyed;                          // holds the circle key
        public int pending = -1;                       // key request: 0 join, 1 recovery, -1 none
    }

    public static class Circle {
        public int id, type, author_uid;
        public String name = "", match_code;
        public long match_code_expire, expire_at;
        public final Map<Integer, Member> members = new LinkedHashMap<>();
        public final List<JsonObject> check_ins = new ArrayList<>();
    }

    private final SecureRandom random = new SecureRandom();
    public final Map<Integer, Circle> circles = new LinkedHashMap<>();
    private final Map<Integer, Long> changed = new HashMap<>();   // uid -> last change of its circles
    private int nextId = 1;
    private long stamp;

    CircleRoutes(StubServer s) {
        s.route("GET /v1/circles", r -> {
            JsonArray list = new JsonArray();
            for (Circle c : mine(r.user())) list.add(bean(c));
            return list;
        });
        s.route("GET /v1/circles/(\\d+)", r -> bean(member(r).c));
        s.route("POST /v1/circles", r -> {
            Account a = r.user();
            checkFree(a);
            Circle c = new Circle();
            c.id = nextId++;
            c.name = r.str("name") == null ? "" : r.str("name");
            c.type = r.str("type") == null ? 1 : Integer.parseInt(r.str("type"));
            if (c.type == 3) c.expire_at = System.currentTimeMillis() + DAY;
            c.author_uid = a.uid;
            circles.put(c.id, c);
            add(c, a);
            return bean(c);
        });
        s.route("POST /v1/circle-join", r -> {
            Account a = r.user();
            String code = r.str("match_code");
            Circle c = null;
            for (Circle x : live()) if (code != null && code.equalsIgnoreCase(x.match_code) && x.match_code_expire > System.currentTimeMillis()) c = x;
            if (c == null) throw new ApiError(30101, "This code is invalid or has expired");
            if (!c.members.containsKey(a.uid)) {
                checkFree(a);
                add(c, a).pending = 0;
            }
            return bean(c);
        });
        s.route("POST /v1/circles/(\\d+)", r -> {
            M m = member(r);
            JsonObject b = r.json();
            if (b.has("gps_status")) m.m.gps_status = b.get("gps_status").getAsInt();
            if (b.has("name") || b.has("type") || b.has("transfer_uid")) {
                owner(m);
                if (b.has("name")) m.c.name = b.get("name").getAsString();
                if (b.has("type") && (m.c.type = b.get("type").getAsInt()) == 1) m.c.expire_at = 0;
                if (b.has("transfer_uid")) {
                    int uid = b.get("transfer_uid").getAsInt();
                    if (!m.c.members.containsKey(uid)) throw new ApiError(30106, "Not a member of this circle");
                    m.c.author_uid = uid;
                }
            }
            touch(m.c);
            return "ok";
        });
        s.route("DELETE /v1/circles/(\\d+)", r -> {
            M m = member(r);
            owner(m);
            remove(m.c);
            return null;
        });
        s.route("DELETE /v1/circles/(\\d+)/members", r -> {
            M m = member(r);
            int uid = r.json().has("uid") ? r.json().get("uid").getAsInt() : m.m.a.uid;
            if (uid != m.m.a.uid) owner(m);
            else if (m.c.author_uid == uid && m.c.members.size() > 1) throw new ApiError(30104, "Choose a new owner before leaving");
            leave(m.c, uid);
            return null;
        });
        s.route("GET /v1/gps-state", r -> {
            JsonArray list = new JsonArray();
            Account a = r.user();
            for (Circle c : mine(a)) {
                JsonObject o = new JsonObject();
                o.addProperty("circle_id", c.id);
                o.addProperty("gps_status", c.members.get(a.uid).gps_status);
                list.add(o);
            }
            return list;
        });
        s.route("GET /v1/circle-refresh", r -> {
            Account a = r.user();
            JsonObject o = new JsonObject();
            String id = r.query.get("circle_id");
            if (id != null) {
                Circle c = circles.get(Integer.valueOf(id));
                if (c == null || !live().contains(c) || !c.members.containsKey(a.uid)) throw new ApiError(30102, "Circle not found");
                if ("1".equals(r.query.get("is_viewing"))) c.members.get(a.uid).viewing = System.currentTimeMillis();
                o.add("circle_info", bean(c));
            }
            o.addProperty("circle_last_update", changed.getOrDefault(a.uid, 0L));
            JsonArray join = new JsonArray(), recover = new JsonArray(), notices = new JsonArray();
            for (Circle c : mine(a)) {
                if (c.members.get(a.uid).keyed) for (Member m : c.members.values()) {
                    if (m.pending < 0 || m.a == a || m.a.public_key.isEmpty()) continue;
                    JsonObject q = new JsonObject();
                    q.addProperty("circle_id", c.id);
                    q.addProperty("uid", m.a.uid);
                    q.addProperty("public_key", m.a.public_key);
                    (m.pending == 0 ? join : recover).add(q);
                }
                JsonObject n = new JsonObject();
                n.addProperty("circle_id", c.id);
                n.addProperty("check_in_count", c.members.get(a.uid).unread_check_ins);
                n.addProperty("last_update_time", c.check_ins.isEmpty() ? 0 : c.check_ins.get(c.check_ins.size() - 1).get("time").getAsLong());
                notices.add(n);
            }
            o.add("circle_join_request", join);
            o.add("circle_recover_request", recover);
            o.add("circle_new_notice", notices);
            return o;
        });
        s.route("GET /v1/circle-keys", r -> {
            Account a = r.user();
            JsonArray list = new JsonArray();
            for (String id : r.query.getOrDefault("circle_id", "").split(",")) {
                Circle c = id.isEmpty() ? null : circles.get(Integer.valueOf(id));
                Member m = c == null ? null : c.members.get(a.uid);
                if (m == null) continue;
                // Asking means this device lacks the key: a copy made for its current public key
                // is handed over; else, when no other member holds the key, "#" lets it make one;
                // else a join (or, with an earlier backup, recovery) request goes to the others.
                boolean anyKey = false;
                for (Member x : c.members.values()) anyKey |= x != m && x.keyed;
                String key = m.msg_key != null && m.a.public_key.equals(m.key_for) ? m.msg_key : anyKey ? "" : "#";
                m.keyed = key.length() > 1;
                if (key.isEmpty() && m.pending < 0) m.pending = m.circle_code != null ? 1 : 0;
                JsonObject o = new JsonObject();
                o.addProperty("circle_id", c.id);
                o.addProperty("msg_key", key);
                list.add(o);
            }
            return list;
        });
        s.route("POST /v1/circle-join-response", r -> {
            Account a = r.user();
            if (r.body != null && r.body.isJsonArray()) for (JsonElement e : r.body.getAsJsonArray()) {
                JsonObject q = e.getAsJsonObject();
                Circle c = circles.get(q.get("circle_id").getAsInt());
                Member m = c == null || !c.members.containsKey(a.uid) ? null : c.members.get(q.get("uid").getAsInt());
                if (m == null || !m.a.public_key.equals(q.get("public_key").getAsString())) continue;
                m.msg_key = q.get("msg_key").getAsString();
                m.key_for = m.a.public_key;
                m.keyed = true;
                m.pending = -1;
            }
            return null;
        });
        s.route("POST /v1/circles/(\\d+)/code", r -> {
            M m = member(r);
            m.m.circle_code = r.str("circle_code");
            m.m.keyed = true;
            m.m.pending = -1;
            return null;
        });
        s.route("POST /v1/gps", r -> {
            Account a = r.user();
            boolean watched = false;
            if (r.body != null && r.body.isJsonArray()) for (JsonElement e : r.body.getAsJsonArray()) {
                JsonObject u = e.getAsJsonObject();
                Circle c = circles.get(u.get("circle_id").getAsInt());
                Member m = c == null ? null : c.members.get(a.uid);
                if (m == null || !u.has("gps") || !u.get("gps").isJsonArray()) continue;
                for (JsonElement g : u.getAsJsonArray("gps")) {
                    JsonObject p = g.getAsJsonObject();
                    m.gps.add(p);
                    if (m.last_gps == null || p.get("time").getAsLong() >= m.last_gps.get("time").getAsLong()) m.last_gps = p;
                }
                for (Member x : c.members.values()) watched |= x != m && System.currentTimeMillis() - x.viewing < 60_000;
            }
            JsonObject o = new JsonObject();
            o.addProperty("view_interval", watched ? 10_000 : 0);
            return o;
        });
        s.route("POST /v1/circles/(\\d+)/check-in", r -> {
            M m = member(r);
            JsonObject o = new JsonObject();
            o.addProperty("uid", m.m.a.uid);
            o.addProperty("time", System.currentTimeMillis());
            o.addProperty("location", r.str("location"));
            o.addProperty("address", r.str("address"));
            m.c.check_ins.add(o);
            s.notices(m.c.id).add(NoticeRoutes.notice(2, m.m.a.uid, r.str("location"), m.m.a.username + " checked in"));
            for (Member x : m.c.members.values()) if (x != m.m) x.unread_check_ins++;
            return null;
        });
        s.route("POST /v1/circles/(\\d+)/refresh-push", r -> {
            member(r);
            return null;
        });
        // Circles the user joined whose key no member has handed over yet.
        s.route("GET /v1/circles-waiting", r -> {
            Account a = r.user();
            JsonArray list = new JsonArray();
            for (Circle c : mine(a)) if (!c.members.get(a.uid).keyed) list.add(bean(c));
            return list;
        });
        s.route("DELETE /v1/circles-waiting/(\\d+)", r -> {
            Account a = r.user();
            Circle c = circles.get(Integer.valueOf(r.path.group(1)));
            if (c == null || !c.members.containsKey(a.uid)) throw new ApiError(30103, "Already left");
            if (c.author_uid == a.uid) remove(c);
            else leave(c, a.uid);
            return null;
        });
    }

    private record M(Circle c, Member m) { }

    /** The circle of the path and the caller's membership; 30102 when it is gone or not theirs. */
    private M member(Req r) throws ApiError {
        Account a = r.user();
        Circle c = circles.get(Integer.valueOf(r.path.group(1)));
        if (c == null || !live().contains(c) || !c.members.containsKey(a.uid)) throw new ApiError(30102, "Circle not found");
        return new M(c, c.members.get(a.uid));
    }

    private void owner(M m) throws ApiError {
        if (m.c.author_uid != m.m.a.uid) throw new ApiError(30105, "Only the circle owner can do this");
    }

    private void checkFree(Account a) throws ApiError {
        boolean member = a.user_type == 1 && a.expire > System.currentTimeMillis();
        if (!member && mine(a).size() >= FREE_CIRCLES) throw new ApiError(40102, "Become a member to be in more circles");
    }

    /** Circles still running: one-day circles end (and go) when their day is over. */
    private List<Circle> live() {
        long now = System.currentTimeMillis();
        for (Circle c : new ArrayList<>(circles.values())) if (c.expire_at > 0 && c.expire_at < now) remove(c);
        return new ArrayList<>(circles.values());
    }

    private List<Circle> mine(Account a) {
        List<Circle> out = new ArrayList<>();
        for (Circle c : live()) if (c.members.containsKey(a.uid)) out.add(c);
        return out;
    }

    private Member add(Circle c, Account a) {
        Member m = new Member();
        m.a = a;
        c.members.put(a.uid, m);
        touch(c);
        return m;
    }

    private void leave(Circle c, int uid) {
        touch(c);
        c.members.remove(uid);
        if (c.members.isEmpty()) circles.remove(c.id);
    }

    private void remove(Circle c) {
        touch(c);
        circles.remove(c.id);
    }

    private void touch(Circle c) {
        stamp++;
        for (int uid : c.members.keySet()) changed.put(uid, stamp);
    }

    /** CircleBean fields; a new join code is made when the old one has expired. */
    private JsonObject bean(Circle c) {
        long now = System.currentTimeMillis();
        if (c.match_code == null || c.match_code_expire <= now) {
            String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 6; i++) b.append(abc.charAt(random.nextInt(abc.length())));
                c.match_code = b.toString();
            } while (codeTaken(c));
            c.match_code_expire = now + CODE_LIFE;
        }
        // The code goes last: the scanner takes the text after "code=".
        String url = "https://geo-service.example/invite?utm_source=Invite&name=" + java.net.URLEncoder.encode(c.name, java.nio.charset.StandardCharsets.UTF_8) + "&code=" + c.match_code;
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("type", c.type);
        o.addProperty("author_uid", c.author_uid);
        o.addProperty("name", c.name);
        o.addProperty("member_count", c.members.size());
        o.addProperty("match_code", c.match_code);
        o.addProperty("match_code_expire", c.match_code_expire);
        o.addProperty("share_url", url);
        o.addProperty("share_text", "Join my circle \"" + c.name + "\" with the code " + c.match_code + ": " + url);
        o.addProperty("expire", c.expire_at > 0 ? Math.max(0, c.expire_at - now) : 0);
        boolean vip = false, keyed = false;
        JsonArray members = new JsonArray();
        for (Member m : c.members.values()) {
            vip |= m.a.user_type == 1 && m.a.expire > now;
            keyed |= m.keyed;
            JsonObject j = new JsonObject();
            j.addProperty("uid", m.a.uid);
            j.addProperty("username", m.a.username);
            j.addProperty("avatar", m.a.avatar);
            j.addProperty("gps_status", m.gps_status);
            j.addProperty("join_time", m.join_time);
            j.addProperty("client_type", 1);
            j.addProperty("error", m.a.error);
            if (m.gps_status != 3 && m.last_gps != null) j.add("last_gps", m.last_gps);
            members.add(j);
        }
        o.addProperty("has_vip_member", vip);
        o.addProperty("no_msg_key", !keyed);
        o.add("member", members);
        return o;
    }

    private boolean codeTaken(Circle c) {
        for (Circle x : circles.values()) if (x != c && c.match_code.equals(x.match_code)) return true;
        return false;
    }
}
