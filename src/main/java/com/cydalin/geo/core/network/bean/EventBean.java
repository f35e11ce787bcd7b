/*
 * Models a promotion payload with three optional parts: a free-trial purchase offer, a regular
 * purchase offer and an alert offer. The two purchase offers are each a SkuBean list of SKU
 * entries with a header image, and each nested class prints its fields through toString.
 */
package com.cydalin.geo.core.network.bean;

import java.util.List;

public class EventBean {

    public SkuBean free_trial_buy;
    public SkuBean buy;
    public AlertBean alert;

    /**
     * Shared by free_trial_buy and buy, so both offers have the same shape.
     */
    public static class SkuBean {
        public List<SkuInfo> sku_list;
        public String header_img;

        @Override
        public String toString() {
            return "SkuBean{" +
                    "sku_list=" + sku_list +
                    ", header_img='" + header_img + '\'' +
                    '}';
        }
    }

    public static class SkuInfo {
        public String sku;
        public double sku_off;
        public String tag;
        public String button_text;
        //支付提示
        public String trial_tip = "";

        @Override
        public String toString() {
            return "SkuInfo{" +
                    "sku='" + sku + '\'' +
                    ", sku_off=" + sku_off +
                    ", tag='" + tag + '\'' +
                    ", button_text='" + button_text + '\'' +
                    '}';
        }
    }

    public static class AlertBean {
        //报警次数
        public int start_alert_count;
        //链接
        public String alert_url;
        public String sku;
        public double sku_off;
        public int id;
        /**
         * Starts at 0 and is left out of toString.
         */
        public int check_purchased = 0;
        //背景图
        public String header_img;

        @Override
        public String toString() {
            return "AlertBean{" +
                    "start_alert_count=" + start_alert_count +
                    ", alert_url='" + alert_url + '\'' +
                    ", sku='" + sku + '\'' +
                    ", sku_off=" + sku_off +
                    ", id=" + id +
                    ", header_img='" + header_img + '\'' +
                    '}';
        }
    }

    /**
     * Nested objects print through their own toString, and null parts print as null.
     */
    @Override
    public String toString() {
        return "EventBean{" +
                "free_trial_buy=" + free_trial_buy +
                ", buy=" + buy +
                ", alert=" + alert +
                '}';
    }
}
