// Stand-in for Jira's Issue interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * Declares only some getters; Jira's Issue also has status, priority, description and more.
 */
public interface Issue {
    Long getId();

    String getKey();

    String getSummary();

    Long getProjectId();

    Project getProjectObject();

    IssueType getIssueType();

    String getIssueTypeId();

    ApplicationUser getAssignee();

    ApplicationUser getReporter();

    ApplicationUser getCreator();

    Timestamp getCreated();

    Collection<Attachment> getAttachments();

    boolean isEditable();

    IssueRenderContext getIssueRenderContext();
}
