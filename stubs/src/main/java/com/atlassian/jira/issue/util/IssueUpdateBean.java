// Stand-in for Jira's IssueUpdateBean class (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public class IssueUpdateBean {
    private final Issue changedIssue;
    private final Long eventTypeId;
    private final ApplicationUser user;
    private boolean dispatchEvent;
    private Collection<ChangeItemBean> changeItems;

    /**
     * The original issue is dropped here, while Jira's bean keeps it and returns it from
     * getOriginalIssue.
     */
    public IssueUpdateBean(Issue changedIssue, Issue originalIssue, Long eventTypeId, ApplicationUser user) {
        this.changedIssue = changedIssue;
        this.eventTypeId = eventTypeId;
        this.user = user;
    }

    public Issue getChangedIssue() {
        return changedIssue;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public ApplicationUser getApplicationUser() {
        return user;
    }

    public boolean isDispatchEvent() {
        return dispatchEvent;
    }

    public void setDispatchEvent(boolean dispatchEvent) {
        this.dispatchEvent = dispatchEvent;
    }

    public Collection<ChangeItemBean> getChangeItems() {
        return changeItems;
    }

    public void setChangeItems(Collection<ChangeItemBean> changeItems) {
        this.changeItems = changeItems;
    }
}
