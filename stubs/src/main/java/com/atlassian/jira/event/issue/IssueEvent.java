// Stand-in for Jira's IssueEvent class (com.atlassian API not served by any registry).
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;

import org.ofbiz.core.entity.GenericValue;

/**
 * Carries only the issue, change log and event type id; Jira's IssueEvent also carries the user,
 * comment, worklog and params.
 */
public class IssueEvent {
    private final Issue issue;
    private final GenericValue changeLog;
    private final Long eventTypeId;

    public IssueEvent(Issue issue, GenericValue changeLog, Long eventTypeId) {
        this.issue = issue;
        this.changeLog = changeLog;
        this.eventTypeId = eventTypeId;
    }

    public Issue getIssue() {
        return issue;
    }

    public Project getProject() {
        return issue.getProjectObject();
    }

    public GenericValue getChangeLog() {
        return changeLog;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }
}
