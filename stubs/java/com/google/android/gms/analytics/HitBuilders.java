// Stand-in for Google Analytics for Android (served only outside the registries reached here): builds
// the parameters of an event hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> _hit = new HashMap<>();

        public EventBuilder(String category, String action) {
            _hit.put("t", "event");
            _hit.put("ec", category);
            _hit.put("ea", action);
        }

        public EventBuilder setLabel(String label) {
            _hit.put("el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(_hit);
        }
    }
}
