/*
 * Reports each handled exception to Crashlytics. In debug mode it also logs a marker line and
 * prints the stack trace locally before the report.
 */
package com.torvonex.tracking;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.logging.core.Logger;

public class FabricExceptionHandler implements ExceptionHandler {
    private Context context;

    public FabricExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handleException(final Throwable e,final boolean debug) {
        if(debug) {
            Logger.error("FabricExceptionHandler", "Exception is printed only in debug mode.----------------------------");
            e.printStackTrace();
        }
        // The report is sent whether or not debug is set.
        Crashlytics.getInstance().core.logException(e);
    }
}
