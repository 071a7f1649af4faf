package com.ibm.ws.bpm.monitor.ep;

import com.ibm.ffdc.Manager;
import com.ibm.ffdc.config.Formattable;
import com.ibm.ffdc.config.IncidentStream;
import com.ibm.wsspi.bpm.monitor.EventFilter;
import com.ibm.wsspi.bpm.monitor.EventPointKey;
import com.ibm.wsspi.bpm.monitor.listener.EventPointSubscriptionFactory;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventListener;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventPointData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Maintains a list of current subscriptions. Each EventListener ID maps to a list of EventFilter object. (Note: Subscription method should not allow a EventPointKey, but will accept to make things easy.SubscriptionManager
 * will turn them into Filters to save confusion) This list will hold all the eventkeys for listener and match directly to the filters. The EventPointManager will reference this and newly created EventPoints to determine the
 * Listener list for a given Eventpoint. Each Filter also can be mapped directly to a List of associated listeners.
 */

public class SubscriptionManager implements EventPointSubscriptionFactory, Formattable
{

  public static final String    COPYRIGHT              = "Copyright IBM Corporation 2007.";

  private static final String   CNAME                  = SubscriptionManager.class.getName();
  private static Logger         TRACER                 = Logger.getLogger(CNAME);

  /*
   * The s_eventptkeyListofListeners map structure is the following: The EventPointKey object defines the EventPoint that the
   * ListenerList is associated with. The ListenerHolder keeps the list of potential listeners that need to be notied when code 'touches' the EventPoint
   */
  private static ConcurrentMap<EventPointKey, ListenerHolder>                                                                                                                                                                                                                                        s_eventptkeyListofListeners  = new ConcurrentHashMap<EventPointKey, ListenerHolder>();

  /*
   * Keep the master list of all subscriptions. Use the incoming EventFilter or EventPointKey as the key. The incoming MonitorEventListener gets kept in a list within each Holder to allow multiple listeners without creating
   * duplicate data.
   *
   * The SubInfo structure holds a permanent flag per listener. It overrides the default unsubscribe and allows permanent subscriptions. For a permanent subscription
   * the ref count is kept at 1 and never falls below 1.
   */
  private static ConcurrentMap<EventFilter, SubHolder>                                                                                                                                                                                                                                               s_subscriptionMap            = new ConcurrentHashMap<EventFilter, SubHolder>();

  /*
   * Index for faster searches through the subscriptionMap. It is structured as a hierarchical map with the following indexed values being used: processAppname version componenttype componentname elementtype
   * elementname nature
   */

  private static ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>>>>                                                                                                                s_index_of_subscriptions     = new ConcurrentHashMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>>>>();

  private static final boolean                                                                                                                                                                                                                                                                             USE_INDEX                    = true;
  // master list of all listeners, keyed by listener id.
  private static ConcurrentMap<String, MonitorEventListener>                                                                                                                                                                                                                                               s_master_ListenerList        = new ConcurrentHashMap<String, MonitorEventListener>();

  public static MonitorEventListener getListener(String listenerId) {
    MonitorEventListener mel = s_master_ListenerList.get(listenerId);
    if (null == mel)
    {
      // Callers never get null. An unknown id yields the shared NOP listener.
      mel = INSTANCE.NOP_Listener;
      TRACER.fine(CNAME + ".getListener() did not find a matching listener for id[" + listenerId + "]");
    }
    return mel;
  }

  /**
   * This is the single instance, and getListener reads its NOP_Listener.
   */
  private static final SubscriptionManager                                                                                                                                                                                                                                                                 INSTANCE                     = new SubscriptionManager();

  /**
   * The SubHolder class is used to keep track of which listeners have subscribed on a filter. Since this list can be accessed by multiple threads, all access to the Map is synchronized on the SubHolder.
   * The map itself is really here to only allow lookup and addition for a given listenerId. We also need to
   * have a permanentflag, which will prevent the refcount from dropping below 1 and knocking a permanent subscription off the list.
   */
  private class SubHolder {

