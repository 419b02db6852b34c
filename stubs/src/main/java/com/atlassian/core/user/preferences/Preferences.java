// Stand-in for atlassian-core's Preferences interface (com.atlassian API not served by any registry).
package com.atlassian.core.user.preferences;

public interface Preferences {
    boolean getBoolean(String key);
}
