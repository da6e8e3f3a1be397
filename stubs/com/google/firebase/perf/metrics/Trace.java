// Stand-in for com.google.firebase.perf.metrics.Trace (Firebase Performance Monitoring, not served here):
// keeps its attributes and counts its starts and stops; nothing is reported anywhere.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {

    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private int starts;
    private int stops;

    public Trace(String name) {
        this.name = name;
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void start() {
        starts++;
    }

    public void stop() {
        stops++;
    }
}
