/*
 * Result of creating a comment. Either the boolean constructor sets the success flag, or the
 * message constructor records an error and marks the response as failed. setCommentDetails
 * converts the stored VaultComment into DvRestCommentDetails. httpStatus stays null unless a
 * caller sets it.
 */
package com.alvavel.jira.documentvault.rest;

import com.alvavel.jira.documentvault.ao.VaultComment;

/**
 * REST object for returning the result of creating a comment
 *
 */
public class DvRestCommentResponse {
    public boolean wasSuccessful;
    public String errorMessage;
    public DvRestCommentDetails comment;
    public Integer httpStatus;

    public DvRestCommentResponse() {

    }
    public DvRestCommentResponse(boolean successful) {
        wasSuccessful = successful;
    }

    public DvRestCommentResponse(String errorMessage) {
        this.errorMessage = errorMessage;
        this.wasSuccessful = false;
    }

    public void setCommentDetails(VaultComment vc) {
        comment = new DvRestCommentDetails(vc);
    }
}
