/*
 * Service contract for vault files stored as VaultFileAttachment rows. It covers creating them
 * from a file or a temporary upload, looking them up by id or by issue, and deleting them. It also
 * resolves each one to its file and directory on disk, streams its content into an HTTP response
 * and sends webhook events about changes.
 */
package com.alvavel.jira.documentvault.components;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.util.AttachmentException;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

public interface DocumentVaultManager {
    public void deleteAttachment(VaultFileAttachment vaultFileAttachment);

    /**
     * Takes a row id rather than the entity and returns a VaultFileAttachment to the caller.
     */
    public VaultFileAttachment deleteAttachment(long attachmentId);

    public VaultFileAttachment getVaultAttachment(Long id);

    /**
     * One overload takes the Issue and the other only its numeric id; both return an array of
     * rows.
     */
    public VaultFileAttachment[] getVaultAttachments(Issue issue);

    public VaultFileAttachment[] getVaultAttachments(long issueId);

    /**
     * AttachmentException is checked, so callers must handle a failed create.
     */
    public VaultFileAttachment createAttachment(File file, String serverFilename, String clientFileName, String contentType, ApplicationUser author, Issue issue, Boolean zip, Boolean thumbnailable, Map<String, Object> attachmentProperties, Date created, boolean copySourceFile, String comment) throws AttachmentException;

    /**
     * Same parameters as the overload above plus an existing VaultFileAttachment row.
     */
    public VaultFileAttachment createAttachment(File file, String serverFilename, String clientFileName, String contentType, ApplicationUser author, Issue issue, Boolean zip, Boolean thumbnailable, Map<String, Object> attachmentProperties, Date created, boolean copySourceFile, String comment, VaultFileAttachment existing) throws AttachmentException;

    /**
     * Takes the user, issue, file and names with a comment, but no zip, thumbnail, properties or
     * date arguments, and returns the resulting row.
     */
    public VaultFileAttachment convertTemporaryAttachments(ApplicationUser user, Issue issue, File file, String serverFilename, String clientFileName, String contentType, String comment) throws AttachmentException;

    /**
     * The overload that also takes an existing VaultFileAttachment row.
     */
    public VaultFileAttachment convertTemporaryAttachments(ApplicationUser user, Issue issue, File file, String serverFilename, String clientFileName, String contentType, String comment, VaultFileAttachment existing) throws AttachmentException;

    /**
     * Declares no checked or data access exception, unlike getAttachmentFile below.
     */
    public File getFileNoFail(Issue issue, VaultFileAttachment attachment);

    /**
     * Declares Jira's DataAccessException, an unchecked exception, so callers are not forced to
     * catch it.
     */
    public File getAttachmentFile(Issue issue, VaultFileAttachment attachment) throws DataAccessException;

    /**
     * Takes the project key and issue key as strings rather than an Issue, and returns the
     * directory as a String.
     */
    public String getAttachmentDirectory(String projectKey, String issueKey);

    /**
     * Writes the file content to the response and may throw IOException while doing so.
     */
    public void streamAttachmentContent(Issue issue, final VaultFileAttachment vaultFileAttachment, final ServletContext servletContext, final HttpServletResponse response) throws IOException;

    /**
     * oldFileName is passed separately from the attachment, so a rename event can carry both the
     * old name and the current one.
     */
    public void sendWebhookEvent(String eventType, VaultFileAttachment vaultFileAttachment, String oldFileName);
}
