package com.ibm.wsspi.bpm.monitor;

import com.ibm.ffdc.config.Formattable;
import com.ibm.ffdc.config.IncidentStream;

import java.io.Serializable;

/**
 * Used by addNotificationListener, by an EventPoint and getEnableState method
 * for EventPoint subscriptions.
 * 
 * This is an immutable object; no setter methods or static factories should be added to
 * this class.
 * 
 * @ibm-spi
 */
public class EventPointKey implements Serializable, Formattable {

    /**
     * Keys are Serializable, so changing this value makes previously serialized keys unreadable.
     */
    private static final long serialVersionUID = -795444781701830487L;

    /**
     * The public constructors always replace these defaults and reject null, so a constructed key
     * never has a null field. EventFilter assigns these protected fields directly.
     */
    protected String componentType = "";
    protected String componentName = "";
    protected String elementType = "";
    protected String elementName = "";
    protected String processAppName = "";
    protected String version = "";
    protected String nature = "";

    // private to ensure all parameters are set.
    @SuppressWarnings("unused")
    private EventPointKey() {
    }

    /**
     * Uses another EventPointKey to hold the definition info to be used to create an EventPoint.
     * 
     * @param key
     */
    public EventPointKey(EventPointKey key) {
        // The fields are read directly, so a null key throws NullPointerException rather than
        // IllegalArgumentException. The argument order must match the seven-argument constructor:
        // app name, version, component type, component name, element type, element name, nature.
        this(key.processAppName, key.version, key.componentType, key.componentName, key.elementType, key.elementName, key.nature);
    }

    /**
     * Uses content strings to hold the definition info to be used to create an EventPoint.
     * 
     * @param processAppname
     * @param version
     * @param componenttype
     * @param componentname
     * @param elementtype
     * @param elementname
     * @param nature
     */
    public EventPointKey(String processAppname, String version, String componenttype, String componentname, String elementtype, String elementname, String nature) {
        // check that none of the values passed are null
        // a null value for any field is an error because the user is required to pass in a
        // value for the initialization and to do so in the proper order.
        if (null == processAppname)
            throw new IllegalArgumentException("null argument not allowed for processAppname parameter: EventPointKey constructor." +
                                               " Values passed to the constructor: Appname[" + processAppname + "]" +
                                               "version[" + version + "]" +
                                               "ctype[" + componenttype + "]" +
                                               "cname[" + componentname + "]" +
                                               "etype[" + elementtype + "]" +
                                               "ename[" + elementname + "]" +
                                               "nature[" + nature + "]");
        // Each argument is checked before its field is set, in parameter order. The message lists
        // all seven values, with the null one shown as "null", so the caller can see which
        // position was missed.
        this.processAppName = processAppname;
        if (null == version)
            throw new IllegalArgumentException("null argument not allowed for version parameter: EventPointKey constructor." +
                                               " Values passed to the constructor: Appname[" + processAppname + "]" +
                                               "version[" + version + "]" +
                                               "ctype[" + componenttype + "]" +
                                               "cname[" + componentname + "]" +
                                               "etype[" + elementtype + "]" +
                                               "ename[" + elementname + "]" +
                                               "nature[" + nature + "]");
        this.version = version;
        if (null == componenttype)
            throw new IllegalArgumentException("null argument not allowed for componenttype parameter: EventPointKey constructor." +
                                               " Values passed to the constructor: Appname[" + processAppname + "]" +
                                               "version[" + version + "]" +
                                               "ctype[" + componenttype + "]" +
                                               "cname[" + componentname + "]" +
                                               "etype[" + elementtype + "]" +
                                               "ename[" + elementname + "]" +
                                               "nature[" + nature + "]");
        this.componentType = componenttype;
        if (null == componentname)
            throw new IllegalArgumentException("null argument not allowed for componentname parameter: EventPointKey constructor." +
                                               " Values passed to the constructor: Appname[" + processAppname + "]" +
                                               "version[" + version + "]" +
                                               "ctype[" + componenttype + "]" +
                                               "cname[" + componentname + "]" +
                                               "etype[" + elementtype + "]" +
                                               "ename[" + elementname + "]" +
                                               "nature[" + nature + "]");
        this.componentName = componentname;
        if (null == elementtype)
            throw new IllegalArgumentException("null argument not allowed for elementtype parameter: EventPointKey constructor." +
                                               " Values passed to the constructor: Appname[" + processAppname + "]" +
                                               "version[" + version + "]" +
                                               "ctype[" + componenttype + "]" +
                                               "cname[" + componentname + "]" +
                                               "etype[" + elementtype + "]" +
                                               "ename[" + elementname + "]" +
                                               "nature[" + nature + "]");
        this.elementType = elementtype;
        if (null == elementname)
            throw new IllegalArgumentException("null argument not allowed for elementname parameter: EventPointKey constructor." +
                                               " Values passed to the constructor: Appname[" + processAppname + "]" +
                                               "version[" + version + "]" +
                                               "ctype[" + componenttype + "]" +
                                               "cname[" + componentname + "]" +
                                               "etype[" + elementtype + "]" +
                                               "ename[" + elementname + "]" +
                                               "nature[" + nature + "]");
        this.elementName = elementname;
        if (null == nature)
            throw new IllegalArgumentException("null argument not allowed for nature parameter: EventPointKey constructor." +
                                               " Values passed to the constructor: Appname[" + processAppname + "]" +
                                               "version[" + version + "]" +
                                               "ctype[" + componenttype + "]" +
                                               "cname[" + componentname + "]" +
                                               "etype[" + elementtype + "]" +
                                               "ename[" + elementname + "]" +
                                               "nature[" + nature + "]");
        this.nature = nature;
    }

