/*
 * Stand-in for the host app's error logger: it keeps the reports in memory, where the host
 * would send them to its server.
 */
package com.appbuilder.core.ErrorLogger;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ErrorLogger {
    private static final List<Error> errors = new ArrayList<Error>();

    public static synchronized void newError(Context context, Error error) {
        errors.add(error);
    }

    public static synchronized List<Error> getErrors() {
        return new ArrayList<Error>(errors);
    }
}
