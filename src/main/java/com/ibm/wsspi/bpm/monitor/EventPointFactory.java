package com.ibm.wsspi.bpm.monitor;

import com.ibm.ws.bpm.monitor.ep.EventPointManager;

import java.util.Set;

/**
 * A factory to create or return a defined EventPoint.
 * 
 * @ibm-api
 */
public class EventPointFactory {
    // Instance
    private static final EventPointFactory INSTANCE = new EventPointFactory();

    // private constructor
    private EventPointFactory() {

    }

    /**
     * Get an instance of an EventPointFactory.
     * 
     * @return EventPointFactory
     */
    public static EventPointFactory getInstance() {
        // One shared factory is created when the class loads. All of its calls delegate to the
        // EventPointManager.
        return INSTANCE;
    }

    /**
     * Create a new EventPoint or return reference to an existing EventPoint.
     * <br>
     * <br>
     * <ul>
     * <li>For existing defined EventPoints, a reference to the configured EventPoint is returned
     * immediately.</li>
     * <li>If the defined EventPoint is matched by subscription(s) created by other users then it may
     * be enabled, otherwise the EventPoint is returned in a disabled state.
     * <li>If the EventPoint has not yet been defined the existing matching subscriptions will be
     * checked. If none match then the EventPoint is returned in a disabled state, or if any
     * subscriptions match then the EventPoint is added to the list of configured EventPoints.</li>
     * <li>If there are currently no subscribers matching a provided EventPoint then the EventPoint
     * is returned in a disabled state.</li>
     * </ul>
     * 
     * @param key
     *        uniquely identifies an EventPoint.
     * @return the EventPoint
     */

    public EventPoint createEventPoint(EventPointKey key) {

        // A null key is rejected here with an exception before the manager is reached.
        if (key == null)
            throw new IllegalArgumentException("null argument not allowed for input to creatEventPoint(EventPointKey)");

        EventPointManager epm = EventPointManager.getEventPointManager();
        // The manager decides whether the returned EventPoint is new or existing, and enabled or
        // disabled, as described above.
        return epm.createEventPoint(key);
    }

    /**
     * Returns a Set of the current configured EventPointKeys.
     * The object returned by this call contains all the currently configured EventPointKeys of the system.
     * The objects in this set are immutable. The set contents are immutable. Its state may be undefined
     * during iteration.
     * 
     * @return A Set<EventPointKey> containing the current configured EventPointKeys.
     */
    public Set<EventPointKey> getEventPointKeys() {

        // The set is returned as the manager gives it, with no copy made here.
        return EventPointManager.getEventPointManager().getEPKeys();

    }

    /**
     * Adds an EventPointLifeCycleListener so that it gets notified whenever a new EventPoint is activated/defined.
     * 
     * @param eplifelistener
     */
    public void addEventPointLifeCyleListener(EventPointLifeCycleListener eplifelistener) {
        // A null listener is silently ignored instead of throwing, unlike a null key in
        // createEventPoint.
        if (null == eplifelistener) // do nothing.
            return;

        EventPointManager.getEventPointManager().addEventPointLifeCyleListener(eplifelistener);
    }

    /**
     * Removes an EventPointLifeCycleListener from the EventPointLifeCycleListener list.
     * 
     * @param eplifelistener
     */
    public void removeEventPointLifeCycleListener(EventPointLifeCycleListener eplifelistener) {
        if (null == eplifelistener) // do nothing.
            return;
        EventPointManager.getEventPointManager().removeEventPointLifeCycleListener(eplifelistener);
    }

}
