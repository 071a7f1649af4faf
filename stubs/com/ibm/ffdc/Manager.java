/*
 * Stand-in for IBM's FFDC (First Failure Data Capture) runtime, part of the application server
 * that hosts this library and served by no registry. Only the members this library calls.
 */
package com.ibm.ffdc;

import com.ibm.ffdc.config.Formattable;
import com.ibm.ffdc.config.IncidentStream;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records failures as incident reports on standard error.
 */
public final class Manager {

    /** The manager that records the incidents. */
    public static final Manager Ffdc = new Manager();

    private Manager() {
    }

    /**
     * Records an incident.
     * 
     * @param t the failure
     * @param reporter the object that saw the failure; its state is dumped in the report
     * @param sourceId where the failure was seen
     * @param probeId the probe at that place
     */
    public void log(Throwable t, Object reporter, String sourceId, String probeId) {
        log(t, reporter, sourceId, probeId, new Object[0]);
    }

    /**
     * Records an incident with further objects dumped in the report.
     * 
     * @param t the failure
     * @param reporter the object that saw the failure; its state is dumped in the report
     * @param sourceId where the failure was seen
     * @param probeId the probe at that place
     * @param objects further objects to dump
     */
    public void log(Throwable t, Object reporter, String sourceId, String probeId, Object[] objects) {
        StringWriter report = new StringWriter();
        PrintWriter out = new PrintWriter(report);
        out.println("FFDC incident: source[" + sourceId + "] probe[" + probeId + "]");
        t.printStackTrace(out);
        IncidentStream is = (name, value) -> out.println(name + " " + value);
        is.write("Reporter", reporter);
        dump(reporter, is);
        if (null != objects) {
            for (Object o : objects) {
                is.write("Object", o);
                dump(o, is);
            }
        }
        out.flush();
        System.err.print(report);
    }

    private static void dump(Object o, IncidentStream is) {
        if (o instanceof Formattable) {
            ((Formattable) o).formatTo(is);
        }
    }
}
