// Stand-in for Jira's XsrfTokenGenerator interface (com.atlassian API not served by any registry).
package com.atlassian.jira.security.xsrf;

public interface XsrfTokenGenerator {
    String generateToken();

    boolean generatedByAuthenticatedUser(String token);
}
