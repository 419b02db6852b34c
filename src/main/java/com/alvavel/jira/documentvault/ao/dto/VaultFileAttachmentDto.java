/*
 * Captures a vault file entity together with a path supplied by the caller. The constructor reads
 * each of the entity's getters once into a final field and stores the path argument unchanged
 * beside them. No getters are declared, and no value is checked or transformed on the way in.
 */
package com.alvavel.jira.documentvault.ao.dto;

import com.alvavel.jira.documentvault.ao.VaultFileAttachment;

import java.util.Date;

/**
 * A vault file as the project export writes it: the entity's fields plus the path of its file.
 */
public class VaultFileAttachmentDto {
    private final int id;
    private final long issueId;
    private final String issueKey;
    private final String projectKey;
    private final String mimeType;
    private final String fileName;
    private final Date created;
    private final Date commentedDate;
    private final long fileSize;
    private final String author;
    /**
     * These two are declared as Boolean rather than boolean, so they can hold null where a
     * primitive field could not.
     */
    private final Boolean zip;
    private final Boolean thumbnailable;
    private final String comment;
    /**
     * This is the one value not taken from the entity: it is whatever path the caller passes,
     * stored as given.
     */
    private final String file;

    /**
     * A null entity makes the first getter call throw NullPointerException, so no partially filled
     * object is ever returned.
     */
    public VaultFileAttachmentDto(final VaultFileAttachment vaultFile, final String file) {
        id = vaultFile.getID();
        issueId = vaultFile.getIssueId();
        issueKey = vaultFile.getIssueKey();
        projectKey = vaultFile.getProjectKey();
        mimeType = vaultFile.getMimeType();
        fileName = vaultFile.getFileName();
        created = vaultFile.getCreated();
        commentedDate = vaultFile.getCommentedDate();
        fileSize = vaultFile.getFileSize();
        author = vaultFile.getAuthor();
        zip = vaultFile.getZip();
        thumbnailable = vaultFile.getThumbnailable();
        comment = vaultFile.getComment();
        this.file = file;
    }
}
