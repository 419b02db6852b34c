// Stand-in for Jira's ApplicationUsers class (com.atlassian API not served by any registry).
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;

public final class ApplicationUsers {
    private ApplicationUsers() {
    }

    public static ApplicationUser from(User user) {
        return user == null ? null : ComponentAccessor.getUserManager().getUserByName(user.getName());
    }

    public static ApplicationUser byKey(String key) {
        return key == null ? null : ComponentAccessor.getUserManager().getUserByKey(key);
    }

    public static String getKeyFor(ApplicationUser user) {
        return user == null ? null : user.getKey();
    }

    public static User toDirectoryUser(ApplicationUser user) {
        return user == null ? null : user.getDirectoryUser();
    }
}
