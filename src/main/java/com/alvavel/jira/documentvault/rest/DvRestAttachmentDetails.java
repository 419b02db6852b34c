package com.alvavel.jira.documentvault.rest;

import com.alvavel.jira.documentvault.ao.VaultFileAttachment;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Used to represent the details of attachments
 *
 */
public class DvRestAttachmentDetails {
    public int attachmentId;
    public String issueKey;
    public String projectKey;
    public String filename;
    public long fileSize;
    public String mimeType;
    public String author;
    public String created;
    public String comment;
    public String commentedDate;

    public DvRestAttachmentDetails() {

    }

    /**
     * The public fields are the REST representation; the no-argument constructor lets an empty
     * instance be filled field by field.
     */
    public DvRestAttachmentDetails(VaultFileAttachment va) {
        attachmentId = va.getID();
        filename = va.getFileName();
        fileSize = va.getFileSize();
        mimeType = va.getMimeType();
        author = va.getAuthor();
        issueKey = va.getIssueKey();
        projectKey = va.getProjectKey();
        comment = va.getComment();
        // Dates become strings in Joda's short date-time style, using the JVM's default locale and
        // time zone. A file that was never commented has no commented date.
        DateTimeFormatter dtfOut = DateTimeFormat.shortDateTime();
        created = dtfOut.print(new DateTime(va.getCreated()));
        commentedDate = va.getCommentedDate() == null ? null : dtfOut.print(new DateTime(va.getCommentedDate()));
    }
}
