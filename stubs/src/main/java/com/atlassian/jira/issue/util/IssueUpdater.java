// Stand-in for Jira's IssueUpdater interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.util;

public interface IssueUpdater {
    void doUpdate(IssueUpdateBean issueUpdateBean, boolean generateChangeItems);
}
