package com.alvavel.jira.documentvault.tabpanel;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.alvavel.jira.documentvault.ao.VaultComment;

import java.util.Date;

/**
 * One standalone comment row of a document listing, built from a vault comment.
 */
public class IssueCommentDetails {

    private final UserManager userManager;

    private final long id;
    private final long issueId;
    private final String comment;
    private final String author;
    private final Date created;
    private final Date updated;

    public IssueCommentDetails(final VaultComment vaultComment, UserManager userManager) {
        this.userManager = userManager;
        id = vaultComment.getID();
        issueId = vaultComment.getIssueId();
        comment = vaultComment.getComment();
        author = vaultComment.getAuthor();
        created = vaultComment.getCreated();
        updated = vaultComment.getUpdated();
    }

    public long getId() {
        return id;
    }

    public long getIssueId() {
        return issueId;
    }

    public String getComment() {
        return comment;
    }

    public String getAuthor() {
        return author;
    }

    public String getAuthorFullName() {
        ApplicationUser user = userManager.getUserByKey(author);
        // Falls back to the stored key when no user resolves from it, as for file rows.
        return user == null ? author : user.getDisplayName();
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }
}
