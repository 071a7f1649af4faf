/*
 * Checks the rules behind the caller jobs. Wildcard filters must match whether the subscription or
 * the point comes first, and reference counts are kept per listener and filter, with permanent
 * subscriptions outliving unsubscribe. Each listener must get an event once, and listener failures
 * and bad arguments follow set paths. Results are seen through recording listeners, isEnabled and
 * standard error captured by stderrOf, on the shared singletons the inherited @Before method
 * empties.
 */
package com.ibm.ws.bpm.monitor.ep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.wsspi.bpm.monitor.EventData;
import com.ibm.wsspi.bpm.monitor.EventFilter;
import com.ibm.wsspi.bpm.monitor.EventPoint;
import com.ibm.wsspi.bpm.monitor.EventPointFactory;
import com.ibm.wsspi.bpm.monitor.EventPointKey;
import com.ibm.wsspi.bpm.monitor.EventPointLifeCycleListener;
import com.ibm.wsspi.bpm.monitor.listener.EventPointSubscriptionFactory;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventListenerRuntimeException;

import java.util.Collections;

import org.junit.Test;

/**
 * The rules the jobs rest on: the two wildcard indexes, the reference counts and the error paths.
 */
public class RulesTest extends RuntimeTestBase {

    private final EventPointFactory factory = EventPointFactory.getInstance();
    private final EventPointSubscriptionFactory subs = EventPointSubscriptionFactory.INSTANCE;

    /**
     * The content is arbitrary; the tests count only whether and how often it is delivered.
     */
    private static void fire(EventPoint ep) {
        ep.fire(new String[] { "x" }, new Object[] { 1 });
    }

    // --- wildcard indexes

    @Test
    public void middleWildcardMatchesThroughBothIndexes() {
        // Version is "*" and element name null, so any version and element match while the other
        // five fields agree.
        EventFilter filter = new EventFilter("app", "*", "c", "cn", "e", null, "n");
        RecordingListener before = new RecordingListener("before");
        RecordingListener after = new RecordingListener("after");
        subs.subscribe(before, filter); // subscription index, searched when the event point is created
        EventPoint match = factory.createEventPoint(new EventPointKey("app", "2", "c", "cn", "e", "any", "n"));
        // Differs from match only in the fourth field, so neither filter matches it.
        EventPoint differs = factory.createEventPoint(new EventPointKey("app", "2", "c", "other", "e", "any", "n"));
        subs.subscribe(after, new EventFilter("app", null, "c", "cn", "e", "*", "n")); // event point index

        fire(match);
        fire(differs);
        // Each listener matches only the point match, so each gets one event, and differs is never
        // enabled.
        assertEquals(1, before.received.size());
        assertEquals(1, after.received.size());
        assertFalse(differs.isEnabled());
    }

    // --- reference counts

    @Test
    public void unsubscribingAFilterReachesEventPointsCreatedAfterIt() {
        RecordingListener l = new RecordingListener("L1");
        EventFilter filter = new EventFilter("app", null, null, null, null, null, null);
        // Subscribed before either point exists, so both points pick it up when created; the
        // single unsubscribe must still reach both.
        subs.subscribe(l, filter);
        EventPoint ep1 = factory.createEventPoint(key("app", "1"));
        EventPoint ep2 = factory.createEventPoint(key("app", "2"));
        subs.unsubscribe(l, filter);
        assertFalse(ep1.isEnabled());
        assertFalse(ep2.isEnabled());
        fire(ep1);
        assertTrue(l.received.isEmpty());
    }

    @Test
    public void twoFiltersOfOneListenerCountSeparately() {
        RecordingListener l = new RecordingListener("L");
        EventFilter byApp = new EventFilter("app", null, null, null, null, null, null);
        // Subscribes the app filter and the single key in one call, and each is counted on its
        // own.
        subs.subscribe(l, byApp, key("app", "a"));
        EventPoint ep = factory.createEventPoint(key("app", "a"));
        // Removing the filter leaves the key subscription, so the next fire still delivers: one
        // event.
        subs.unsubscribe(l, byApp);
        fire(ep);
        assertEquals(1, l.received.size());
        // With the key removed too, delivery ends, the count stays 1 and the point is disabled.
        subs.unsubscribe(l, key("app", "a"));
        fire(ep);
        assertEquals(1, l.received.size());
        assertFalse(ep.isEnabled());
    }

