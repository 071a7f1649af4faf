package com.ibm.wsspi.bpm.monitor;

/**
 * IBM SPI for EventPoint life cycle listener support
 * 
 * @ibm-api
 */
public interface EventPointLifeCycleListener {

    /**
     * A system defined EventPoint was created in response to a defined Subscription listener that
     * can now be fired.
     * The EventPointKey notifies the client which EventPoint was created.
     * 
     * @param key identifying the EventPoint created
     */
    abstract public void eventPointCreated(EventPointKey key);

    /**
     * A system defined EventPoint that is no longer supported by a system EventPoint definition or
     * having and defined Subscriptions.
     * The EventPointKey passed notifies the user which EventPoint was removed.
     * 
     * @param key identifying the EventPoint removed
     */
    abstract public void eventPointRemoved(EventPointKey key);
}
