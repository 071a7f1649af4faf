package com.ibm.wsspi.monitoring;

import java.util.ListResourceBundle;

/**
 * SPI representing non-nls messages required for the Atlas messages.
 */
public class MonitoringAtlasPIIMessages_es extends ListResourceBundle {

    /** {@inheritDoc} **/
    @Override
    public Object[][] getContents() {
        // The table is empty, so every key lookup here falls through to the parent bundle.
        return resources;
    }

    /** open ended API for messages */
    private static final Object[][] resources = new Object[][] {};

}
