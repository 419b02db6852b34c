/*
 * Carries one vault document's data together with its issue's key, id, summary, assignee and
 * reporter; each field is assigned only in the constructor and read back through a getter, with no
 * setters.
 */
package com.alvavel.jira.documentvault.tabpanel;

import com.atlassian.jira.user.ApplicationUser;

import java.sql.Date;

public class ProjectDocumentDetails {
    private long id;
    private String mimeType;
    private String fileName;
    /**
     * java.sql.Date extends java.util.Date, so this value works wherever a java.util.Date is
     * expected.
     */
    private Date created;
    private long fileSize;
    private ApplicationUser user;
    private String issueKey;
    private String issueSummary;
    private long issueId;
    /**
     * assignee and reporter are held as plain strings, unlike user, which is an ApplicationUser.
     */
    private String assignee, reporter;

    /**
     * issueId comes before issueSummary here, unlike the field order; issueKey, issueSummary,
     * assignee and reporter are all String, so a swapped argument still compiles.
     */
    public ProjectDocumentDetails(long id, String mimeType, String fileName, Date created,
                                  long fileSize, ApplicationUser user, String issueKey,
                                  long issueId, String issueSummary, String assignee, String reporter) {
        this.id = id;
        this.mimeType = mimeType;
        this.fileName = fileName;
        this.created = created;
        this.fileSize = fileSize;
        this.user = user;
        this.issueKey = issueKey;
        this.issueId = issueId;
        this.issueSummary = issueSummary;
        this.assignee = assignee;
        this.reporter = reporter;
    }

    public long getId() {
        return id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getCreated() {
        return created;
    }

    public long getFileSize() {
        return fileSize;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public String getIssueKey() {
        return issueKey;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getIssueSummary() {
        return issueSummary;
    }

    public String getAssignee() {
        return assignee;
    }

    public String getReporter() {
        return reporter;
    }
}
