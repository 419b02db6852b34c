// Stand-in for Jira's GenericConfigManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.customfields.manager;

public interface GenericConfigManager {
}
