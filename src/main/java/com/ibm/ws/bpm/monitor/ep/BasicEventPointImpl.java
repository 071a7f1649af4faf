package com.ibm.ws.bpm.monitor.ep;

import com.ibm.ffdc.Manager;
import com.ibm.ffdc.config.Formattable;
import com.ibm.ffdc.config.IncidentStream;
import com.ibm.wsspi.bpm.monitor.EventData;
import com.ibm.wsspi.bpm.monitor.EventPoint;
import com.ibm.wsspi.bpm.monitor.EventPointKey;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventListener;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventListenerRuntimeException;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventPointData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generic event point. Uses a string based event names and equally generic Objects values
 * to allow full flexiblity.
 *
 */
public class BasicEventPointImpl implements EventPoint, EventPointPlus, Formattable {
    public static final String COPYRIGHT = "Copyright IBM Corporation 2005, 2007.";
    private static final String CNAME = BasicEventPointImpl.class.getName();
    private static Logger TRACER = Logger.getLogger(CNAME);

    /**
     * listenerSet stays null until the first addListener. bhasListener is written only after the
     * set exists, so a thread that reads it as true also sees a non-null listenerSet. Every path
     * that touches listenerSet directly relies on that order.
     */
    private EventPointKey epKey;
    // use CopyOnWriteArraySet and avoid doing a sync block around the set for fire
    private volatile CopyOnWriteArraySet<String> listenerSet = null;
    
    // use boolean to minimize CopyOnWriteArraySet.size() calls in fire path
    private volatile boolean bhasListener = false;
    public BasicEventPointImpl(EventPointKey key) {
        epKey = key;
    }
    
