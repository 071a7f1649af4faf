/*
 * Exercises the public event point and subscription API once per caller job. The jobs are creating
 * and listing points, subscribing in each form, firing and reading data, unsubscribing, life cycle
 * notice, keys and filters as values, the FFDC dump, message bundles and clearing. Every test
 * works on the same factory and subscription singletons, which the inherited @Before method
 * empties first, so no test sees another's points or listeners.
 */
package com.ibm.ws.bpm.monitor.ep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ibm.ffdc.Manager;
import com.ibm.wsspi.bpm.monitor.EventData;
import com.ibm.wsspi.bpm.monitor.EventFilter;
import com.ibm.wsspi.bpm.monitor.EventPoint;
import com.ibm.wsspi.bpm.monitor.EventPointFactory;
import com.ibm.wsspi.bpm.monitor.EventPointKey;
import com.ibm.wsspi.bpm.monitor.EventPointLifeCycleListener;
import com.ibm.wsspi.bpm.monitor.listener.EventPointSubscriptionFactory;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventPointData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * One test for each job the library offers its callers (shared/JOBS.md).
 */
public class JobsTest extends RuntimeTestBase {

    /**
     * Both come from static accessors, so all tests share one runtime; clearRuntime resets it
     * before each test.
     */
    private final EventPointFactory factory = EventPointFactory.getInstance();
    private final EventPointSubscriptionFactory subs = EventPointSubscriptionFactory.INSTANCE;

    @Test
    public void createEventPoint() {
        EventPoint ep = factory.createEventPoint(key("app", "a"));
        // A second create with an equal key is expected to return the same instance, not a new
        // point.
        assertSame(ep, factory.createEventPoint(key("app", "a")));
        assertFalse(ep.isEnabled());
        // Subscribing after the point exists is expected to enable that existing point.
        subs.subscribe(new RecordingListener("L"), key("app", "a"));
        assertTrue(ep.isEnabled());
        assertThrows(IllegalArgumentException.class, () -> factory.createEventPoint(null));
    }

    @Test
    public void listEventPointKeys() {
        factory.createEventPoint(key("app", "a"));
        factory.createEventPoint(key("app", "b"));
        // Set equality holds only because separately built keys with the same fields are equal and
        // hash alike.
        assertEquals(new HashSet<EventPointKey>(Arrays.asList(key("app", "a"), key("app", "b"))),
                     factory.getEventPointKeys());
    }

    @Test
    public void subscribeInEachForm() {
        RecordingListener single = new RecordingListener("single");
        RecordingListener varargs = new RecordingListener("varargs");
        RecordingListener map = new RecordingListener("map");
        EventPoint existing = factory.createEventPoint(key("app", "a"));
        // Nulls in a filter are expected to match any value, so this app-only filter catches app/a
        // and app/b but not other/a, giving single two events.
        subs.subscribe(single, new EventFilter("app", null, null, null, null, null, null));
        // One key has a point already and the other is created later, so varargs also gets two
        // events.
        subs.subscribe(varargs, key("app", "a"), key("app", "b"));
        // With an empty property map and only app/b, this listener gets just the event fired on
        // later.
        subs.subscribe(map, new EventFilter(key("app", "b")), Collections.<String, String> emptyMap());
        // Created after all three subscriptions, so its matches must be found when the point is
        // made.
        EventPoint later = factory.createEventPoint(key("app", "b"));
        EventPoint other = factory.createEventPoint(key("other", "a"));

        existing.fire(new String[] { "x" }, new Object[] { 1 });
        later.fire(new String[] { "x" }, new Object[] { 2 });
        other.fire(new String[] { "x" }, new Object[] { 3 });

        assertEquals(2, single.received.size());
        assertEquals(2, varargs.received.size());
        assertEquals(1, map.received.size());
        assertEquals(key("app", "b"), map.received.get(0).getEventPointKey());
        // No subscription matches other/a, so it stays disabled and its fire reaches nobody.
        assertFalse(other.isEnabled());
    }

