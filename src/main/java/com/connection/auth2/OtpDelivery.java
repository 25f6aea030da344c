/*
 * Names the one-time-code delivery methods as lowercase strings and wraps the offered set in
 * Options, whose has checks test membership by exact string match, so an offered "SMS" would not
 * count as sms.
 */
package com.connection.auth2;

import java.util.ArrayList;
import java.util.List;

/**
 * Ways a one-time code can be delivered.
 */
public class OtpDelivery {
    public static final String SMS = "sms";
    public static final String VOICE = "voice";
    public static final String EMAIL = "email";

    /** Delivery methods offered for a code, with the text shown above them. */
    public static class Options {
        private final String description;
        private final List<String> methods;

        public Options(String description, List<String> methods) {
            this.description = description;
            // A null list becomes an empty one, so every has check is false and size() is 0
            // instead of throwing.
            this.methods = methods == null ? new ArrayList<String>() : methods;
        }

        public String getDescription() {
            return description;
        }

        public boolean hasSms() {
            return methods.contains(SMS);
        }

        public boolean hasVoice() {
            return methods.contains(VOICE);
        }

        public boolean hasEmail() {
            return methods.contains(EMAIL);
        }

        public int size() {
            return methods.size();
        }

    }
}
