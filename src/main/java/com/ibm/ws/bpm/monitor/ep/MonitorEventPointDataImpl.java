/*
 * Wraps an event point key, the event data that point produced and a property map, answering name
 * and value queries mostly by delegating to the event data. It can also write all of it into an
 * FFDC incident stream. The event data holds names and values as two arrays matched by index. All
 * three fields are set only by the constructor, and every data method dereferences eventData
 * without a null check.
 */
package com.ibm.ws.bpm.monitor.ep;

import com.ibm.ffdc.config.Formattable;
import com.ibm.ffdc.config.IncidentStream;
import com.ibm.wsspi.bpm.monitor.EventData;
import com.ibm.wsspi.bpm.monitor.EventPointKey;
import com.ibm.wsspi.bpm.monitor.listener.MonitorEventPointData;

import java.util.Map;
import java.util.Set;

/**
 * This class provides a concrete implementation of the MonitorEventPointData interface
 * that wraps the event data produced by an event point, together with its event point key
 * and additional properties.
 */
public class MonitorEventPointDataImpl implements MonitorEventPointData, Formattable {
    private EventData eventData = null;
    private Map<String,Object> props = null;
    private EventPointKey key = null;
    
    public MonitorEventPointDataImpl(EventPointKey eventPointKey, EventData eventData, Map<String, Object> props) {
        this.key = eventPointKey;
        this.eventData = eventData;
        this.props = props;
    }
    
    public EventPointKey getEventPointKey() {
        return this.key;
    }

    public String[] getNames() {
        return eventData.getNames();
    }

    public Map<String, Object> getProperties() {
        return props;
    }

    /**
     * Walks the names array and returns the value at the same index as the first exact match. It
     * returns null for a null name, for either array being null, or for a match whose index is
     * past the end of the values array. For example, names {"a","b"} with values {1} gives null
     * for "b".
     */
    public Object getValue(String name) {
        if( null == name )
            return null;
        String[] namesList = eventData.getNames();
        Object[] valuesList = eventData.getValues();
        if( null == namesList || null == valuesList )
            return null;
        for (int i=0; i < namesList.length; i++) {
            String nameEntry = namesList[i];
            // A null entry ends the search with null, even if a later entry would match.
            if( null == nameEntry )
                return null;
            if( 0 == nameEntry.compareTo(name) ) {
                if ( i >= valuesList.length )
                    return null;
                else
                    return valuesList[i];
            }
        }
        return null;
    }
    
    public Object[] getValues() {
        return eventData.getValues();
    }

    /**
     * Writes a header and the key, then one row per index up to the longer of the two arrays, then
     * the properties or a marker when there are none.
     */
    public void formatTo (IncidentStream istream) {
        istream.write("Dumping data for ", "MonitorEventPointData");
        istream.write("EventPointKey = ", key);
        String[] namesList = eventData.getNames();
        Object[] valuesList = eventData.getValues();
        int size = 0;
        if (null != namesList) size = namesList.length;
        // With 3 names and 5 values, size is 5 and the last two rows have null names.
        if (null != valuesList && valuesList.length > size ) size = valuesList.length;
        istream.write("EventData: number of key value pairs", "" + size);
        String name = null;
        Object value = null;
        for (int i=0; i < size; i++) {
            name = null;
            if (null != namesList && i < namesList.length)  name = namesList[i];
            value = null;
            if (null != valuesList && i < valuesList.length)  value = valuesList[i];
            istream.write(name, value);
        }
        if (null != props) {
            istream.write("Properties", "listed below as Key/Value");
            Set<String> keys = props.keySet();
            // Entries appear in the map's own key iteration order.
            for(String k : keys)
            {
                istream.write(k, props.get(k));
            }
        } else {
            istream.write("No properties", "");
        }
    }

	/**
	 * Unlike getValue, this overload hands the name straight to the event data instead of
	 * searching locally.
	 */
	public Object[] getValues(String name) {
		return eventData.getValues(name);
	}

}
