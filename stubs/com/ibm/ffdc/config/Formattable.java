/*
 * Stand-in for IBM's FFDC (First Failure Data Capture) runtime, part of the application server
 * that hosts this library and served by no registry. Only the members this library calls.
 */
package com.ibm.ffdc.config;

/**
 * An object that can dump its state into an FFDC incident report.
 */
public interface Formattable {

    /**
     * Writes this object's state into the incident report.
     * 
     * @param is the incident stream of the report being written
     */
    public void formatTo(IncidentStream is);
}
