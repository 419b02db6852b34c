// Stand-in for Jira's UserManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByKey(String key);

    ApplicationUser getUserByName(String name);
}
