// Stand-in for Jira's own ApplicationProperties interface (com.atlassian API not served by any registry).
package com.atlassian.jira.config.properties;

import java.util.Locale;

public interface ApplicationProperties {
    String getString(String key);

    String getDefaultBackedString(String key);

    Locale getDefaultLocale();
}