    /**
     * Returns the version.
     * 
     * @return String the version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the componentType.
     * 
     * @return String the componentType.
     */
    public String getComponentType() {

        return componentType;
    }

    /**
     * Returns the componentName.
     * 
     * @return String the componentName.
     */
    public String getComponentName() {

        return componentName;
    }

    /**
     * Returns the elementType.
     * 
     * @return String the elementType.
     */
    public String getElementType() {

        return elementType;
    }

    /**
     * Returns the elementName.
     * 
     * @return String the elementName.
     */
    public String getElementName() {

        return elementName;
    }

    /**
     * Returns the processAppName.
     * 
     * @return String the processAppName.
     */
    public String getProcessAppName() {

        return processAppName;
    }

    /**
     * Returns the nature.
     * 
     * @return String the nature.
     */
    public String getNature() {

        return nature;
    }

    /**
     * Determines if two instances of this class are equal. They are equivalent if
     * they are the same object, or if the other is an EventPointKey and all
     * seven attributes are equal.
     *
     * @param o The other.
     * @return True if they are the same object, or the other is an EventPointKey with
     *         equal attributes, false otherwise.
     */
    @Override
    public boolean equals(Object o) {

        // The instanceof test accepts subclasses, so an EventFilter equals an EventPointKey whose
        // seven fields hold the same strings. Comparison is exact and case-sensitive, and "*" is
        // not treated as a wildcard here.
        if (null == o)
            return false;

        if (o == this) {
            return true;
        }

        if (!(o instanceof EventPointKey)) {
            return false;
        }

        EventPointKey key = (EventPointKey) o;

        // Return true if all are the same
        return (processAppName.compareTo(key.processAppName) == 0 &&
                version.compareTo(key.version) == 0 &&
                componentType.compareTo(key.componentType) == 0 &&
                componentName.compareTo(key.componentName) == 0 &&
                elementType.compareTo(key.elementType) == 0 &&
                elementName.compareTo(key.elementName) == 0 &&
                nature.compareTo(key.nature) == 0);
    }

    /*
     * Calculate the hash code.
     * 
     * @return the hash code for this EventPointKey object.
     */
    @Override
    public int hashCode() {
        // Keys that are equal under equals always produce the same hash, because every field's
        // hash is folded in the same fixed order. Each step computes 37 * hash + field hash; with
        // two fields this would be 37 * (37 * 1 + h1) + h2. Overflow wraps silently, which does no
        // harm to a hash.
        int hash = 1;

        hash = 37 * hash + ((processAppName == null) ? 0 : processAppName.hashCode());
        hash = 37 * hash + ((version == null) ? 0 : version.hashCode());
        hash = 37 * hash + ((componentType == null) ? 0 : componentType.hashCode());
        hash = 37 * hash + ((componentName == null) ? 0 : componentName.hashCode());
        hash = 37 * hash + ((elementType == null) ? 0 : elementType.hashCode());
        hash = 37 * hash + ((elementName == null) ? 0 : elementName.hashCode());
        hash = 37 * hash + ((nature == null) ? 0 : nature.hashCode());

        return hash;
    }

    /*
     * Returns a String representation of the object.
     */
    @Override
    public String toString() {
        // Example: a key built from ("A", "1", "ct", "cn", "et", "en", "n") prints as
        // EventPointKey:pn[A]v[1]ct[ct]cn[cn]et[et]en[en]n[n].
        StringBuffer buf = new StringBuffer();

        buf.append("EventPointKey:pn[" + processAppName);
        buf.append("]v[" + version);
        buf.append("]ct[" + componentType);
        buf.append("]cn[" + componentName);
        buf.append("]et[" + elementType);
        buf.append("]en[" + elementName);
        buf.append("]n[" + nature + "]");

        return buf.toString();
    }

    /*
     * Implementation of the Formattable interface to enable FFDC to write the fields that
     * make up this EventPointKey.
     */
    @Override
    public void formatTo(IncidentStream is) {

        // Each field is written under its own label, so an FFDC incident report shows the parts of
        // the key separately.
        is.write("PAName", processAppName);
        is.write("Version", version);
        is.write("ComponentType", componentType);
        is.write("ComponentName", componentName);
        is.write("ElementType", elementType);
        is.write("ElementName", elementName);
        is.write("Nature", nature);
    }
}
