// Stand-in for com.google.firebase.perf.metrics.Trace (Firebase Performance Monitoring, not served here):
// measures and keeps nothing; nothing is reported anywhere.
package com.google.firebase.perf.metrics;

public class Trace {

    public Trace(String name) {
    }

    public void putAttribute(String attribute, String value) {
    }

    public void start() {
    }

    public void stop() {
    }
}
