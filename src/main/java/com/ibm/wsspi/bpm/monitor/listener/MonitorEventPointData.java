package com.ibm.wsspi.bpm.monitor.listener;

import com.ibm.wsspi.bpm.monitor.EventPointKey;

import java.util.Map;

/**
 * The object to contain the data delivered to a MonitorEventListener on each monitoring event.
 * 
 * @see MonitorEventListener MonitorEventListener for the object to be invoked when data is delivered.
 */
public interface MonitorEventPointData {

    /**
     * Get the value of a particular element's latest snapshot value for the passed element name.
     * 
     * @param element the element name whose value needs to be returned
     * @return {@link Object} the unmodifiable Object value for this particular value element passed to
     *         the {@link MonitorEventListener#OnMonitoringEvent} method a {@link MonitorEventListener}.
     */
    public Object getValue(
            String element
            );

    /**
     * Get the names of all the elements in this event instance in the order as returned when any of the get value methods on this
     * {@link MonitorEventPointData} is used to return all the elements.
     * 
     * @return {@link String}[] the unmodifiable String array value for all the elements as passed to the
     *         {@link MonitorEventListener#OnMonitoringEvent} method a {@link MonitorEventListener}.
     */
    public String[] getNames();
    
    /**
     * Get the set of values given for individual elements of an event point at a snapshot through an instance of
     * this interface.
     * 
     * @return Object[] the unmodifiable object array that holds the element values as passed to the
     *         {@link MonitorEventListener#OnMonitoringEvent} method a {@link MonitorEventListener}.
     */
    public Object[] getValues();
    
    /**
     * Returns an array containing all values of the element specified.
     * Returns <code>null</code> if no element values have been specified.
     * 
     * @param name element name
     * @return Object[] an array of element values.
     */
    public Object[] getValues(
    		String name
    		);
    
    /**
     * Returns a map containing all Virtual Instance properties
     * This is a unique set of virtual parameter properties 
     * associated with the subscription corresponding to a 
     * particular event point delivery.
     * Returns <code>null</code> if no virtual parameters have been specified.
     * 
     * @return Map&lt;String, Object&gt; this map contains all virtual instance
     *          properties and their corresponding values for a particular delivery
     *          of an event point. This map is read only.
     * 
     */
    public Map<String, Object> getProperties();
    
    /**
     * Get an instance of {@link EventPointKey} representing the key of the event point instance for
     * which an instance of {@link MonitorEventPointData} is passed into the
     * {@link MonitorEventListener#OnMonitoringEvent} method.
     * 
     * @return an instance of {@link EventPointKey} associated with this
     *         instance of {@link MonitorEventPointData}.
     */
    public EventPointKey getEventPointKey();
}
