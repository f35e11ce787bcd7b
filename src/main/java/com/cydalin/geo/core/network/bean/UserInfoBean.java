/*
 * Account record read by field name, including an optional nested OrderBean; toString prints every
 * field except map_token.
 */
package com.cydalin.geo.core.network.bean;

public class UserInfoBean {
    /**
     * String fields start as empty strings, so a key missing from the input keeps them empty
     * rather than null. An explicit JSON null still overwrites them with null.
     */
    public String avatar = "";
    public long expire;
    public long created_at_timestamp;
    public String username = "";

    public int uid;
    public int user_type;

    public String email = "";
    public int ws_uid = 0;
    public OrderBean orders;
    public String map_token = "";

    @Override
    public String toString() {
        return "UserInfoBean{" +
                "avatar='" + avatar + '\'' +
                ", expire=" + expire +
                ", created_at_timestamp='" + created_at_timestamp + '\'' +
                ", username='" + username + '\'' +
                ", uid=" + uid +
                ", user_type=" + user_type +
                ", email='" + email + '\'' +
                ", ws_uid=" + ws_uid +
                ", orders=" + orders +
                '}';
    }

    /**
     * Static nested, so it can be built without an outer UserInfoBean; orders stays null when its
     * key is absent.
     */
    public static class OrderBean {
        public int period;
        public double revenue;
        public int is_renew;
        public long created_at;

        @Override
        public String toString() {
            return "OrderBean{" +
                    "period=" + period +
                    ", revenue=" + revenue +
                    ", is_renew=" + is_renew +
                    ", created_at=" + created_at +
                    '}';
        }
    }
}