    /*
     * Holds the refcount and permanent flag for a given listener
     */
    class SubInfo {
      int     count      = 0;
      boolean bpermanent = false;

      public SubInfo(boolean bp) {
        count = 0;
        bpermanent = bp;
      }

      public String toString() {
        return "count[" + count + "]perm[" + bpermanent + "]";
      }
    }

    Map<String, SubInfo>  llist   = new HashMap<String, SubInfo>(5);     // Listener-ID as the key and the associated SubInfo (ref count and permanent flag) as the value
    EventFilter           ef      = null;

    public String toString() {
      return "SubHolder=" + llist.toString();
    }

    /**
     * The constructor leaves the count at 0. The caller must follow with incrementRef so that the
     * 0->1 step registers the listener with the matching event point keys.
     */
    public SubHolder(EventFilter ef, MonitorEventListener listener, boolean bperm) {
      this.ef = ef;
      // register the listener.
      SubscriptionManager.s_master_ListenerList.putIfAbsent(listener.getId(), listener);
      llist.put(listener.getId(), new SubInfo(bperm));
    }

    /**
     * This holds the SubHolder lock while incrementEpkListenerList takes ListenerHolder locks and
     * calls EventPointManager. The lock order is always SubHolder before ListenerHolder, and no
     * ListenerHolder method takes a SubHolder lock.
     */
    public synchronized int incrementRef(MonitorEventListener listener)
    {
      // We can only be called from within the SubscriptionManager when doing a
      // subscribe
      SubInfo ref = llist.get(listener.getId()); // retrieve the ref count
      if (null == ref)
      {
        // If no instance in the list, then we must create one.
        SubscriptionManager.s_master_ListenerList.putIfAbsent(listener.getId(), listener);
        ref = new SubInfo(false);
        ref.count = 1;
        llist.put(listener.getId(), ref);
      }
      else
      {
        // increase the ref count
        ref.count++;
      }

      // This is the first of two reference counts. SubHolder counts subscriptions per filter and
      // listener, and only its 0->1 step reaches the event point keys. For example, subscribing
      // the same listener twice to filter A and once to filter B, where both match key X, leaves A
      // at 2 and B at 1. The ListenerHolder for X ends at 2, one per filter, and
      // addListenerToEventPoint runs once.
      if (1 == ref.count) {
        // Since the value has been incremented, we know that it is 0->1.
        // This means we must increment the epklist.
        SubscriptionManager.this.incrementEpkListenerList(ef, listener.getId());
      }
      return ref.count;
    }

    public synchronized int decrementRef(String listener)
    {
      SubInfo ref = llist.get(listener); // First retrieve the ref count value
      if (null == ref)
      {
        return -1; // cant remove something that is not even there.
      }

      ref.count--; // decrement the ref

      // Let's leave permanent listeners on the list
      if (ref.bpermanent && ref.count < 1) {
        // A permanent listener is clamped back to 1, so it is never removed from llist and never
        // withdrawn from its event points. For example, a count of 1 followed by one unsubscribe
        // goes to 0 and is reset to 1.
        ref.count = 1;
      }

      // Only a count that reaches 0 here takes the listener out of the holder and releases one
      // reference on every event point key matching this filter.
      if (ref.count < 1) // If the ref count drops below 1, we need to remove
      {

        llist.remove(listener); // Update the map if count is less than 1
        SubscriptionManager.this.decrementEpkListenerList(ef, listener); // Notify the epklist that something needs to be
                                                                         // removed
      }
      return ref.count;
    }

    public synchronized boolean contains(String listener)
    {
      return llist.containsKey(listener);
    }

    public synchronized boolean isEmpty()
    {
      return llist.size() < 1;
    }

    /**
     * This returns a new set, so callers can iterate while other threads change llist.
     */
    public synchronized Set<String> getListeners()
    {
      int size = llist.size();
      Set<String> mlist = new HashSet<String>(size + 1);
      if (size > 0)
      {
        mlist.addAll(llist.keySet());
      }
      return mlist;
    }

