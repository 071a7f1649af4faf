package com.ibm.ws.bpm.monitor.ep;

import com.ibm.ffdc.Manager;
import com.ibm.ffdc.config.Formattable;
import com.ibm.ffdc.config.IncidentStream;
import com.ibm.wsspi.bpm.monitor.EventFilter;
import com.ibm.wsspi.bpm.monitor.EventPoint;
import com.ibm.wsspi.bpm.monitor.EventPointKey;
import com.ibm.wsspi.bpm.monitor.EventPointLifeCycleListener;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Manager of the set of eventpoints. Also maintains a reverse index of EventPoint keys to support getEventPointKeysForFilter()
 * The basic idea around this is that there is an index on each field of the key. Querying this index is done via nested maps
 * all the way down.
 * 
 *  The top level index uses the process application name, followed by version, component type, component name,
 *  element type, element name and finally the nature, which holds the EventPointKey itself.
 *  
 *  Duplicates are handled by the putIfAbsent methods of the concurrent map interfaces. 
 *  
 *  For each part of an eventfilter, if it isn't wildcarded, matching eventpoints must exist in the subtrie of the wildcard
 *  thus each field of the filter only exists at each level of the subtrie.
 *
 */
public class EventPointManager implements Formattable {
    public static final String COPYRIGHT = "Copyright IBM Corporation 2007.";
    private static final String CNAME = EventPointManager.class.getName();
    private static Logger TRACER = Logger.getLogger(CNAME);
    
    /**
     * Both maps are static even though the class is a singleton, so clear() empties state shared
     * by the whole class. ConcurrentHashMap rejects null keys, so a lookup or insert with a null
     * key throws NullPointerException.
     */
    private static ConcurrentMap<EventPointKey, EventPointPlus>    epMap           = new ConcurrentHashMap<EventPointKey, EventPointPlus>();
    /**
     * There are seven nested levels: process application name, version, component type, component
     * name, element type, element name and nature. The leaf maps a nature to its EventPointKey.
     * addToEventPointKeyIndex and the searchIndex_ methods must keep this order, since each search
     * level casts its map to the next level's type.
     */
    private static ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>>>> s_index_of_eventpoints = new ConcurrentHashMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>>>>();

    // Singleton Implementation    
    private final static EventPointManager INSTANCE = new EventPointManager();
    
    // Easy disable support for unit testing and possible enhancements/optimizations. This indexing optimization can be disabled by a single
    // boolean switch. 
    private final static boolean USE_INDEX    = true;
    
    // Used to signal creation of eventpoints to registered life cycle listeners
    private CopyOnWriteArraySet<EventPointLifeCycleListener> m_LifeCyclelisteners = new CopyOnWriteArraySet<EventPointLifeCycleListener>();
    
    private EventPointManager() {
        
    }
    
    public static EventPointManager getEventPointManager() {
        return INSTANCE;
    }
    
