/*
 * Copies a vault comment entity into final fields once, in the constructor: its id, issue and
 * project identifiers, both timestamps, author and text. No getters are declared. A null entity
 * makes the first getter call throw NullPointerException before any field is set.
 */
package com.alvavel.jira.documentvault.ao.dto;

import com.alvavel.jira.documentvault.ao.VaultComment;

import java.util.Date;

/**
 * A standalone vault comment as the project export writes it.
 */
public class VaultCommentDto {
    private final int id;
    private final long issueId;
    private final String issueKey;
    private final String projectKey;
    private final Date created;
    private final Date updated;
    private final String author;
    private final String comment;

    /**
     * Every field is assigned from the matching getter of the given entity, so the object holds
     * the values those getters returned at construction time.
     */
    public VaultCommentDto(final VaultComment vaultComment) {
        id = vaultComment.getID();
        issueId = vaultComment.getIssueId();
        issueKey = vaultComment.getIssueKey();
        projectKey = vaultComment.getProjectKey();
        created = vaultComment.getCreated();
        updated = vaultComment.getUpdated();
        author = vaultComment.getAuthor();
        comment = vaultComment.getComment();
    }
}