    public synchronized void setPermanent(String listener) {
      SubInfo ref = llist.get(listener);
      if (null != ref) {
        ref.bpermanent = true;
      }
    }
  }

  /*
   * The listener holder keeps track of the listeners that are associated with a given eventpointkey. Allow separate EPK>List for speed. ENCAPSULATE the eventptkey to prevent dumb updates.
   */

  private class ListenerHolder
  {
    /**
     * The count here is the number of this listener's subscribed filters that match myepk.
     */
    Map<String, Integer>  llist  = new HashMap<String, Integer>(5);  // Map<String, Integer> with the Listener-ID as the key and the associated ref count as the value.
    EventPointKey         myepk  = null;

    public String toString() {
      return "ListenerHolder=" + llist.toString();
    }

    public ListenerHolder(EventPointKey epk)
    {
      myepk = epk;
    }

    public synchronized int incrementRef(String listener)
    {
      // We can only be called from within the SubscriptionManager
      int count = 0;
      if (!llist.containsKey(listener))
      { // If no instance in the list, then we
        // must create one.
        llist.put(listener, 1);
        count = 1;
      }
      else
      {
        count = llist.get(listener); // retrieve the
        // ref count
        count++; // increase the ref count
        llist.put(listener, count); // Update the map
      }

      // Per event point key, the count is the number of the listener's filters that match the key.
      // EventPointManager is told only on the first reference and, in decrementRef, only when the
      // last one goes.
      if (count == 1)
      { // only advertise when we get a 1 (first one)
        EventPointManager.getEventPointManager().addListenerToEventPoint(myepk, listener);
      }
      return count;
    }

    public synchronized int decrementRef(String listener)
    {
      if (!llist.containsKey(listener))
        return -1; // cant remove something that is not even there.
      int count = llist.get(listener);
      // The listener is removed from EventPointManager before the map entry is dropped, and 0 is
      // returned. An unknown listener returns -1 and changes nothing.
      if (--count < 1)
      { // If the ref count drops below 1, we
        // need to remove
        EventPointManager.getEventPointManager().removeListenerFromEventPoint(myepk, listener);
        llist.remove(listener); // Update the map if count is less
        // than 1
      }
      else
      {
        llist.put(listener, count); // Update the map if count still above 0
      }

      return count;
    }
  }

  /*
   * The following Listener object is used as a "safe" default. It makes it easier for different components to introduce listeners without having to be concerned about whether the registration was successful.
   */

  private MonitorEventListener NOP_Listener = null;

  private class NOP_MonitorEventListener implements MonitorEventListener {
    /**
     * Every event delivered here writes an FFDC incident, so a lookup of an unregistered id shows
     * up at run time instead of failing silently.
     */
    public void OnMonitoringEvent(MonitorEventPointData data)
    {
      TRACER.fine("NOP Listener was used, should not happen.");
      Manager.Ffdc.log(new RuntimeException("The real listener is missing."), this,
          "SubscriptionManager", "003");
    }

    public String getId()
    {
      return "NOP_MonitorEventListener_Does_Nothing";
    }
  }

  private SubscriptionManager() {
    NOP_Listener = new NOP_MonitorEventListener();
  }