    public EventPoint createEventPoint(EventPointKey key) {
        // This fast path allocates nothing when the key is already registered.
        EventPoint eptemp = getEventPoint(key);
        if (null!=eptemp) {
            return eptemp;
        }
        // Two threads may both get here for one key. put keeps only the first event point, and the
        // re-read returns it, so every caller ends up sharing one instance.
        BasicEventPointImpl bep = new BasicEventPointImpl(key);
       // Register the new eventpoint
       put(key,bep);
       // Return the eventpoint registered for this key, which may have been put by another thread
       return getEventPoint(key);
    }
    
    
    /**
     * Add this key to the index of eventpoints.
     * Really a small trie which has a token that is used to branch finally holding a list of eventpoints
     * This function adds a new eventpoint key into the index.
     * 
     * Note: There's lots of checks here 
     */
    private void addToEventPointKeyIndex(EventPointKey key) {
        ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>>> verMap    = null;
        ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>>> nullverMap  = null;
        ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>> cTypeMap   = null;
        ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>> nullcTypeMap = null;
        ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>> cNameMap        = null;
        ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>> nullcNameMap      = null;
        ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>> etypeMap          = null;
        ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>> nulletypeMap        = null;
        ConcurrentMap<String,ConcurrentMap<String,EventPointKey>> eNameMap          = null;
        ConcurrentMap<String,ConcurrentMap<String,EventPointKey>> nulleNameMap        = null;
        ConcurrentMap<String,EventPointKey> eNatureMap        = null;
        ConcurrentMap<String,EventPointKey> nulleNatureMap = null;
        
        // 1st level processAppName    
        String strkey = key.getProcessAppName();
        // Every level uses the same get-or-create step. A new map is offered with putIfAbsent, and
        // a thread that loses the race switches to the map already stored, so no thread writes
        // into a map that is not in the index. Each field of the key is used as a map key, so a
        // null field throws NullPointerException.
        if (s_index_of_eventpoints.containsKey(strkey)) {
            verMap = s_index_of_eventpoints.get(strkey);
            
        }
        
        // The null check also covers an entry that vanishes between containsKey and get, as after
        // a concurrent clear().
        if (null == verMap) {
            // Not present yet, so create a new map
            verMap = new ConcurrentHashMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>>>();

            // Publish it unless another thread already did
            nullverMap = s_index_of_eventpoints.putIfAbsent(strkey, verMap);
            if (null != nullverMap) {
                // Beat us in putting this map in, so grab the result.
                verMap = nullverMap;
            }
        }
        
        strkey = key.getVersion();
        if (verMap.containsKey(strkey)) {
            cTypeMap = verMap.get(strkey);
        }
        
        if (null == cTypeMap) {
            // Not present yet, so create a new map
            cTypeMap = new ConcurrentHashMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>>();

            // Publish it unless another thread already did
            nullcTypeMap = verMap.putIfAbsent(strkey, cTypeMap);
            if (null != nullcTypeMap) {
                // Beat us in putting this map in, so grab the result.
                cTypeMap = nullcTypeMap;
            }
        }
        
        strkey = key.getComponentType();
        cNameMap = cTypeMap.get(strkey);
        if (null == cNameMap) {
            // Not present yet, so create a new map
            cNameMap = new ConcurrentHashMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>();

            // Publish it unless another thread already did
            nullcNameMap = cTypeMap.putIfAbsent(strkey, cNameMap);
            if (null != nullcNameMap) {
                // Beat us in putting this map in, so grab the result.
                cNameMap = nullcNameMap;
            }
        }        
        
        strkey = key.getComponentName();
        etypeMap = cNameMap.get(strkey);
        if (null == etypeMap) {
            etypeMap = new ConcurrentHashMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>();

            // Publish it unless another thread already did
            nulletypeMap = cNameMap.putIfAbsent(strkey, etypeMap);
            if (null != nulletypeMap) {
                // Beat us in putting this map in, so grab the result.
                etypeMap = nulletypeMap;
            }
        }        
        
        strkey = key.getElementType();
        eNameMap = etypeMap.get(strkey);
        if (null == eNameMap) {
            eNameMap = new ConcurrentHashMap<String,ConcurrentMap<String,EventPointKey>>();

            // Publish it unless another thread already did
            nulleNameMap = etypeMap.putIfAbsent(strkey, eNameMap);
            if (null != nulleNameMap) {
                // Beat us in putting this map in, so grab the result.
                eNameMap = nulleNameMap;
            }
        }       
       
        strkey = key.getElementName();
        eNatureMap = eNameMap.get(strkey);
        if (null == eNatureMap) {
            eNatureMap = new ConcurrentHashMap<String,EventPointKey>();

            // Publish it unless another thread already did
            nulleNatureMap = eNameMap.putIfAbsent(strkey, eNatureMap);
            if (null != nulleNatureMap) {
                // Beat us in putting this map in, so grab the result.
                eNatureMap = nulleNatureMap;
            }
        }     
        
        // The first key stored for a given path of seven field values stays. A second key with the
        // same field values does not replace it.
        strkey = key.getNature() ;
        // This is a leaf.
        eNatureMap.putIfAbsent(strkey, key);
    }
    
