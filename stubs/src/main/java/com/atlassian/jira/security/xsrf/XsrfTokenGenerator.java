// Stand-in for Jira's XsrfTokenGenerator interface (com.atlassian API not served by any registry).
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {
    String generateToken();

    boolean validateToken(HttpServletRequest request, String token);
}
