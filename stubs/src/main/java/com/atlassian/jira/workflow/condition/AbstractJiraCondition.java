// Stand-in for Jira's AbstractJiraCondition class (com.atlassian API not served by any registry).
package com.atlassian.jira.workflow.condition;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.workflow.Condition;

import java.util.Map;

public abstract class AbstractJiraCondition implements Condition {
    protected Issue getIssue(Map transientVars) {
        return (Issue) transientVars.get("issue");
    }
}
