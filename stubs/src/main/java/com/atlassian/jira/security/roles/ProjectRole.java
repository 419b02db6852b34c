// Stand-in for Jira's ProjectRole interface (com.atlassian API not served by any registry).
package com.atlassian.jira.security.roles;

public interface ProjectRole {
    Long getId();

    String getName();

}
