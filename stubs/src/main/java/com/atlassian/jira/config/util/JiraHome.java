// Stand-in for Jira's JiraHome interface (com.atlassian API not served by any registry).
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    File getHome();
}
