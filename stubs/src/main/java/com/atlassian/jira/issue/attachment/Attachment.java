// Stand-in for Jira's Attachment interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;

public interface Attachment {
    Long getId();

    Long getIssueId();

    Issue getIssue();

    String getFilename();

    String getMimetype();

    Long getFilesize();

    ApplicationUser getAuthorObject();

    Timestamp getCreated();

    boolean isZip();

    boolean isThumbnailable();
}
