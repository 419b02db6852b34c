/*
 * Flattens a VaultComment into public fields for a JSON response. The copying constructor takes
 * the id, keys, text and author as they are. It renders the created and updated timestamps as text
 * in Joda's short date-time style, using the JVM's default locale and time zone.
 */
package com.alvavel.jira.documentvault.rest;

import com.alvavel.jira.documentvault.ao.VaultComment;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Used to represent the details of comment details
 *
 */
public class DvRestCommentDetails {
    public int commentId;
    public String issueKey;
    public String projectKey;
    public String comment;
    public String updated;
    public String created;
    public String author;

    /**
     * Leaves every field at its Java default: zero for the id and null for the rest.
     */
    public DvRestCommentDetails() {

    }

    public DvRestCommentDetails(VaultComment vc) {
        commentId = vc.getID();
        issueKey = vc.getIssueKey();
        projectKey = vc.getProjectKey();
        comment = vc.getComment();
        // One formatter is shared by both timestamps, so they always come out in the same style.
        DateTimeFormatter dtfOut = DateTimeFormat.shortDateTime();
        updated = dtfOut.print(new DateTime(vc.getUpdated()));
        created = dtfOut.print(new DateTime(vc.getCreated()));
        author = vc.getAuthor();
    }
}
