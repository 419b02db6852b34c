// Stand-in for Jira's IssueManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue;

public interface IssueManager {
    MutableIssue getIssueObject(Long id);

    MutableIssue getIssueObject(String key);

    MutableIssue getIssueByKeyIgnoreCase(String key);
}
