// Stand-in for Jira's ExceptionUtil class (com.atlassian API not served by any registry).
package com.atlassian.jira.util;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    public static String getMessage(Throwable throwable) {
        return throwable.getClass().getName() + ": " + throwable.getMessage();
    }
}