    @Test
    public void permanentSubscriptionSurvivesUnsubscribe() {
        RecordingListener l = new RecordingListener("L");
        // PERMANENT set to "true" is expected to make unsubscribe leave the subscription in place,
        // so the point keeps delivering.
        subs.subscribe(l, key("app", "a"), Collections.singletonMap("PERMANENT", "true"));
        EventPoint ep = factory.createEventPoint(key("app", "a"));
        subs.unsubscribe(l, key("app", "a"));
        assertTrue(subs.hasSubscription(l, key("app", "a")));
        fire(ep);
        assertEquals(1, l.received.size());

        // Another listener's subscribe to the same filter wins the race to create its entry.
        RecordingListener other = new RecordingListener("O");
        // Counts its getId calls and, on the second call only, subscribes other to key b, so
        // another listener's subscription for that key appears partway through late's calls.
        RecordingListener late = new RecordingListener("P") {
            int calls;

            public String getId() {
                if (++calls == 2)
                    subs.subscribe(other, key("app", "b"));
                return super.getId();
            }
        };
        subs.subscribe(late, key("app", "b"), Collections.singletonMap("PERMANENT", "true"));
        subs.unsubscribe(late, key("app", "b"));
        // Despite that extra subscription, late's permanent subscription is expected to outlive
        // its unsubscribe.
        assertTrue(subs.hasSubscription(late, key("app", "b")));
    }

    @Test
    public void eachListenerGetsTheEventOnce() {
        RecordingListener one = new RecordingListener("one");
        RecordingListener two = new RecordingListener("two");
        EventPoint ep = factory.createEventPoint(key("app", "a"));
        subs.subscribe(one, key("app", "a"));
        // The key and a filter built from it reach the same point by two routes; each listener
        // still gets the single fire once.
        subs.subscribe(two, new EventFilter(key("app", "a")));
        fire(ep);
        assertEquals(1, one.received.size());
        assertEquals(1, two.received.size());
    }

    // --- error paths

    @Test
    public void listenerRuntimeExceptionReachesTheCaller() {
        RecordingListener l = new RecordingListener("L");
        l.failure = new MonitorEventListenerRuntimeException("stop");
        subs.subscribe(l, key("app", "a"));
        EventPoint ep = factory.createEventPoint(key("app", "a"));
        // assertSame checks that the exact instance thrown by the listener reaches the caller of
        // fire, not a wrapper.
        assertSame(l.failure, assertThrows(MonitorEventListenerRuntimeException.class, () -> fire(ep)));
    }

    @Test
    public void otherListenerFailureIsLoggedAndTheNextListenerServed() {
        RecordingListener broken = new RecordingListener("broken");
        // The listener records before throwing, so broken also receives the event, and its message
        // must appear in the captured report.
        broken.failure = new IllegalStateException("broken listener");
        RecordingListener next = new RecordingListener("next");
        subs.subscribe(broken, key("app", "a"));
        subs.subscribe(next, key("app", "a"));
        EventPoint ep = factory.createEventPoint(key("app", "a"));
        String report = stderrOf(() -> fire(ep));
        assertTrue(report, report.contains("broken listener"));
        // next receiving the event shows broken's failure did not stop delivery to other
        // listeners.
        assertEquals(1, next.received.size());
    }

    @Test
    public void throwingLifeCycleListenerIsLoggedAndCreationGoesOn() {
        factory.addEventPointLifeCyleListener(new EventPointLifeCycleListener() {
            public void eventPointCreated(EventPointKey key) {
                throw new IllegalStateException("life cycle broke");
            }

            public void eventPointRemoved(EventPointKey key) {
            }
        });
        // The listener added above throws on every creation; the failure must show in the report
        // while the point is still registered.
        String report = stderrOf(() -> factory.createEventPoint(key("app", "a")));
        assertTrue(report, report.contains("life cycle broke"));
        assertTrue(factory.getEventPointKeys().contains(key("app", "a")));
    }

    @Test
    public void nullAndEmptyArgumentsAreRefused() {
        // Refused in turn: null names, names and values of different lengths, an empty name, a
        // null name added later, and a key with a null first field.
        assertThrows(IllegalArgumentException.class, () -> new EventData(null, new Object[0]));
        assertThrows(IllegalArgumentException.class, () -> new EventData(new String[] { "a" }, new Object[0]));
        assertThrows(IllegalArgumentException.class, () -> new EventData(new String[] { "" }, new Object[] { 1 }));
        assertThrows(IllegalArgumentException.class, () -> new EventData().addData(null, 1));
        assertThrows(IllegalArgumentException.class, () -> new EventPointKey(null, "1", "c", "cn", "e", "a", "n"));

        RecordingListener l = new RecordingListener("L");
        subs.subscribe(l, key("app", "a"));
        EventPoint ep = factory.createEventPoint(key("app", "a"));
        // Both fire overloads refuse null input even on an enabled point.
        assertThrows(IllegalArgumentException.class, () -> ep.fire(null, new Object[0]));
        assertThrows(IllegalArgumentException.class, () -> ep.fire((EventData) null));

        assertThrows(IllegalArgumentException.class, () -> subs.subscribe(l, (EventPointKey) null));
        assertThrows(IllegalArgumentException.class, () -> subs.subscribe(null, key("app", "a")));
        // A listener whose getId returns null is refused, like a null listener, a null key and a
        // null key array.
        assertThrows(IllegalArgumentException.class, () -> subs.subscribe(new RecordingListener(null), key("app", "a")));
        assertThrows(IllegalArgumentException.class, () -> subs.subscribe(l, (EventPointKey[]) null));
        // None of the refused calls delivered anything to L.
        assertTrue(l.received.isEmpty());
    }
}
