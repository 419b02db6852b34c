// Stand-in for Jira's MutableIssue interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {
}
