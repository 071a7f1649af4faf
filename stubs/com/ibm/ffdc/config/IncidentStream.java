/*
 * Stand-in for IBM's FFDC (First Failure Data Capture) runtime, part of the application server
 * that hosts this library and served by no registry. Only the members this library calls.
 */
package com.ibm.ffdc.config;

/**
 * The body of an FFDC incident report, written as named values.
 */
public interface IncidentStream {

    /**
     * Writes one named value into the incident report.
     * 
     * @param name the name of the value
     * @param value the value, written as its text
     */
    public void write(String name, Object value);
}
