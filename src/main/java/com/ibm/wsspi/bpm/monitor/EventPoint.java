package com.ibm.wsspi.bpm.monitor;

/**
 * Generic EventPoint object that you can get from an EventPointFactory.
 * Given an EventPointKey you can get an EventPoint from EventPointFactory.createEventPoint().
 * Fire an available EventPoint to get event subscription notification sent to subscribers.
 * 
 * @ibm-api
 */
public interface EventPoint {

    /**
     * Fire an EventPoint with string names and object values for the notification to subscribers.
     * 
     * @param names
     * @param values
     */
    public void fire(String[] names, Object[] values);

    /**
     * Fire an EventPoint and use your own instance of EventData for the notification.
     * 
     * @param epData
     */
    public void fire(EventData epData);

    /**
     * Is an EventPoint enabled.
     * 
     * @return true if the EventPoint is enabled
     */
    public boolean isEnabled();

    /**
     * Returns the {@link EventPointKey} that the {@link EventPoint} is associated with.
     * The {@link EventPointKey} value is initially set at the creation of the {@link EventPoint} and
     * cannot be modified.
     * 
     * @return the {@link EventPointKey}
     */
    public EventPointKey getKey();
}
