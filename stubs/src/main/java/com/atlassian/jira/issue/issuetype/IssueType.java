// Stand-in for Jira's IssueType interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
    String getId();

    String getName();

}
