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

/**
 * Manages VaultFileAttachment rows and the files they describe: creating, finding, deleting,
 * streaming and webhook events.
 */
public interface DocumentVaultManager {
    public void deleteAttachment(VaultFileAttachment vaultFileAttachment);

    public VaultFileAttachment deleteAttachment(long attachmentId);

    public VaultFileAttachment getVaultAttachment(Long id);

    public VaultFileAttachment[] getVaultAttachments(Issue issue);

    public VaultFileAttachment[] getVaultAttachments(long issueId);

    /**
     * filename comes before contentType here but after it in convertTemporaryAttachments; both are
     * Strings, so swapped arguments still compile.
     */
    public VaultFileAttachment createAttachment(File file, String filename, String contentType, String projectKey, ApplicationUser author, Issue issue, Boolean isZip, Boolean isThumbnailable, Map<String, Object> attributes, Date created, boolean addToRecentlyCreated, String comment) throws AttachmentException;

    public VaultFileAttachment createAttachment(File file, String filename, String contentType, String projectKey, ApplicationUser author, Issue issue, Boolean isZip, Boolean isThumbnailable, Map<String, Object> attributes, Date created, boolean addToRecentlyCreated, String comment, VaultFileAttachment existing) throws AttachmentException;

    public VaultFileAttachment convertTemporaryAttachments(ApplicationUser currentUser, Issue issue, File temporaryAttachmentFile, String contentType, String filename, String s, String comment) throws AttachmentException;

    public VaultFileAttachment convertTemporaryAttachments(ApplicationUser currentUser, Issue issue, File temporaryAttachmentFile, String contentType, String filename, String s, String comment, VaultFileAttachment existing) throws AttachmentException;

    /**
     * Counterpart of getAttachmentFile that declares no DataAccessException.
     */
    public File getFileNoFail(Issue issue, VaultFileAttachment attachment);

    public File getAttachmentFile(Issue issue, VaultFileAttachment WmsFileAttachment) throws DataAccessException;

    public String getAttachmentDirectory(String projectKey, String issueType);

    /**
     * Writes the file content to the response; IOException covers failures while writing the
     * stream.
     */
    public void streamAttachmentContent(Issue issue, final VaultFileAttachment vaultFileAttachment, final ServletContext servletContext, final HttpServletResponse response) throws IOException;

    public void sendWebhookEvent(String eventType, VaultFileAttachment vaultFileAttachment, String zipFolderLocation);
}
