/*
 * Wraps either a vault file record or a native Jira attachment in one row object, so a single file
 * list can show both kinds side by side. The constructor that ran fixes isDvAttachment, which
 * getType reports as "DV" or "J". Display values such as the sanitised MIME description, the
 * formatted size and the author's display name are worked out on each getter call from the stored
 * raw values and the injected managers. The setters change only those raw values, so later getter
 * calls reflect them.
 */
package com.alvavel.jira.documentvault.tabpanel;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.mime.MimeManager;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.utils.GeneralUtils;

import java.util.Date;

public class IssueDocumentDetails {

    private final MimeManager mimeManager;
    private final UserManager userManager;

    private long id;
    private long issueId;
    private String mimeType;
    private String fileName;
    private Date created;
    /**
     * Only the vault constructor sets this field. For a Jira attachment it stays null, and comment
     * is null as well.
     */
    private Date commentedDate;
    private long fileSize;
    /**
     * Holds a user key. For a Jira attachment it is the author's key, or "" when the attachment
     * has no author.
     */
    private String author;
    private Boolean zip;
    private Boolean thumbnailable;
    private String comment;

    /**
     * Set once by whichever constructor ran and has no setter, so a row cannot switch kind.
     */
    private boolean isDvAttachment;

    public IssueDocumentDetails(final VaultFileAttachment vaultFile, MimeManager mimeManager, UserManager userManager) {
        this.mimeManager = mimeManager;
        this.userManager = userManager;
        id = vaultFile.getID();
        issueId = vaultFile.getIssueId();
        mimeType = vaultFile.getMimeType();
        fileName = vaultFile.getFileName();

        created = vaultFile.getCreated();
        commentedDate = vaultFile.getCommentedDate();

        fileSize = vaultFile.getFileSize();
        author = vaultFile.getAuthor();
        zip = vaultFile.getZip();
        thumbnailable = vaultFile.getThumbnailable();
        comment = vaultFile.getComment();
        isDvAttachment = true;
    }

    public IssueDocumentDetails(final Attachment attachment, MimeManager mimeManager, UserManager userManager) {
        this.mimeManager = mimeManager;
        this.userManager = userManager;
        id = attachment.getId();
        // Reads the issue id through the attachment's issue, so getIssue() must not return null
        // here.
        issueId = attachment.getIssue().getId();
        mimeType = attachment.getMimetype();
        fileName = attachment.getFilename();

        created = attachment.getCreated();

        fileSize = attachment.getFilesize();
        author = attachment.getAuthorObject() == null ? "" : attachment.getAuthorObject().getKey();
        zip = attachment.isZip();
        thumbnailable = attachment.isThumbnailable();
        comment = null;

        isDvAttachment = false;
    }

    public String getType() {
        return isDvAttachment ? "DV" : "J";
    }

    public boolean isDvAttachment() {
        return isDvAttachment;
    }

    public long getIssueId() {
        return issueId;
    }

    public void setIssueId(final long issueId) {
        this.issueId = issueId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getMimeTypeDesc() {
        // Asks MimeManager for a sanitised type based on both the stored type and the file name,
        // so the result can differ from getMimeType.
        return mimeManager.getSanitisedMimeType(mimeType, fileName);
    }

    public void setMimeType(final String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public Date getCreated() {
        return created;
    }

    public long getCreatedRaw() {
        // Returns epoch milliseconds for sorting, or 0 when no creation date is set. Rows without
        // a date therefore come first in ascending order.
        return created == null ? 0 : created.getTime();
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public Date getCommentedDate() {
        return commentedDate;
    }

    public void setCommentedDate(final Date commentedDate) {
        this.commentedDate = commentedDate;
    }

    public String getFileSize() {
        // Formats the raw byte count with GeneralUtils.formatSize. Use getFileSizeRaw for
        // comparisons.
        return GeneralUtils.formatSize(fileSize);
    }

    public long getFileSizeRaw() {
        return fileSize;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorFullName() {
        // Looks up the display name when called. When getUserByKey returns null, the raw stored
        // key is returned instead, so an author of "" shows as "".
        ApplicationUser user = userManager.getUserByKey(author);
        return user == null ? author : user.getDisplayName();
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    public Boolean isZip() {
        return zip;
    }

    public void setZip(final Boolean zip) {
        this.zip = zip;
    }

    public Boolean isThumbnailable() {
        return thumbnailable;
    }

    public void setThumbnailable(final Boolean thumbnailable) {
        this.thumbnailable = thumbnailable;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }
}
