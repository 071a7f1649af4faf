/*
 * Matches event point keys against a subscription pattern made of the seven key fields, where a
 * field equal to "*" accepts any value. Constructors start every field at the wildcard and
 * overwrite only the arguments that are not null, so a null argument means "any". The matches
 * method checks the fields in a fixed order and returns false at the first field that is neither
 * the wildcard nor equal to the key's value, tracing each decision at FINE level.
 */
package com.ibm.wsspi.bpm.monitor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Un-supported subscription key
 * 
 * @ibm-spi
 */
public final class EventFilter extends EventPointKey {

    private static final long serialVersionUID = -6495582970152039319L;

    private static final String CNAME = EventFilter.class.getName();
    private static Logger TRACER = Logger.getLogger(CNAME);

    /**
     * Only an exact "*" counts as a wildcard; a value such as "App*" is compared literally and
     * matches only a key field that is also "App*".
     */
    public static final String WILDCARD = "*";

    /*
     * Constructor with wildcard subscription
     */
    private EventFilter() {
        // Every field is the wildcard, so this filter matches any non-null key.
        super(WILDCARD, WILDCARD, WILDCARD, WILDCARD, WILDCARD, WILDCARD, WILDCARD);
    }

    public EventFilter(EventPointKey key) {
        // A null key fails with a NullPointerException here, on the field access, before any
        // wildcard defaulting takes place.
        this(key.processAppName, key.version, key.componentType, key.componentName, key.elementType, key.elementName, key.nature);
    }

    public EventFilter(String processAppName, String version, String componenttype, String componentname, String elementkindtype, String elementkindname, String nature) {
        // All fields are set to the wildcard first, so each null argument below leaves its field
        // matching any value.
        super(WILDCARD, WILDCARD, WILDCARD, WILDCARD, WILDCARD, WILDCARD, WILDCARD);

        // These are for convenience: null values are not an error, they stay as the wildcard.
        if (processAppName != null)
            this.processAppName = processAppName;
        if (version != null)
            this.version = version;
        if (componenttype != null)
            this.componentType = componenttype;
        if (componentname != null)
            this.componentName = componentname;
        if (elementkindtype != null)
            this.elementType = elementkindtype;
        if (elementkindname != null)
            this.elementName = elementkindname;
        if (nature != null)
            this.nature = nature;

    }

    /**
     * Checks whether the given key matches this filter; wildcard fields match any value.
     * 
     * @param key the key to check
     * @return true if every non-wildcard field equals the key's field, false otherwise
     */
    public boolean matches(EventPointKey key) {
        // The level is read once per call, so the trace strings are built only when FINE is
        // enabled.
        boolean loggable = TRACER.isLoggable(Level.FINE);
        if (key == null) {
            if (loggable)
                TRACER.fine("key is null. return false");
            return false;
        }

        if (loggable) {
            TRACER.fine("Trying to match subscription " + toString());
            TRACER.fine(" with key = " + key);
        }

        // For example, a filter with processAppName "Orders" and a key with "Billing" compare
        // unequal and return false; if the filter holds "*", the comparison is skipped.
        if ((WILDCARD.compareTo(processAppName) != 0) && (processAppName.compareTo(key.getProcessAppName()) != 0)) {
            if (loggable)
                TRACER.fine("processAppName does not match. matches returns false.");
            return false;
        }

        if ((WILDCARD.compareTo(version) != 0) && (version.compareTo(key.getVersion()) != 0)) {
            if (loggable)
                TRACER.fine("Version does not match. matches returns false.");
            return false;
        }

        if ((WILDCARD.compareTo(componentType) != 0) && (componentType.compareTo(key.getComponentType()) != 0)) {
            if (loggable)
                TRACER.fine("component type does not match. matches returns false.");
            return false;
        }

        if ((WILDCARD.compareTo(componentName) != 0) && (componentName.compareTo(key.getComponentName()) != 0)) {
            if (loggable)
                TRACER.fine("component name does not match. matches returns false.");
            return false;
        }

        if ((WILDCARD.compareTo(elementType) != 0) && (elementType.compareTo(key.getElementType()) != 0)) {
            if (loggable)
                TRACER.fine("Element kind does not match. matches returns false.");
            return false;
        }

        if ((WILDCARD.compareTo(elementName) != 0) && (elementName.compareTo(key.getElementName()) != 0)) {
            if (loggable)
                TRACER.fine("Element name does not match. matches returns false.");
            return false;
        }

        if ((WILDCARD.compareTo(nature) != 0) && (nature.compareTo(key.getNature()) != 0)) {
            if (loggable)
                TRACER.fine("Nature does not match. matches returns false");
            return false;
        }

        if (loggable)
            TRACER.fine("matches returns true");
        // This is reached only when each of the seven fields is either the wildcard or equal to
        // the key's field.
        return true;
    }
}