  /**
   * Retrieve the SubscriptionManager instance @return
   */
  public static SubscriptionManager getSubscriptionManager() {
    return INSTANCE;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.wsspi.bpm.monitor.listener.EventPointSubscriptionFactory#
   * subscribe(com.ibm.wsspi.bpm.monitor.listener.MonitorEventListener, com.ibm.wsspi.bpm.monitor.EventPointKey)
   */
  public void subscribe(MonitorEventListener listener, EventPointKey key) {
    subscribe(listener, key, null);
  }

  /*
   * inner_subscribe(listener, key, map) It allows for permanent subscriptions.
   */
  public void inner_subscribe(MonitorEventListener listener, EventFilter filter, Map<String, String> props) {
    boolean loggable = TRACER.isLoggable(Level.FINER);
    if (loggable)
      TRACER.entering(SubscriptionManager.CNAME, "inner_subscribe(Filter, Listener, Map)");

    // Only the presence of the PERMANENT key counts and its value is ignored, so
    // {"PERMANENT":"false"} still makes the subscription permanent.
    boolean perm = false;
    // Have the option to specify permanent subscription. This will prevent the refcount from falling below 1 for this
    // listener/eventfilterpair.
    if (null != props && props.containsKey("PERMANENT"))
      perm = true;
    if (loggable && perm)
      TRACER.finer("Permanent Subscription");

    // Need to add the listener to the subscription list
    SubHolder hold_found = s_subscriptionMap.get(filter);
    if (null == hold_found) // If the list is null, then we need to create
    {
      if (loggable)
        TRACER.finer("New EventFilter, not yet in master list.");
      // Since this filter is not yet in the master list, let's add it
      SubHolder sh_new = new SubHolder(filter, listener, perm);
      // Only the thread whose putIfAbsent wins adds the holder to the index, so the index and
      // s_subscriptionMap always share the same SubHolder for a filter. The loser's holder is
      // dropped, though its constructor has already put the listener in the master list.
      SubHolder sh_race = s_subscriptionMap.putIfAbsent(filter, sh_new); // if another process races ahead,
      if (null != sh_race) { // use that one.
        sh_new = sh_race;
      }
      else {
        add_to_index(filter, sh_new); // add to the index since it updated the master list
      }
      // This runs whether this thread's holder or the racing one won. When the listener has no
      // SubInfo in the winning holder, incrementRef creates one with count 1.
      sh_new.incrementRef(listener);
      // The flag is set again after incrementRef because a holder built by another thread may
      // carry false. Nothing in this class clears it once set.
      if (perm) // if we are permant, make sure that gets set
        sh_new.setPermanent(listener.getId());
    }
    else
    {
      if (loggable)
        TRACER.finer("Duplicate EventFilter, add the listener.");
      hold_found.incrementRef(listener);
      if (perm)
        hold_found.setPermanent(listener.getId());
    }

    if (loggable)
      TRACER.exiting(SubscriptionManager.CNAME, "inner_subscribe(Filter, Listener, Map)");

  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.wsspi.bpm.monitor.listener.EventPointSubscriptionFactory#
   * unsubscribe(com.ibm.wsspi.bpm.monitor.listener.MonitorEventListener, com.ibm.wsspi.bpm.monitor.EventPointKey)
   */
  public void unsubscribe(MonitorEventListener listener, EventPointKey key)
  {
    // We need to locate the instance of the key that matches the key passed in.

    if (key instanceof EventFilter) {
      unsubscribeFilter((EventFilter) key, listener);
    }
    else { // Make a filter out of a eventpointkey and use that filter
      // This must wrap exactly as subscribe does, or the lookup in s_subscriptionMap will not find
      // the subscription.
      unsubscribeFilter(new EventFilter(key), listener);
    }
  }

  /*
   * Since the refcount and dropping below 1 is all encapsulated in the SubHolder.decrementRef() routine, we can safely do whatever is necesasary after dealing with the ref count. In this case, unsubscribe does what
   * encapsulates what it is supposed to do.
   */
  private void unsubscribeFilter(EventFilter sub, MonitorEventListener listener) {

    // unsubscribe an event filter
    SubHolder hold_found = s_subscriptionMap.get(sub); // Look for this filter in the master list
    if (null == hold_found)
      return; // Cannot unsubscribe if no subscription exists
    // The holder stays in s_subscriptionMap and in the index even when it becomes empty. A later
    // subscribe to an equal filter reuses it through incrementRef.
    hold_found.decrementRef(listener.getId()); // decrement the ref count on the specified listener-ID
    if (hold_found.isEmpty())
    { // nothing really needed if no top-level left.
    }
  }

  public void processNewEventPoint(EventPointKey epk) {

    /*
     * Finds out what listeners might be interested in this new EventPoint.
     */

    boolean loggable = TRACER.isLoggable(Level.FINER);
    if (loggable)
      TRACER.entering(SubscriptionManager.CNAME, "processNewEventPoint() " + epk);

    Set<SubHolder> listenerSet = new HashSet<SubHolder>();
    getSubListeners(epk, listenerSet); // searches for matching subscriptions.

    if (loggable)
      TRACER.finer("Number of listeners found for this eventpoint=" + listenerSet.size());

    // A new key gets one ListenerHolder reference per listener for each matching filter. This is
    // the same count incrementEpkListenerList would have given had the key existed at subscribe
    // time, so later unsubscribes balance.
    for (SubHolder sh : listenerSet) {
      // This is a copy taken under the holder's lock, so the loop runs without holding the
      // SubHolder.
      Set<String> llist = sh.getListeners();
      for (String listener : llist) { // add the corresponding listeners to the epklistenerlist
        // if one of these already exists, this subcription will get added using the existing list.
        // if one does not exist. the subsription info is preserved by the incrementEpkListener() routine
        incrementEpkListener(epk, listener);
      }
    }
    if (loggable)
      TRACER.exiting(SubscriptionManager.CNAME, "processNewEventPoint");
  }

  private void getSubListeners(EventPointKey key, Set<SubHolder> listenerSet) {

    // Each of the seven levels (app name, version, component type, component name, element type,
    // element name, nature) is searched under both WILDCARD and the key's own value. That is up to
    // 2^7 = 128 leaf lookups. ConcurrentHashMap.get throws NullPointerException on a null key, so
    // none of these key fields may be null.
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>>> wildcard_map = s_index_of_subscriptions.get(EventFilter.WILDCARD);
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>>> match_map = s_index_of_subscriptions.get(key.getProcessAppName());

    findVersionMatches(wildcard_map, key, listenerSet);
    findVersionMatches(match_map, key, listenerSet);
  }

  private void findVersionMatches(ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>>> map, EventPointKey key, Set<SubHolder> listenerSet) {
    if (null == map)
      return;
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>> wildcard_map = map.get(EventFilter.WILDCARD);
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>> match_map = map.get(key.getVersion());

    findCtypeMatches(wildcard_map, key, listenerSet);
    findCtypeMatches(match_map, key, listenerSet);
  }

  private void findCtypeMatches(ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>> map, EventPointKey key, Set<SubHolder> listenerSet) {
    if (null == map)
      return;
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>> wildcard_map = map.get(EventFilter.WILDCARD);
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>> match_map = map.get(key.getComponentType());

    findCnameMatches(wildcard_map, key, listenerSet);
    findCnameMatches(match_map, key, listenerSet);
  }

  private void findCnameMatches(ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>> map, EventPointKey key, Set<SubHolder> listenerSet) {
    if (null == map)
      return;
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>> wildcard_map = map.get(EventFilter.WILDCARD);
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>> match_map = map.get(key.getComponentName());

    findEtypeMatches(wildcard_map, key, listenerSet);
    findEtypeMatches(match_map, key, listenerSet);
  }

  private void findEtypeMatches(ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>> map, EventPointKey key, Set<SubHolder> listenerSet) {
    if (null == map)
      return;
    ConcurrentMap<String, ConcurrentMap<String, SubHolder>> wildcard_map = map.get(EventFilter.WILDCARD);
    ConcurrentMap<String, ConcurrentMap<String, SubHolder>> match_map = map.get(key.getElementType());

    findEnameMatches(wildcard_map, key, listenerSet);
    findEnameMatches(match_map, key, listenerSet);
  }

  private void findEnameMatches(ConcurrentMap<String, ConcurrentMap<String, SubHolder>> map, EventPointKey key, Set<SubHolder> listenerSet) {
    if (null == map)
      return;
    ConcurrentMap<String, SubHolder> wildcard_map = map.get(EventFilter.WILDCARD);
    ConcurrentMap<String, SubHolder> match_map = map.get(key.getElementName());

    findNatureMatches(wildcard_map, key, listenerSet);
    findNatureMatches(match_map, key, listenerSet);
  }

  private void findNatureMatches(ConcurrentMap<String, SubHolder> map, EventPointKey key, Set<SubHolder> listenerSet) {
    if (null == map)
      return;
    SubHolder wildcard_match = map.get(EventFilter.WILDCARD);
    SubHolder match = map.get(key.getNature());

    // When a key field itself equals WILDCARD, both lookups reach the same holder. The Set keeps
    // it once, so the listener is not counted twice.
    if (null != wildcard_match) {
      listenerSet.add(wildcard_match);
    }
    if (null != match) {
      listenerSet.add(match);
    }

  }

  private void add_to_index(EventFilter sub, SubHolder sh_new) {

    // declare the maps

    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>>> found_appname_result_map = null;
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>>> null_appname_result_map = null;

    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>> found_version_result_map = null;
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>> null_version_result_map = null;

    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>> found_ctype_result_map = null;
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>> null_ctype_result_map = null;

    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>> found_cname_result_map = null;
    ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>> null_cname_result_map = null;

    ConcurrentMap<String, ConcurrentMap<String, SubHolder>> found_etype_result_map = null;
    ConcurrentMap<String, ConcurrentMap<String, SubHolder>> null_etype_result_map = null;

    String skey = sub.getProcessAppName();
    // Each level uses get, then putIfAbsent on a miss, and adopts the map already there if another
    // thread inserted first. Concurrent subscriptions that share a path therefore write into one
    // subtree. A null filter field fails here, because ConcurrentHashMap rejects null keys.
    found_appname_result_map = s_index_of_subscriptions.get(skey);
    if (null == found_appname_result_map) {
      found_appname_result_map = new ConcurrentHashMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>>>();
      null_appname_result_map = s_index_of_subscriptions.putIfAbsent(sub.getProcessAppName(), found_appname_result_map);
      if (null != null_appname_result_map)
        found_appname_result_map = null_appname_result_map;
    }

    // check on version
    skey = sub.getVersion();
    found_version_result_map = found_appname_result_map.get(skey);
    if (null == found_version_result_map) {
      found_version_result_map = new ConcurrentHashMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>>();
      null_version_result_map = found_appname_result_map.putIfAbsent(skey, found_version_result_map);
      if (null != null_version_result_map)
        found_version_result_map = null_version_result_map;
    }

    // check on component type
    skey = sub.getComponentType();
    found_ctype_result_map = found_version_result_map.get(skey);
    if (null == found_ctype_result_map) {
      found_ctype_result_map = new ConcurrentHashMap<String, ConcurrentMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>>();
      null_ctype_result_map = found_version_result_map.putIfAbsent(skey, found_ctype_result_map);
      if (null != null_ctype_result_map)
        found_ctype_result_map = null_ctype_result_map;
    }

    // check on component name
    skey = sub.getComponentName();
    found_cname_result_map = found_ctype_result_map.get(skey);
    if (null == found_cname_result_map) {
      found_cname_result_map = new ConcurrentHashMap<String, ConcurrentMap<String, ConcurrentMap<String, SubHolder>>>();
      null_cname_result_map = found_ctype_result_map.putIfAbsent(skey, found_cname_result_map);
      if (null != null_cname_result_map)
        found_cname_result_map = null_cname_result_map;
    }

    // check on element type
    skey = sub.getElementType();
    found_etype_result_map = found_cname_result_map.get(skey);
    if (null == found_etype_result_map) {
      found_etype_result_map = new ConcurrentHashMap<String, ConcurrentMap<String, SubHolder>>();
      null_etype_result_map = found_cname_result_map.putIfAbsent(skey, found_etype_result_map);
      if (null != null_etype_result_map)
        found_etype_result_map = null_etype_result_map;
    }

    skey = sub.getElementName();
    ConcurrentMap<String, SubHolder> smap = found_etype_result_map.get(skey);
    ConcurrentMap<String, SubHolder> null_smap = null;
    if (null == smap) {
      smap = new ConcurrentHashMap<String, SubHolder>();
      null_smap = found_etype_result_map.putIfAbsent(skey, smap);
      if (null != null_smap)
        smap = null_smap;
    }
    skey = sub.getNature();
    // This uses a plain put rather than putIfAbsent. It is reached only by the thread that first
    // placed this filter in s_subscriptionMap, once per filter.
    smap.put(skey, sh_new);
  }

  /*
   * Useful when cleaning up the system at shutdown. The old listeners might not be valid during a restart!
   */
  public void clear() {
    // use with caution!
    s_eventptkeyListofListeners.clear();
    // Afterwards getListener returns the NOP listener for every id. This method makes no
    // EventPointManager call.
    s_subscriptionMap.clear();
    s_master_ListenerList.clear();
    s_index_of_subscriptions.clear();

  }

  public void formatTo(IncidentStream is) {
    is.write("Subscription list with ListenerIDs and refcounts", "");
    for (Map.Entry<EventFilter, SubHolder> entry1 : s_subscriptionMap.entrySet()) {
      is.write("EventFilter", entry1.getKey().toString());
      // llist is a plain HashMap guarded by the holder's monitor, so it is read under the same
      // lock the holder's methods use.
      synchronized (entry1.getValue()) {
        for (Map.Entry<String, SubHolder.SubInfo> entry2 : entry1.getValue().llist.entrySet()) {
          is.write("\t Listener/Refcount", "[" + entry2.getKey() + "] refcount[" + entry2.getValue() + "]");
        }
      }
    }
    is.write("EventPointKey Subscription list with ListnerIDs and refcounts", "");
    for (Map.Entry<EventPointKey, ListenerHolder> entry1 : s_eventptkeyListofListeners.entrySet()) {
      is.write("EventPointKey", entry1.getKey().toString());
      synchronized (entry1.getValue()) {
        for (Map.Entry<String, Integer> entry2 : entry1.getValue().llist.entrySet()) {
          is.write("\t Listener/Refcount", "ListenerID[" + entry2.getKey() + "] refcount[" + entry2.getValue() + "]");
        }
      }
    }
    is.write("List of registered ListnerIDs", "");
    for (Map.Entry<String, MonitorEventListener> entry : s_master_ListenerList.entrySet()) {
      is.write(entry.getKey(), entry.getValue().getClass().getCanonicalName());
    }
  }

  @Override
  public void subscribe(MonitorEventListener listener, EventPointKey key, Map<String, String> props) {

    if (TRACER.isLoggable(Level.FINER))
      TRACER.entering(SubscriptionManager.CNAME,"subscribe(key, listener, props)");

    if (key == null) {
      IllegalArgumentException iae = new IllegalArgumentException("null argument not allowed for the EventPointKey parameter to subscribe(EventPointKey ...)");
      TRACER.throwing(SubscriptionManager.CNAME, "subscribe", iae);
      throw iae;
    }
    if (listener == null) {
      IllegalArgumentException iae = new IllegalArgumentException("null argument not allowed for the MonitorEventListener parameter to subscribe(EventPointKey, MonitorEventPointListener ...)");
      TRACER.throwing(SubscriptionManager.CNAME, "subscribe", iae);
      throw iae;
    }

    // check the id of the listener, no nulls can be here
    if (null == listener.getId()) {
      // The listener id becomes a key in ConcurrentHashMap instances, which reject null, so it is
      // checked before anything is stored.
      IllegalArgumentException iae = new IllegalArgumentException("Invalid Listener, returned null for getID(). EventPointKey[" + key + "] MonitorEventListner[" + listener + "]");
      TRACER.throwing(SubscriptionManager.CNAME, "subscribe", iae);
      throw iae;
    }

    if (TRACER.isLoggable(Level.FINER))
      TRACER.finer("Subscribe Params: listenerID[" + listener.getId() + "] listener for eventptkey " + key + " props=" + props);
    EventFilter fkey = null;
    // A plain EventPointKey is wrapped in a new EventFilter. unsubscribe wraps the same way, and
    // it finds the entry only through EventFilter equality.
    if (key instanceof EventFilter) {
      fkey = (EventFilter) key;
    }
    else {
      fkey = new EventFilter(key);
    }

    inner_subscribe(listener, fkey, props);
    if (TRACER.isLoggable(Level.FINER))
      TRACER.exiting(SubscriptionManager.CNAME,"subscribe(key, listener, props)");

  }

  private void incrementEpkListenerList(EventFilter filter, String listener) {

    boolean loggable = TRACER.isLoggable(Level.FINEST);
    // Only keys EventPointManager already knows for this filter are counted. Keys created later
    // are picked up by processNewEventPoint.
    Set<EventPointKey> epkset = EventPointManager.getEventPointManager().getEventPointKeysForFilter(filter);
    if (loggable)
      TRACER.finest("increment Listener[" + listener + "] for Filter=" + filter.toString());

    for (EventPointKey key : epkset) {
      if (loggable)
        TRACER.finest("Matching key:" + key.toString());
      incrementEpkListener(key, listener);
    }
  }

  /*
   * Raises the listener's ref count on the ListenerHolder of this one eventpointkey.
   */
  private void incrementEpkListener(EventPointKey key, String listener) {
    ListenerHolder lh = s_eventptkeyListofListeners.get(key);
    if (null == lh) {
      lh = new ListenerHolder(key);
      ListenerHolder lh_race = s_eventptkeyListofListeners.putIfAbsent(key, lh);
      if (null != lh_race) // someone already in there
        lh = lh_race;

    }
    lh.incrementRef(listener);
  }

  private void decrementEpkListenerList(EventFilter filter, String listener) {

    Set<EventPointKey> epkset = EventPointManager.getEventPointManager().getEventPointKeysForFilter(filter);
    for (EventPointKey key : epkset) {
      ListenerHolder lh = s_eventptkeyListofListeners.get(key);
      // A key with no holder has no reference to release, so it is skipped.
      if (null == lh)
        continue;
      lh.decrementRef(listener);
    }
  }

  public boolean hasSubscription(MonitorEventListener listener, EventPointKey filter) {
    // This is true while the listener has an entry in the holder, which for a permanent
    // subscription lasts after any number of unsubscribes.
    SubHolder hold_found = s_subscriptionMap.get(filter);
    if ((null != hold_found) &&
        (hold_found.contains(listener.getId()))) {
      return true;
    }
    else
      return false;

  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.wsspi.bpm.monitor.listener.EventPointSubscriptionFactory#subscribe(com.ibm.wsspi.bpm.monitor.listener.MonitorEventListener, com.ibm.wsspi.bpm.monitor.EventPointKey[])
   */
  public void subscribe(MonitorEventListener listener, EventPointKey... filters) {

    if (filters == null) {
      IllegalArgumentException iae = new IllegalArgumentException("null argument not allowed for the EventPointKey[] parameter to subscribe(MonitorEventListener, EventPointKey ...)");
      TRACER.throwing(SubscriptionManager.CNAME, "subscribe", iae);
      throw iae;
    }

    // Keys are subscribed one at a time. A null element throws IllegalArgumentException after the
    // earlier keys are already subscribed, and those are not undone.
    for (EventPointKey key : filters) {
      subscribe(listener, key);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.ibm.wsspi.bpm.monitor.listener.EventPointSubscriptionFactory#unsubscribe(com.ibm.wsspi.bpm.monitor.listener.MonitorEventListener, com.ibm.wsspi.bpm.monitor.EventPointKey[])
   */
  public void unsubscribe(MonitorEventListener listener, EventPointKey... filters) {

    if (filters == null) {
      IllegalArgumentException iae = new IllegalArgumentException("null argument not allowed for the EventPointKey[] parameter to unsubscribe(MonitorEventListener, EventPointKey ...)");
      TRACER.throwing(SubscriptionManager.CNAME, "unsubscribe", iae);
      throw iae;
    }

    // As in subscribe, earlier keys stay unsubscribed if a later one throws.
    for (EventPointKey key : filters) {
      unsubscribe(listener, key);
    }
  }

}
