/*
 * Wraps one User holding emotion, email, a check flag, rating, step, answer and feedback.
 */
package com.cydalin.geo.core.network.bean;

public class NpsSubmitBean {

    public User user;

    public static class User {

        public String emotion;
        public String email;
        public boolean check;
        public int rating;
        public int step;
        public String answer;
        public String feedback;
    }
}
