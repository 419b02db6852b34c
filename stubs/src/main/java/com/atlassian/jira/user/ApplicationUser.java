// Stand-in for Jira's ApplicationUser interface (com.atlassian API not served by any registry).
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser {
    String getKey();

    String getUsername();

    String getName();

    String getDisplayName();

    User getDirectoryUser();
}
