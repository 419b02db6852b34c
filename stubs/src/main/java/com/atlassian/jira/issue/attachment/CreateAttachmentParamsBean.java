// Stand-in for Jira's CreateAttachmentParamsBean class (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class CreateAttachmentParamsBean {
    private final File file;
    private final String filename;
    private final String contentType;
    private final ApplicationUser author;
    private final Issue issue;
    private final Date createdTime;
    private final boolean copySourceFile;

    /**
     * This stub drops zip, thumbnailable and attachmentProperties, unlike Jira's bean, which keeps
     * them for its getters.
     */
    public CreateAttachmentParamsBean(File file, String filename, String contentType, ApplicationUser author, Issue issue,
            Boolean zip, Boolean thumbnailable, Map<String, Object> attachmentProperties, Date createdTime, boolean copySourceFile) {
        this.file = file;
        this.filename = filename;
        this.contentType = contentType;
        this.author = author;
        this.issue = issue;
        this.createdTime = createdTime;
        this.copySourceFile = copySourceFile;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public ApplicationUser getAuthor() {
        return author;
    }

    public Issue getIssue() {
        return issue;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public boolean getCopySourceFile() {
        return copySourceFile;
    }
}
