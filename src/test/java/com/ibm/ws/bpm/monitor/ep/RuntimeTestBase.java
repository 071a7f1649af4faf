package com.ibm.ws.bpm.monitor.ep;

import com.ibm.wsspi.bpm.monitor.EventPointKey;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventListener;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventPointData;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

/**
 * Starts each test from an empty runtime, and holds what the tests share: a caller's listener,
 * keys, and the FFDC report captured from standard error.
 */
public abstract class RuntimeTestBase {

    /** A caller's listener that keeps what it receives, and throws when told to. */
    static class RecordingListener implements MonitorEventListener {
        final List<MonitorEventPointData> received = new ArrayList<MonitorEventPointData>();
        final String id;
        /**
         * When set, it is thrown after the data has been recorded, so received includes the event
         * that failed.
         */
        RuntimeException failure;

        RecordingListener(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void OnMonitoringEvent(MonitorEventPointData data) {
            received.add(data);
            if (failure != null)
                throw failure;
        }
    }

    /**
     * Runs before every test in the subclasses; tests may also call it mid-test.
     */
    @Before
    public void clearRuntime() {
        EventPointManager.getEventPointManager().clear();
        SubscriptionManager.getSubscriptionManager().clear();
    }

    static EventPointKey key(String app, String elementName) {
        // Only the application and element name vary, so two keys are equal exactly when both of
        // those are equal.
        return new EventPointKey(app, "1", "c", "cn", "e", elementName, "n");
    }

    /** Runs the action and returns what it wrote to standard error. */
    static String stderrOf(Runnable action) {
        PrintStream saved = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush is on, so everything written appears in the buffer.
        System.setErr(new PrintStream(err, true));
        try {
            action.run();
        } finally {
            // Standard error is restored even when the action throws.
            System.setErr(saved);
        }
        return err.toString();
    }
}
