// Stand-in for Jira's IssueTabPanelModuleDescriptor interface (com.atlassian API not served by any registry).
package com.atlassian.jira.plugin.issuetabpanel;

import java.util.Map;

public interface IssueTabPanelModuleDescriptor {
    String getHtml(String resourceName, Map<String, ?> params);
}
