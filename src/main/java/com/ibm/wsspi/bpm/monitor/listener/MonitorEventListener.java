package com.ibm.wsspi.bpm.monitor.listener;

/**
 * An object to define the unique identity and listener method for receiving the delivery of data to a subscription.
 * 
 * @see MonitorEventPointData MonitorEventPointData for the kind of data delivered to the listeners on an event.
 * @see EventPointSubscriptionFactory EventPointSubscriptionFactory for maintaining subscription relationships between instances of EventPointKey
 *  and this interface.
 */
public interface MonitorEventListener {
    
    /**
     * Returns a unique id for a instance of MonitorEventListener.
     * <p>
     * While this method can be dynamic in terms of ids generated for each 
     * invocation, a long-lived instance of the object must return the same id
     * as long as the particular instance lives in JVM.
     * 
     * @return <b>ImmutableString</b> identity object to quickly identify an instance of MonitorEventListener.
     */
    public String getId();
    
    /**
     * Method to be called in synchronous threadable delivery context when instrumentation executed for a particular event point triggers this MonitorEventListener
     * through its subscription.
     * </p>
     * <b>Synchronous Threadable Delivery Context : </b>When this method is being called, the instrumentation is paused until the method returns or throws.
     * 
     * @param eventPointData the data delivered for the triggering event point
     */
    public void OnMonitoringEvent(
            MonitorEventPointData eventPointData
            );
}
