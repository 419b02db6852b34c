// Stand-in for Jira's UserUtils class (com.atlassian API not served by any registry).
package com.atlassian.jira.user;

import com.atlassian.jira.component.ComponentAccessor;

public final class UserUtils {
    private UserUtils() {
    }

    public static ApplicationUser getUser(String userName) {
        return userName == null ? null : ComponentAccessor.getUserManager().getUserByName(userName);
    }
}
