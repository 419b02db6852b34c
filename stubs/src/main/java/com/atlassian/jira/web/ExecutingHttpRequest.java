// Stand-in for Jira's ExecutingHttpRequest class (com.atlassian API not served by any registry).
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;

/** The request the current thread is serving; the host sets it per request. */
public final class ExecutingHttpRequest {
    private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

    private ExecutingHttpRequest() {
    }

    public static HttpServletRequest get() {
        return CURRENT.get();
    }

    public static void set(HttpServletRequest request) {
        CURRENT.set(request);
    }
}
