// Stand-in for Jira's ExtendedPreferences interface (com.atlassian API not served by any registry).
package com.atlassian.jira.user.preferences;

import com.atlassian.core.user.preferences.Preferences;

public interface ExtendedPreferences extends Preferences {
}