    @Test
    public void fireDeliversTheData() {
        RecordingListener l = new RecordingListener("L");
        subs.subscribe(l, key("app", "a"));
        EventPoint ep = factory.createEventPoint(key("app", "a"));
        // Name x repeats; values pair with names by position, so x holds 1 and 3 and y holds
        // "two".
        ep.fire(new String[] { "x", "y", "x" }, new Object[] { 1, "two", 3 });
        ep.fire(new EventData(new String[] { "z" }, new Object[] { 4 }));

        MonitorEventPointData d = l.received.get(0);
        assertEquals(key("app", "a"), d.getEventPointKey());
        assertArrayEquals(new String[] { "x", "y", "x" }, d.getNames());
        assertArrayEquals(new Object[] { 1, "two", 3 }, d.getValues());
        assertEquals("two", d.getValue("y"));
        assertArrayEquals(new Object[] { 1, 3 }, d.getValues("x"));
        // Subscribed without a property map, so the delivered data carries no properties.
        assertTrue(d.getProperties().isEmpty());
        assertEquals(4, l.received.get(1).getValue("z"));
    }

    @Test
    public void unsubscribeStopsDelivery() {
        RecordingListener l = new RecordingListener("L");
        EventPoint ep = factory.createEventPoint(key("app", "a"));
        subs.subscribe(l, key("app", "a"));
        subs.unsubscribe(l, key("app", "a"));
        assertFalse(ep.isEnabled());
        ep.fire(new String[] { "x" }, new Object[] { 1 });
        assertTrue(l.received.isEmpty());
        subs.subscribe(l, key("app", "a")); // subscribing again delivers again
        ep.fire(new String[] { "x" }, new Object[] { 2 });
        assertEquals(1, l.received.size());
        subs.subscribe(l, key("app", "a")); // subscribed twice: one unsubscribe leaves one
        subs.unsubscribe(l, key("app", "a"));
        // Subscriptions are counted per listener and key: two subscribes need two unsubscribes
        // before the point is disabled.
        assertTrue(ep.isEnabled());
        subs.unsubscribe(l, key("app", "a"));
        assertFalse(ep.isEnabled());
    }

    @Test
    public void hasSubscription() {
        RecordingListener l = new RecordingListener("L");
        EventFilter filter = new EventFilter("app", null, null, null, null, null, null);
        subs.subscribe(l, filter);
        assertTrue(subs.hasSubscription(l, filter));
        // Only the exact filter given counts; a key the filter would match is not a subscription.
        assertFalse(subs.hasSubscription(l, key("app", "a")));
        subs.unsubscribe(l, filter);
        assertFalse(subs.hasSubscription(l, filter));
    }

    @Test
    public void lifeCycleListener() {
        final List<EventPointKey> created = new ArrayList<EventPointKey>();
        EventPointLifeCycleListener lcl = new EventPointLifeCycleListener() {
            public void eventPointCreated(EventPointKey key) {
                created.add(key);
            }

            public void eventPointRemoved(EventPointKey key) {
            }
        };
        // The test goes on only if adding null throws nothing, and the creations below must not
        // fail on it.
        factory.addEventPointLifeCyleListener(null);
        factory.addEventPointLifeCyleListener(lcl);
        factory.createEventPoint(key("app", "a"));
        // Creating an existing key again is expected not to notify, and b is made after removal,
        // so the list is exactly [a].
        factory.createEventPoint(key("app", "a"));
        factory.removeEventPointLifeCycleListener(lcl);
        factory.createEventPoint(key("app", "b"));
        assertEquals(Collections.singletonList(key("app", "a")), created);
    }

    @Test
    public void buildEventData() {
        EventData ed = new EventData(new String[] { "a", "b" }, new Object[] { 1, 2 });
        // addData appends even for an existing name, so a now holds 1 and 3 in that order.
        ed.addData("a", 3);
        assertArrayEquals(new String[] { "a", "b", "a" }, ed.getNames());
        assertArrayEquals(new Object[] { 1, 2, 3 }, ed.getValues());
        assertArrayEquals(new Object[] { 1, 3 }, ed.getValues("a"));
        // An unknown name yields an empty array rather than null.
        assertEquals(0, ed.getValues("none").length);
    }

    @Test
    public void filterMatchesKey() {
        EventFilter filter = new EventFilter("app", "*", null, null, null, null, null);
        assertTrue(filter.matches(key("app", "a")));
        assertFalse(filter.matches(key("other", "a")));
        // A null key is expected to match nothing rather than throw.
        assertFalse(filter.matches(null));
    }

