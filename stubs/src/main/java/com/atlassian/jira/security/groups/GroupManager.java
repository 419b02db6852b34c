// Stand-in for Jira's GroupManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.security.groups;

import java.util.Collection;

public interface GroupManager {
    Collection<String> getGroupNamesForUser(String userName);

    Collection<String> getUserNamesInGroup(String groupName);
}
