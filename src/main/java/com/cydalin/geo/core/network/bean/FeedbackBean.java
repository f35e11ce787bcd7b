/*
 * Builds a feedback submission body: text, contact email, product info and attachments. It has
 * nested defaults for the via block and an empty custom field list ready for appends.
 */
package com.cydalin.geo.core.network.bean;

import java.util.LinkedList;
import java.util.List;

public class FeedbackBean {

    public String contents;
    public String email;
    public String product_version;
    public String title;
    public int product_id;
    /**
     * via and its nested source, from and to objects are created with fixed default values, so a
     * new FeedbackBean already has them filled in.
     */
    public FeedbackVia via = new FeedbackVia();
    /**
     * Unlike custom_fields, attachment starts null and must be assigned before anything is added.
     */
    public List<Attachment> attachment;
    public List<FeedbackField> custom_fields = new LinkedList<>();


    public static class Attachment {

        public String bucket;
        public String region;
        public String file_name;
        public String file_type = "text/plain";
        public long file_size;
         public String path;
    }


    public static class FeedbackVia {
        public String platform = "examplevendor";
        public String channel = "client";
        public SourceBean source = new SourceBean();

        public static class SourceBean {
            public FromBean from = new FromBean();
            public ToBean to = new ToBean();
        }

        public static class FromBean {
            public int product_id = 4458;
            public String product_version = "1.0";
        }

        public static class ToBean {
            public String channel = "api";
        }
    }

    public static class FeedbackField {
        public String value;
        public long id;
    }
}
