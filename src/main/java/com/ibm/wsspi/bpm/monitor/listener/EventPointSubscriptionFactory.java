package com.ibm.wsspi.bpm.monitor.listener;

import com.ibm.ws.bpm.monitor.ep.SubscriptionManager;
import com.ibm.wsspi.bpm.monitor.EventPointKey;

import java.util.Map;

/**
 * An EventPointSubscriptionFactory defines methods to add and remove subscriptions to MonitorEventListeners on EventPointKeys as well as queries to check
 * for active subscriptions for the same. 
 * </p>
 * The typical sequence of activity on an instance of this interface is described below:
 * <ol>
 *   <li> Structures to maintain subscriptions are initialized.
 *   <li> The {@link #subscribe} method is called for the same.
 *   <li> When an instrumentation for an EventPointKey executes as a part of implementation of an application in the same JVM, the subscription
 *        queries will return true for the same.
 *   <li> The {@link #unsubscribe} method is called for the same.
 * </ol>
 * The subscribe operation is per reference of an object of MonitorEventListener. If a listener with the same ID is already present, happens when 
 * a subscription to an EP is requested from a different application or application version, the same is updated with the new elements in the delivery
 * data and any existing subscription to the same EP ID is left unchanged.
 * </p>
 * Instances of this interface will provide implementation for the methods in a threadsafe manner.
 */
public interface EventPointSubscriptionFactory {

    /**
     * Singleton Instance of this interface
     */
    public static final EventPointSubscriptionFactory INSTANCE = SubscriptionManager.getSubscriptionManager();
    
    /**
     * Adds a new subscription to the passed instance of MonitorEventListener
     * for the passed event point. Once this method returns successfully,
     * a delivery will be made to this listener whenever an instrumentation executes
     * for the passed EventPointKey.
     * <p>
     * If the passed instance of MonitorEventListener does not specify a unique ID,
     * the subscription will be rejected.
     * <p>
     * If the passed instance of EventPointKey is malformed for the instances of 
     * EventPointSubscriptionFactory that allow only completely specified instances
     * of EventPointKeys, the subscription will be rejected.
     * <p>This method is allowed to coalesce, associate a key, an id or a data element
     * with the passed instances.
     * 
     * @param l the instance of MonitorEventListener that wants the subscription.
     * @param key the instance of EventPointKey for which the listener wants the subscription.
     */
    void subscribe(
            MonitorEventListener l,
            EventPointKey key
            );
    
    /**
     * Adds a new subscription to the passed instance of MonitorEventListener
     * for the passed event point. Once this method returns successfully,
     * a delivery will be made to this listener whenever an instrumentation executes
     * for the passed EventPointKey.
     * <p>
     * If the passed instance of MonitorEventListener does not specify a unique ID,
     * the subscription will be rejected.
     * <p>
     * If the passed instance of EventPointKey is malformed for the instances of 
     * EventPointSubscriptionFactory that allow only completely specified instances
     * of EventPointKeys, the subscription will be rejected.
     * <p>This method is allowed to coalesce, associate a key, an id or a data element
     * with the passed instances.
     * 
     * @param l the instance of MonitorEventListener that wants the subscription.
     * @param key the instance of EventPointKey for which the listener wants the subscription.
     * @param virtualInstanceParameters the map of virtual instance parameters and their values associated
     *         with this subscription delivery
     */
    void subscribe(
    		MonitorEventListener l,
    		EventPointKey key, 
    		Map<String,String> virtualInstanceParameters
    		);

    /**
     * Adds new subscriptions to the passed instance of MonitorEventListener
     * for the passed event points. Once this method returns successfully,
     * a delivery will be made to this listener whenever an instrumentation executes
     * for the passed EventPointKey.
     * <p><b>Important Note</b>: Deliveries to this listener for an EventPointKey will
     * be made simultaneously broadcast call when the instrumentation is executed for 
     * an event point.
     * <p>
     * If the passed instance of MonitorEventListener does not specify a unique ID,
     * the subscription will be rejected.
     * <p>
     * If the passed instance of EventPointKey is malformed for the instances of 
     * EventPointSubscriptionFactory that allow only completely specified instances
     * of EventPointKeys, the subscription will be rejected.
     * <p>This method is allowed to coalesce, associate a key, an id or a data element
     * with the passed instances' full data.
     * 
     * @param l the instance of MonitorEventListener that wants the subscription.
     * @param keys the instances of EventPointKey for which the listener wants the subscription.
     */
    void subscribe(
            MonitorEventListener l,
            EventPointKey...keys
            );
    
    /**
     * Removes a subscription to the passed instance of MonitorEventListener
     * for the passed event point. 
     * <p>
     * This method is allowed to ignore the data elements and only evaluate the unique 
     * key and ID fields.
     * <p>
     * If the passed instance of EventPointKey is malformed for the instances of 
     * EventPointSubscriptionFactory that allow only completely specified instances
     * of EventPointKeys, the unsubscribe will be rejected.
     * <p>
     * After this method returns, a delivery will not be made to this listener for 
     * the execution of an instrumentation of this event point unless a new subscription 
     * is added.
     * <p>
     * If an instance of MonitorEventListener without a unique ID is passed the 
     * subscription will be rejected.
     * 
     * @param l the instance of MonitorEventListener that wants to remove the subscription.
     * @param key the instance of EventPointKey for which the listener wants to remove the subscription.
     */
    void unsubscribe(
            MonitorEventListener l,
            EventPointKey key
            );
    
    /**
     * Removes a subscription to the passed instance of MonitorEventListener
     * for the passed event points. 
     * <p>
     * This method is allowed to ignore the data elements and only evaluate the unique 
     * key and ID fields.
     * <p>
     * If one or more of the passed instance of EventPointKey is malformed for the instances 
     * of EventPointSubscriptionFactory that allow only completely specified instances
     * of EventPointKeys, all the unsubscribes will be rejected in the first call to 
     * this method where such an EventPointKey is passed.
     * <p>
     * After this method returns, a delivery will not be made to this listener for 
     * the execution of an instrumentation of these event points unless a new subscription 
     * is added.
     * <p>
     * If an instance of MonitorEventListener without a unique ID is passed the 
     * subscription will be rejected.
     * 
     * @param l the instance of MonitorEventListener that wants to remove the subscription.
     * @param keys the instances of EventPointKey for which the listener wants to remove the subscription.
     */
    void unsubscribe(
            MonitorEventListener l,
            EventPointKey...keys
            );
    
    /**
     * Queries the subscriptions on this EventPointSubscriptionFactory for the passed
     * listener on a specific event point.
     * <p>
     * Once this method returns true with a particular listener and event point combination,
     * until an unsubscribe is made for the same listener and event point combination, queries
     * for that combination will return true.
     * <p>
     * If an instance of MonitorEventListener without a unique ID is passed the
     * query will return false.
     *  
     * @param l the instance of MonitorEventListener in question.
     * @param key the instance of EventPointKey in question.
     * @return true if it is determined that there are some subscriptions on the {@link EventPointSubscriptionFactory}
     *         for the passed instance of {@link MonitorEventListener} for a specific event point key; else false.
     */
    boolean hasSubscription(
            MonitorEventListener l,
            EventPointKey key
            );
}
