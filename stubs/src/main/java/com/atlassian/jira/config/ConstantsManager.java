// Stand-in for Jira's ConstantsManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public interface ConstantsManager {
    Collection<IssueType> getAllIssueTypeObjects();
}
