// Stand-in for Seraph's RedirectUtils class (com.atlassian API not served by any registry).
package com.atlassian.seraph.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

public final class RedirectUtils {
    private RedirectUtils() {
    }

    public static String getLoginUrl(HttpServletRequest request) {
        String destination = request.getRequestURI() + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
        try {
            // The login page is fixed here, whereas Seraph builds this URL from its configured
            // login URL.
            return request.getContextPath() + "/login.jsp?os_destination=" + URLEncoder.encode(destination, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