    @Test
    public void keysAsValues() {
        EventPointKey k = key("app", "a");
        assertEquals(k, new EventPointKey(k));
        assertEquals(k.hashCode(), key("app", "a").hashCode());
        assertNotEquals(k, key("app", "b"));
        // The seven fields app, 1, c, cn, e, a, n appear in constructor order, each in its own
        // bracketed tag.
        assertEquals("EventPointKey:pn[app]v[1]ct[c]cn[cn]et[e]en[a]n[n]", k.toString());
        assertThrows(IllegalArgumentException.class, () -> new EventPointKey("app", "1", "c", "cn", "e", "a", null));
    }

    @Test
    public void diagnosticDumpsInTheIncidentReport() throws InterruptedException {
        RecordingListener l = new RecordingListener("L");
        subs.subscribe(l, key("app", "a"));
        factory.createEventPoint(key("app", "a")).fire(new String[] { "x" }, new Object[] { 7 });
        // The subscription manager is the reporter; the event point manager, the delivered data
        // and the key app/b follow as extra objects, each dumped through formatTo if Formattable.
        String report = stderrOf(() -> Manager.Ffdc.log(new RuntimeException("probe"), SubscriptionManager.getSubscriptionManager(), "src", "002",
                                                        new Object[] { EventPointManager.getEventPointManager(), l.received.get(0), key("app", "b") }));
        assertTrue(report, report.contains("Listener/Refcount ListenerID[L] refcount[1]"));
        assertTrue(report, report.contains("Contents of the eventpoint map is a list of EventPoints. Size= 1"));
        assertTrue(report, report.contains("Listener ID  L"));
        assertTrue(report, report.contains("x 7"));
        assertTrue(report, report.contains("ElementName b"));

        // A subscribe on another thread waits for the dump rather than change the list it walks.
        subs.subscribe(new RecordingListener("M"), key("app", "a"));
        Thread t = new Thread(() -> subs.subscribe(new RecordingListener("N"), key("app", "a")));
        // The callback starts N on the first name beginning with a tab, written while the dump
        // walks the subscription list; the state check starts it only once.
        SubscriptionManager.getSubscriptionManager().formatTo((name, value) -> {
            if (name.startsWith("\t") && t.getState() == Thread.State.NEW) {
                t.start();
                try {
                    // Bounded at 500 ms: if N's subscribe waits for the dump, an unbounded join
                    // would never return, since the dump cannot finish while this thread waits.
                    t.join(500);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Once the dump has returned, N can finish, and this join waits for it.
        t.join();
    }

    @Test
    public void messageBundlesLoad() {
        for (String tag : new String[] { "", "cs", "de", "en", "es", "fr", "hu", "it", "ja", "ko", "pl", "pt", "pt_BR", "ro", "ru", "zh", "zh_TW" }) {
            String[] parts = tag.split("_");
            // A tag such as "pt_BR" splits into language pt and country BR; "de" gives an empty
            // country.
            Locale locale = tag.isEmpty() ? Locale.ROOT : new Locale(parts[0], parts.length > 1 ? parts[1] : "");
            ResourceBundle rb = ResourceBundle.getBundle("com.ibm.wsspi.monitoring.MonitoringAtlasPIIMessages", locale);
            // The simple name catches a fallback: a missing locale bundle would make getBundle
            // return a parent or default-locale bundle without this exact suffix.
            assertEquals(tag.isEmpty() ? "MonitoringAtlasPIIMessages" : "MonitoringAtlasPIIMessages_" + tag, rb.getClass().getSimpleName());
        }
    }

    @Test
    public void clearEmptiesTheRuntime() {
        RecordingListener l = new RecordingListener("L");
        subs.subscribe(l, key("app", "a"));
        factory.createEventPoint(key("app", "a"));
        // Called directly, mid-test, to check what it leaves behind.
        clearRuntime();
        assertTrue(factory.getEventPointKeys().isEmpty());
        assertFalse(subs.hasSubscription(l, key("app", "a")));
        // A point created after the clear is disabled, so L's earlier subscription was dropped and
        // not kept for new points.
        assertFalse(factory.createEventPoint(key("app", "a")).isEnabled());
    }
}