    /**
     * @param eventNames
     * @param eventData
     */
    public void fire(String[] eventNames, Object[] eventData) {
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.entering(CNAME, "fire(String[],Object[])");
        }
        // Both arrays must be non-null even when nothing listens, because this check runs before
        // the listener check.
        if (eventNames!=null && eventData!=null){
        // If there are no listeners, we don't want to build the event data
            if (!bhasListener) {
                if (TRACER.isLoggable(Level.FINER)) {
                    TRACER.finer("No Listeners for this event point. Return without firing");
                    TRACER.exiting(CNAME, "fire");
                }
                return;
            }
            MonitorEventPointData mdat = getMonitorEventPointData(new EventData(eventNames, eventData));
            inner_fire(mdat);
            if (TRACER.isLoggable(Level.FINER)) {
                TRACER.exiting(CNAME, "fire");
            }
            return;
        }
        IllegalArgumentException iae = new IllegalArgumentException(
                "null argument not allowed for either of the two parameters String[][" + eventNames + "] Object[][" + eventData + "]");
        TRACER.throwing(this.getClass().getName(), "fire(String[],Object[])", iae);
        throw iae;

    }

    /**
     * Simple abstraction used by various flavors of fire. 
     * 
     * Runs eventpoint listeners for the passed in eventdata.
     * @param mdat
     */
    private void inner_fire(MonitorEventPointData mdat) {

        // Now loop through all the listeners and call them
        Iterator<String> itr = listenerSet.iterator();
        // Callers reach this only after reading bhasListener as true, so listenerSet is non-null
        // here. The iterator walks a snapshot, so IDs added or removed during the loop are neither
        // called nor skipped.
        while (itr.hasNext()) {
            String listenerID = itr.next();
            
            // Obtain the listener rererence from the subscription manager
            MonitorEventListener mel = SubscriptionManager.getListener(listenerID);

            // Trace the calling for each listener
            if (TRACER.isLoggable(Level.FINER)) {
                TRACER.finer("Fire calling onMonitoringEvent() for listener[" + listenerID + "]");
            }
            // An ID for which SubscriptionManager returns no listener is skipped silently.
            if (null != mel) {
                try {
                mel.OnMonitoringEvent(mdat);
                } catch (MonitorEventListenerRuntimeException melre) {
                    // This exception type is rethrown and ends the loop, so listeners after this
                    // one are not called for this event.
                    TRACER.throwing(this.getClass().getName(), "inner_fire", melre);
                    throw melre;
                    
                } catch (Throwable t) {

                    // Any other Throwable is logged through FFDC with the listener ID and class,
                    // and the loop goes on to the next listener.
                    String lclass = null;
                    if (null != mel) {
                        lclass = mel.getClass().getCanonicalName();
                    }
                    Manager.Ffdc.log(t, this, CNAME, "001",
                            new Object[] {
                                    listenerID, lclass, mel
                            });
                    if (TRACER.isLoggable(Level.FINER)) {
                        TRACER.finer("Runtime exception from eventpoint listener " + listenerID + " Exception " + t.getMessage());
                        }
                    }
            }
        }
    }
    
    /**
     * @param ed the EventData for this event point fire
     */
    public void fire(EventData ed) {
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.entering(CNAME, "fire(EventData)");
        }
        // As with the array form, a null argument throws before the listener check.
        if (null == ed ) {
            IllegalArgumentException iae = new IllegalArgumentException(
                    "null argument not allowed for EventPoint.fire(EventData)");
            TRACER.throwing(this.getClass().getName(), "fire(EventData)", iae);
            throw iae;

        }
        // If there are no listeners, we don't want to build the event data
        if (!bhasListener) {
            if (TRACER.isLoggable(Level.FINER)) {
                TRACER.finer("No Listeners for this event point. Return without firing");
                TRACER.exiting(CNAME, "fire");
            }
            return;
        }
        inner_fire(getMonitorEventPointData(ed));
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.exiting(CNAME, "fire(EventData)");
        }
    }

    /**
     * Adds a listener to this event point. Note listeners can be added or removed at any time.
     * @param id
     */
    public synchronized void addListener(String id) {
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.finer("BasicEventPointImpl.addListener() "+id);
        }

        getListeners().add(id);
        // The flag is recomputed from the size, so adding an ID that is already present changes
        // nothing, because the set holds each ID once.
        bhasListener = (listenerSet.size() > 0);
    }

    /**
     * 
     * @param ed
     * @return the monitor event point data for this event point and event data
     */
    private MonitorEventPointData getMonitorEventPointData(EventData ed) {
        // A fresh empty property map is made for every fire, so listeners never share one.
        Map<String, Object> props = new HashMap<String, Object>();
        return new MonitorEventPointDataImpl(epKey, ed, props);
    }

    /**
     * Returns true if this event point has this listener id.
     * @param id
     */
    public boolean hasListener(String id) {
        // Returns false without creating the set when nothing was ever added.
        if (!bhasListener) {
            return false;
        }
        return getListeners().contains(id);
    }

    public boolean isEnabled() {
      return bhasListener ;
    }
    
    /**
     * Removes the listener from the list of listeners. Does not prevent existing fires from 
     * using the listener.
     * @param listener
     */
    public synchronized void removeListener(String listener) {
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.finer("BasicEventPointImpl.removelistener() "+listener);
        }
        // With no listeners the set may still be null, so return before touching it.
        if (!bhasListener) {
            return ;
        }
        listenerSet.remove(listener);
        // The flag is cleared only when the last ID is gone. A fire that already passed its
        // bhasListener check keeps iterating its own snapshot.
        if (0 == listenerSet.size()) {
            bhasListener = false;
        }
    }

    public EventPointKey getKey() {
        return epKey;
    }

    private CopyOnWriteArraySet<String> getListeners() {
        if (null == listenerSet) {
            // This is double-checked creation. The volatile field makes a set created by one
            // thread visible to others, and the second null test stops two threads that both saw
            // null from each making a set.
            synchronized (this) {
                if (null == listenerSet) {
                    listenerSet = new CopyOnWriteArraySet<String>();
                }
            }
        }
        return listenerSet;
    }

    /**
     * Display's event point contents. See formattable interface.
     * @param is The incident stream.
     */
    public void formatTo(IncidentStream is) {
        is.write("EventPointKey ", epKey.toString());

        // If the set is emptied between this check and the loop, no IDs are written and the "No
        // listeners" line is not written either.
        if (bhasListener) {
            CopyOnWriteArraySet<String> idlist = getListeners();
            Iterator<String> itr = idlist.iterator();
            while (itr.hasNext()) {
                is.write("Listener ID ", itr.next());
            }
        } else {
            is.write("No listeners for this eventpoint", "");
        }
    }
}