    /**
     * Inserts an eventPoint into the pool unless one already exists for the key.
     * 
     * @param key
     * @param ep
     */
    public void put(EventPointKey key, EventPointPlus ep) {
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.entering(CNAME, "put() key=" + key + " EventPoint=" + ep );
        }
        if (ep == null) {
            TRACER.fine("EventPointManager.put() ep is null" );
            TRACER.exiting(CNAME, "put()");
            return;
        }
        if (key == null) {
            key = ep.getKey();
        }
        if (key==null) {
            TRACER.fine("EventPointManager.put() Key and EventPoint.getKey() are both null. So return" );
            TRACER.exiting(CNAME, "put()");
            return;
        }
        
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.finer("EventPointManager.put() Added to the global EP map key=" + key );
        }

        // putIfAbsent avoids synchronizing when the key already exists
        EventPoint eptemp = epMap.putIfAbsent(key, ep);
        
        // Only if this key hadn't been previously put into the map.
        if (null == eptemp) {

            // Only the call that actually inserted the key reaches this point. A later put with
            // the same key indexes, notifies and replaces nothing, and its event point is dropped.
            // The index is updated before the subscription manager and lifecycle listeners are
            // called, so a filter search made from within those calls already finds the new key.
            if (USE_INDEX) {
                // Fast filter to avoid some additional calls across all event points
                addToEventPointKeyIndex(key);
            }

            // An exception thrown here propagates after the key is already in epMap and the index.
            // Lifecycle listeners are then not told about this key, and no later put repeats the
            // notice.
            SubscriptionManager.getSubscriptionManager().processNewEventPoint(key);
            
            // Notify the life cycle listeners of the new eventpoint.
            if (m_LifeCyclelisteners.size() > 0) {
                Iterator<EventPointLifeCycleListener> itr = m_LifeCyclelisteners.iterator();
                while (itr.hasNext()) {
                    EventPointLifeCycleListener eplife = itr.next();
                    // A lifecycle listener that throws an Exception is logged through FFDC, and
                    // the remaining listeners are still called. An Error is not caught. The
                    // iterator walks a snapshot, so a listener registered during the loop is not
                    // called for this key.
                    try {
                        eplife.eventPointCreated(key);
                    } catch (Exception ex) {
                        Manager.Ffdc.log(ex, this, "put", "001",
                                new Object[] {
                                              "Runtime exception from the LifeCycle Listener, dumping Key, ListenerClassName, and Listener", 
                                              key, eplife.getClass().getName(), eplife });
                    }
                }
            }
        }
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.exiting(CNAME, "put()" );
        }

    }
    
    /**
     * Returns an event point if one exists for the supplied key. Note, these are the
     * endpoints of the subscriptions, which have the exact key.
     *   
     * @param key
     * @return the eventpoint, or null if none exists
     */
    public EventPointPlus getEventPoint(EventPointKey key) {
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.entering(CNAME, "getEventPoint()" );
        }
        EventPointPlus epl = epMap.get(key) ;
        
        if (epl == null) {
            if (TRACER.isLoggable(Level.FINER)) {
                TRACER.finer("getEventPoint: No eventpoint found for key=" + key );
                TRACER.exiting(CNAME, "getEventPoint");
            }
            return null;
        }
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.finer("getEventPoint: EventPoint found for key=" + key );
            TRACER.exiting(CNAME, "getEventPoint");
        }
        return epl;
    }

    /**
     * Adds the listener to an existing eventpoint. Does nothing if no eventpoint exists for this key.
     * 
     * @param key
     * @param listenerId
     */
    public void addListenerToEventPoint(EventPointKey key, String listenerId) {
        boolean loggable = TRACER.isLoggable(Level.FINER);
        if (loggable) {
            TRACER.entering(CNAME, "addListenertoEventPoint() key=" + key + " listenerid=" + listenerId );
        }
        // Nulls are rejected here with IllegalArgumentException, whereas
        // removeListenerFromEventPoint only traces them and returns.
        if (null==key || null == listenerId) {
            IllegalArgumentException iae = new IllegalArgumentException(
                    "Key or ListenerID was null for addListenerEventPoint()");
            TRACER.throwing(CNAME, "addListenerToEventPoint", iae);
            throw iae;
            
        }

        // Attempt to obtain existing eventpoint for this key. Exit if none found. 
        EventPointPlus epl = epMap.get(key) ;
        // The listener ID is not kept for an event point created later. This call has no effect
        // until the key is registered.
        if (epl == null) {
            if (loggable) {
                TRACER.finer("addListenertoEventPoint: No eventpoint found for key" );
                TRACER.exiting(CNAME, "addListenertoEventPoint");
            }
            return ;
        }
        if (loggable) {
            TRACER.finer("addListenertoEventPoint: EventPoint found for key, adding listener" );
        }
        epl.addListener(listenerId);
        if (loggable) {
            TRACER.exiting(CNAME, "addListenertoEventPoint");
        }

    }

    /**
     * This visitor gathers matches into a HashSet, so a key reached twice is reported once.
     * loggable only decides whether each match is traced.
     */
    class CollectSetOfKeys implements VisitActionForMatchingEventPointKeys {
        public boolean loggable = false;
        public Set<EventPointKey> sepk = new HashSet<EventPointKey>();
        public void visitAction(EventPointKey epk) {
            if (loggable) {
                TRACER.finer("Matching key:"+epk);
            }
            sepk.add(epk);
        }
    }

    /**
     * Called once for each index leaf that matches the filter.
     */
    interface VisitActionForMatchingEventPointKeys {
        public void visitAction(EventPointKey epk) ;
    }
    
    /**
     * Indexed lookup process visitor for matching eventfilters to actual eventpoint key. 
     * Without the nested map index, we would have to do a global index on all eventpoints and do a lot 
     * more work to find the matching set.
     * 
     * @param sub to be compared to set of eventkeys in the tree structure
     */
    private void searchEventPointKeyIndex(EventFilter sub,VisitActionForMatchingEventPointKeys visitor) {       
        // Level 1 - Process Application Name here.
        String mname = sub.getProcessAppName();

        // At each level, a filter field equal to WILDCARD visits every child, and any other value
        // does an exact lookup. A null filter field is not the wildcard, and its lookup throws
        // NullPointerException. Example: for keys A/1/... and A/2/... that differ only in version,
        // a filter of A with a wildcard version and the other fields equal visits both version
        // maps and collects both keys. With version 1, only the first key is found.
        if (EventFilter.WILDCARD.equals(mname)) {
             // this search doesnt have the process app name, so this loop searches all
            for (ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>>> mMap : 
                s_index_of_eventpoints.values()){
                searchIndex_version(mMap, sub, visitor);
            }
        } else {
           ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>>> tmap = s_index_of_eventpoints.get(mname);
           searchIndex_version(tmap, sub, visitor);
        }
        return;
    }    
    
    /**
     * Start searching at the second level for version string - wildcard could have been in ProcessApp 1, so *.*.*.Cname.Ename.bar matches both
     * @param map
     * @param sub
     * @param visitor
     */
    // Using typecasting trick to shut up compiler.
    @SuppressWarnings("unchecked")
    private void searchIndex_version(ConcurrentMap map, EventFilter sub, VisitActionForMatchingEventPointKeys visitor) {
        // A field with no entry at the level above ends the search on this path with no matches.
        if (null==map) return;

        String ver = sub.getVersion();
        if (EventFilter.WILDCARD.equals(ver)) {
            // Iterating values() of a ConcurrentHashMap does not throw on concurrent change. Maps
            // added during the search may or may not be visited.
            for (ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>> loopMap : 
                (Collection<ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>>>) map.values()) {
                
                searchIndex_Ctype(loopMap,sub, visitor);
            }
        } else {
            // Type arguments are not checked at runtime, so this cast must match the map type that
            // addToEventPointKeyIndex stores at this level.
            searchIndex_Ctype( (ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, EventPointKey>>>>>) map.get(ver),sub, visitor);
        }
        return;
    }
    
    /**
     * Third level search by Ctype - wildcard could have been in Version.
     * @param map
     * @param sub
     * @param visitor
     */
    // Using typecasting trick to shut up compiler.
    @SuppressWarnings("unchecked")
    private void searchIndex_Ctype(ConcurrentMap map, EventFilter sub, VisitActionForMatchingEventPointKeys visitor) {
        if (null==map) return;
        
        String ctype = sub.getComponentType();
        if (EventFilter.WILDCARD.equals(ctype)) {
            for (ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>> loopMap : 
                (Collection<ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>>) map.values()) {
                searchIndex_Cname(loopMap,sub, visitor);
            }
        } else {
            searchIndex_Cname( (ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>) map.get(ctype),sub, visitor);
        }
        return;
    }

    /**
     * This level has the component name
     * @param map
     * @param sub
     * @param visitor
     */
    // Using typecasting trick to shut up compiler.
    @SuppressWarnings("unchecked")
    private void searchIndex_Cname(ConcurrentMap map, EventFilter sub, VisitActionForMatchingEventPointKeys visitor) {
        if (null==map) return;

        String strkey = sub.getComponentName();
        if (EventFilter.WILDCARD.equals(strkey)) {
            for (ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>> loopMap : 
                (Collection<ConcurrentMap<String,ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>>)map.values()) {
                searchIndex_Etype(loopMap,sub, visitor);
            }
        } else {
        searchIndex_Etype( (ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, EventPointKey>>>) map.get(strkey),sub, visitor);
        }
        return;
    }
    
    /**
     * This level has the element type
     * @param map
     * @param sub
     * @param visitor
     */
    // Using typecasting trick to shut up compiler.
    @SuppressWarnings("unchecked")
    private void searchIndex_Etype(ConcurrentMap map, EventFilter sub, VisitActionForMatchingEventPointKeys visitor) {
        if (null==map) return;

        String strkey = sub.getElementType();
        if (EventFilter.WILDCARD.equals(strkey)) {
            for (ConcurrentMap<String,ConcurrentMap<String,EventPointKey>> loopMap : 
                (Collection<ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>>) map.values()) {
                searchIndex_Ename(loopMap,sub, visitor);
            }
        } else {
            searchIndex_Ename( (ConcurrentMap<String,ConcurrentMap<String,EventPointKey>>) map.get(strkey),sub, visitor);
        }
        return;
    }

    /**
     * This level has the element name
     * 
     * Using typecasting trick to shut up compiler.
     * @param map
     * @param sub
     * @param visitor
     */
    @SuppressWarnings("unchecked")
    private void searchIndex_Ename(ConcurrentMap map, EventFilter sub, VisitActionForMatchingEventPointKeys visitor) {
        if (null==map) return;

        String strkey = sub.getElementName();
        if (EventFilter.WILDCARD.equals(strkey)) {
            for (ConcurrentMap<String,EventPointKey> loopMap : 
                (Collection<ConcurrentMap<String,EventPointKey>>) map.values()) {
                searchIndex_Nature(loopMap,sub, visitor);
            }
        } else {
            searchIndex_Nature( (ConcurrentMap<String,EventPointKey>) map.get(strkey),sub, visitor);
        }
        return;
    }
    
    /**
     * This level has the EventPointKey itself
     * @param map
     * @param sub
     * @param visitor
     */
    private void searchIndex_Nature(ConcurrentMap<String,EventPointKey> map, EventFilter sub, VisitActionForMatchingEventPointKeys visitor) {
        if (null==map) return;

        String strkey = sub.getNature();
        if (EventFilter.WILDCARD.equals(strkey)) {
            // For a wildcard nature, every key stored under this element name is reported.
            for (EventPointKey epk : map.values()) {
                visitor.visitAction(epk);
            }
        } else {
            // For an exact nature, at most one key is reported, since the leaf holds one key per
            // nature.
            EventPointKey epktemp = map.get(strkey);
            if (null!= epktemp) {
                visitor.visitAction(epktemp);
            }
        }
        return;
    }    
    
    /**
     * Traverses the dataset looking for all events that matches this filter.
     * The basic idea is that the get method of the map will return null when 
     * a particular branch doesn't exist.
     * 
     * @param filter
     * @return the set of matching eventpoint keys
     */
    public Set<EventPointKey> getEventPointKeysForFilter(EventFilter filter) {
        boolean loggable = TRACER.isLoggable(Level.FINER);
        if (loggable) {
            TRACER.entering(CNAME, "getEventPointKeysForFilter(EventFilter) " + filter );
        }

        Set<EventPointKey> return_set = null;

        // Visitor pattern used here to fit with the lookup code.
        CollectSetOfKeys kset = new CollectSetOfKeys();
        kset.loggable = loggable;
        // Each call returns a fresh set, which is empty but never null when nothing matches.
        // Matches come only from the index, so a key is found only if put added it there.
        searchEventPointKeyIndex(filter,kset);
        return_set = kset.sepk;
        if (loggable) {
            TRACER.exiting(CNAME, "getEventPointKeysForFilter(EventFilter) number found=" + return_set.size() );
        }

    return return_set;
    }
    
    /**
     * Remove listenerID from this eventpoint. This will prevent future fires from customer code from firing the 
     * listener. No guarantee about the existence of active calls within this listener.
     * 
     * @param key
     * @param listenerId
     */
    public void removeListenerFromEventPoint(EventPointKey key, String listenerId) {
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.entering(CNAME, "removeListenerFromEventPoint() key=" + key + " listenerid=" + listenerId );
        }

        // Unlike addListenerToEventPoint, nulls here are traced and ignored instead of throwing.
        if (null==key || null == listenerId) {
            // This code represents an internal error 
            TRACER.fine("Internal error, passed null key or listenerid to EventPointManager.removeListener()" );
            TRACER.exiting(CNAME, "removeListener");
            return;
        }
        EventPointPlus epl = epMap.get(key); 
        if (epl == null) {
            if (TRACER.isLoggable(Level.FINER)) {
                TRACER.finer("removeListener: No eventpoint found for key" );
                TRACER.exiting(CNAME, "removeListener");
            }
            return;
        }
        // Note: the eventpoint itself is not removed here, only the listener.
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.finer("removeListener: EventPoint found for key, remove listener." );
        }
        // Because the event point stays registered, filter searches still find its key, and later
        // adds reuse the same instance.
        epl.removeListener(listenerId);
        
        if (TRACER.isLoggable(Level.FINER)) {
            TRACER.exiting(CNAME, "removeListenerFromEventPoint()");
        }
        return;
    }

    public Set<EventPointKey> getEPKeys() {
        // This is the live key view of epMap, not a copy, so later puts and clear() show through
        // it.
        return epMap.keySet();
    }

    /**
     * Calls back on the life cycle of an eventpoint.
     * @param eplifelistener EventPointlifecyle interface to be added to event point pool.
     */
    public void addEventPointLifeCyleListener(EventPointLifeCycleListener eplifelistener) {
        // A listener that is already in the set, as judged by equals, is not added a second time.
        m_LifeCyclelisteners.add(eplifelistener) ;
    }
    /** Remove Life cycle callback listeners.
     * @param eplifelistener The life cycle listener to be removed.
     */
    public void removeEventPointLifeCycleListener(EventPointLifeCycleListener eplifelistener) {
        m_LifeCyclelisteners.remove(eplifelistener) ;
    }
    
    /**
     * Clear all data from the system, there will be no more event points. 
     */
    public void clear() {
        // Event point objects already handed out keep their listeners but can no longer be found
        // here. A later createEventPoint for the same key makes a new one.
        epMap.clear();
        s_index_of_eventpoints.clear();
        m_LifeCyclelisteners.clear();
    }
    
    /**
     * Display's event point contents. See formattable interface.
     * 
     * @param is The incident stream.
     */
    public void formatTo(IncidentStream is) {
        if (null != epMap) {
            is.write("Contents of the eventpoint map is a list of EventPoints. Size=",epMap.size());
            
            Set<Map.Entry<EventPointKey, EventPointPlus>> epset = epMap.entrySet();
            for (Map.Entry<EventPointKey, EventPointPlus> entry : epset) {
                // Each entry writes the event point itself. For a BasicEventPointImpl, its key and
                // listener IDs follow.
                is.write("Entry", entry.getValue());
                EventPointPlus epl = entry.getValue();
                if (epl instanceof BasicEventPointImpl) {
                    ((BasicEventPointImpl)epl).formatTo(is);
                }
            }
        }
    }
}
