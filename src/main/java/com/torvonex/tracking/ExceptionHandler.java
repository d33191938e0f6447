package com.torvonex.tracking;

/**
 * Exception Handler
 * Debug mode can be toggled by setDebug(boolean)
 */
public interface ExceptionHandler {
    /**
     * Tracker passes its debug flag and catches any Exception thrown here.
     */
    void handleException(Throwable e, boolean debug);
}
