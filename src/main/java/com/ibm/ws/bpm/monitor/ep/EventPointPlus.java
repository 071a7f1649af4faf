package com.ibm.ws.bpm.monitor.ep;

import com.ibm.wsspi.bpm.monitor.EventPoint;

/**
 * Interface providing add and remove listener capability.
 * 
 *
 */
public interface EventPointPlus extends EventPoint{

    /**
     * Adds a listener to an eventpoint. 
     * @param listenerId
     */
    public void addListener(String listenerId);
    
    /**
     * Removes a listener from an eventpoint. 
     * @param listenerId
     */
    public void removeListener(String listenerId);
    
    
}
