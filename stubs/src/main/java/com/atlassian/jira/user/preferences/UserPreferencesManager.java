// Stand-in for Jira's UserPreferencesManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.user.preferences;

import com.atlassian.jira.user.ApplicationUser;

public interface UserPreferencesManager {
    ExtendedPreferences getExtendedPreferences(ApplicationUser user);
}
