package com.ibm.wsspi.bpm.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * List of names and values as an input object to an EventPoint's fire method.
 * 
 * @ibm-api
 */
public class EventData {

    /**
     * epNames and epValues are parallel lists: the value at index i belongs to the name at index
     * i, so every add must append to both.
     */
    private List<String> epNames = null;
    private List<Object> epValues = null;

    /**
     * Constructor as a convenience for creating empty EventData objects.
     */
    public EventData() {
        // Create named data arrays
        createEpNames(0);
        createEpValues(0);
    }

    /**
     * Constructor for creating packaged EventData objects. If you already have string arrays of
     * names and objects of values, then use this constructor instead of
     * using the default constructor plus the addData method with a String name, Object value
     * 
     * @param names String array of names
     * @param values Object array of values
     */
    public EventData(String[] names, Object[] values) {
        // Create named data arrays
        createEpNames(0);
        createEpValues(0);
        // Both constructors create the empty lists before adding, because addData appends to them
        // and would fail on null lists.
        addData(names, values);
    }

    /*
     * creates the named data array
     */
    private void createEpNames(int size) {
        // already created
        if (null != epNames)
            return;

        // ok create an array based list
        if (size > 0)
            epNames = new ArrayList<String>(size);
        else
            epNames = new ArrayList<String>();
    }

    /*
     * creates the object values array
     */
    private void createEpValues(int size) {
        // already created
        if (null != epValues)
            return;

        if (size > 0)
            epValues = new ArrayList<Object>(size);
        else
            epValues = new ArrayList<Object>();
    }

    /**
     * Add a String name and Object value.
     * 
     * @param name String name
     * @param value Object value
     */
    public void addData(String name, Object value) {
        // The name must be non-null and non-empty. A null value is allowed and is stored as is.
        if (null == name || 0 == name.length())
            throw new IllegalArgumentException("null or zero length name value in EventData.setData(String name, Object value)");

        epNames.add(name);
        epValues.add(value);
    }

    /**
     * Add a String arrays of names and Object arrays values at the same time.
     * You must pass in String and Object arrays with the same number of elements.
     * 
     * @param names String array of names
     * @param values Object array of values
     */
    public void addData(String[] names, Object[] values) {
        // Validate arrays (both present and of the same length)
        if (names == null)
            throw new IllegalArgumentException("null argument not allowed for names parameter in EventData.setData(String[] names, Object[] values)");
        if (values == null)
            throw new IllegalArgumentException("null argument not allowed for values parameter in EventData.setData(String[] names, Object[] values)");
        // Equal lengths keep each name paired with the value at the same index.
        if (names.length != values.length)
            throw new IllegalArgumentException("Names and Values arrays must match in length for EventData.setData(String[] names, Object[] values)");

        String n = null;
        for (int i = 0; i < names.length; i++) {
            // First check the name is not null or zero length
            n = names[i];
            // A bad name stops the loop with an exception, but the pairs before index i have
            // already been added and stay in this object.
            if (null == n || 0 == n.length())
                throw new IllegalArgumentException("Null or zero length entry in names array, zero based index =" + i + " for EventData.setData(String[] names, Object[] values)");

            // Add the string name and corresponding object to our arrays
            addData(n, values[i]);
        }
    }

    /**
     * Get a String array of provided names
     * 
     * @return the String array of names
     */
    public String[] getNames() {
        // Names come back in insertion order, duplicates included, as a new array.
        return epNames.toArray(new String[0]);
    }

    /**
     * Get an Object array of values (matching names via array indexes)
     * 
     * @return the values
     */
    public Object[] getValues() {
        return epValues.toArray();
    }

    /**
     * Get all values added under the given name, in the order they were added.
     * 
     * @param name the name to look up
     * @return the matching values, empty if there are none
     */
    public Object[] getValues(String name) {
        // Two passes: the first counts matches so the result array is sized exactly, and the
        // second fills it. Example: names [a, b, a] with values [1, 2, 3] give [1, 3] for "a". A
        // null or empty name yields an empty array.
        int matches = 0;
        if (epNames != null && epNames.size() > 0 && null != name && name.length() > 0) {
            for (String temp : epNames) {
                if (0 == temp.compareTo(name)) {
                    matches++;
                }
            }
        }
        Object[] ret_val = new Object[matches];
        if (matches > 0) {
            int objindex = 0;
            for (int i = 0; i < epNames.size(); i++) {
                // name is non-null here, because matches stays zero unless name passed the check
                // above.
                if (0 == epNames.get(i).compareTo(name)) {
                    ret_val[objindex] = epValues.get(i);
                    objindex++;
                }
            }
        }
        return ret_val;
    }
}
