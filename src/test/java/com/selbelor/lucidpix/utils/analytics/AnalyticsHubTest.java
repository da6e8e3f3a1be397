/*
 * Checks that AnalyticsHub passes each static logging call to every registered delegate, in call
 * order and with the same arguments. It also checks that AnalyticsLabels.trackScreen reaches the
 * delegates as an "act_display" event with parameters. Recorder delegates turn each callback into
 * a tagged string, so a single list shows both the order of calls and their arguments.
 */
package com.selbelor.lucidpix.utils.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHubTest {

    /**
     * Records one string per callback, tagged with its kind. lastParams keeps the bundle object
     * itself, so a test can check that the hub passed it on unchanged.
     */
    private static final class Recorder extends AnalyticsHub.AnalyticsDelegate {
        final List<String> calls = new ArrayList<>();
        Bundle lastParams;

        @Override
        public void logEvent(String name) {
            calls.add("event:" + name);
        }

        @Override
        public void logEventWithParams(String name, Bundle extra) {
            calls.add("params:" + name);
            lastParams = extra;
        }

        @Override
        public void logEventWithIntParam(String event, String paramName, Integer paramValue) {
            calls.add("int:" + event + ":" + paramName + "=" + paramValue);
        }

        @Override
        public void logPurchase(String event, Bundle bundle) {
            calls.add("purchase:" + event);
        }

        @Override
        public void logScreen(String screenName, String screenClass) {
            calls.add("screen:" + screenName + "/" + screenClass);
        }
    }

    @Test
    public void everyCallReachesEveryTrackerOnce() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        // Delegates are added to the hub's static state and nothing here removes them. Each
        // Recorder counts only its own calls, so delegates left over from another test don't
        // change these counts.
        AnalyticsHub.addDelegate(first);
        AnalyticsHub.addDelegate(second);

        Bundle params = new Bundle();
        params.putString("source", "gallery");
        AnalyticsHub.logEvent("app_open");
        AnalyticsHub.logEventWithParams("share", params);
        AnalyticsHub.logEventWithIntParam("level", "value", 3);
        AnalyticsHub.logPurchase("buy", new Bundle());
        AnalyticsHub.logScreen("profile", "CommunityActivity");

        for (Recorder r : new Recorder[]{first, second}) {
            // Exactly five entries per recorder shows that each call reached each delegate once,
            // with none dropped or repeated.
            assertEquals(5, r.calls.size());
            assertEquals("event:app_open", r.calls.get(0));
            assertEquals("params:share", r.calls.get(1));
            assertEquals("int:level:value=3", r.calls.get(2));
            assertEquals("purchase:buy", r.calls.get(3));
            assertEquals("screen:profile/CommunityActivity", r.calls.get(4));
            // assertSame shows that the hub hands delegates the caller's Bundle instance itself,
            // not a copy.
            assertSame(params, r.lastParams);
        }
    }

    @Test
    public void trackScreenSendsActDisplayWithSourceLabel() {
        Recorder recorder = new Recorder();
        AnalyticsHub.addDelegate(recorder);

        AnalyticsLabels.trackScreen("TextEditorActivity", 1);

        // get(0) holds because this recorder is new, so trackScreen's event is the first thing it
        // saw.
        assertEquals("params:act_display", recorder.calls.get(0));
        assertEquals("TextEditorActivity", recorder.lastParams.getString("screen_name"));
        // The expected source is taken from getSourceName(1) rather than a literal, so the test
        // follows whatever label that mapping returns.
        assertEquals(AnalyticsLabels.getSourceName(1), recorder.lastParams.getString("source"));
    }
}
