// Stand-in server routes for subscriptions, the sale event and the app version (see StubServer). Purchase reports
// (notify, and recover for guests) are kept in StubServer.payments() and verify nothing: the user
// info goes back as it is, so a purchase alone never makes a member (user_type and expire do).
package com.cydalin.geo.stub;

import com.google.gson.JsonObject;

final class BillingRoutes {
    private BillingRoutes() { }

    static void install(StubServer s) {
        s.route("POST /v1/subscription/(notify|recover)", r -> {
            StubServer.Account a = r.user();
            s.payments.add(r.body);
            return s.userInfo(a);
        });
        s.route("GET /v1/subscription", r -> {
            StubServer.Account a = r.user();
            JsonObject o = new JsonObject();
            o.addProperty("sku_name", a.sku_name);
            o.addProperty("purchase_date_ms", a.purchase_date_ms);
            o.addProperty("expires_date_ms", a.expire);
            return o;
        });
        s.route("GET /v1/event/config", r -> s.event);
        s.route("GET /v1/system/init", r -> s.systemInit);
        s.route("GET /v1/app/version", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("version", s.version);
            o.addProperty("body", s.versionBody);
            return o;
        });
    }
}
