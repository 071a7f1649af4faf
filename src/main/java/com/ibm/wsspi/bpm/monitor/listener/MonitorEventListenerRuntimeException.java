package com.ibm.wsspi.bpm.monitor.listener;

/**
 * An error related to the semantics of the MonitorEventListener infrastructure.
 * 
 * @see MonitorEventListener
 * @see EventPointSubscriptionFactory
 */
public class MonitorEventListenerRuntimeException extends RuntimeException {
    /**
     * Changing this value makes instances serialized with the old value fail to deserialize with
     * InvalidClassException.
     */
    static final long serialVersionUID = 4642932756901662420L;
    
    /**
     * Root constructor
     */
    public MonitorEventListenerRuntimeException() {
        super();
    }
    
    /**
     * Construct an error message
     * @param message the error message to be passed to the consumers of the exception object
     */
    public MonitorEventListenerRuntimeException(
            String message
            ) {
        // The cause is left unset here, so initCause may still be called once later.
        super(message);
    }
    
    /**
     * Constructs an error message with a throwable
     * @param message the error message to be passed to the consumers of the exception object
     * @param cause the inner cause, usually some other exception
     */
    public MonitorEventListenerRuntimeException(
            String message,
            Throwable cause
            ) {
        super(message, cause);
    }
    
    /**
     * Constructs an error from another throwable
     * @param cause the root cause object
     */
    public MonitorEventListenerRuntimeException(
            Throwable cause
            ) {
        // Without a message, Throwable uses cause.toString() as the message, or null when cause is
        // null.
        super(cause);
    }
}
