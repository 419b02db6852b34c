// Stand-in for Jira's ExceptionUtil class (com.atlassian API not served by any registry).
package com.atlassian.jira.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    public static String getMessage(Throwable throwable) {
        return throwable.getClass().getName() + ": " + throwable.getMessage();
    }

    public static String getMessageAndStack(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable);
    }
}
