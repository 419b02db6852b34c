// Stand-in for Jira's I18nHelper interface (com.atlassian API not served by any registry).
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

public interface I18nHelper {
    String getText(String key);

    String getText(String key, String value1);

    String getText(String key, Object parameters);

    interface BeanFactory {
        I18nHelper getInstance(ApplicationUser user);

        I18nHelper getInstance(java.util.Locale locale);
    }
}
