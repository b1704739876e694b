// Stand-in for UT analytics (Alibaba User Track, not served on Maven): builds a custom-event hit as
// a plain map: "event" = the event name, "page" = the page, then the properties as given.
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public final class UTHitBuilders {
    private UTHitBuilders() {
    }

    public static class UTCustomHitBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public UTCustomHitBuilder(String eventName) {
            hit.put("event", eventName);
        }

        public UTCustomHitBuilder setEventPage(String page) {
            hit.put("page", page);
            return this;
        }

        public UTCustomHitBuilder setProperty(String key, String value) {
            hit.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
