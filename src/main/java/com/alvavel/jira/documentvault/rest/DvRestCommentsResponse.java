/*
 * List response for comment lookups. wasSuccessful starts as true, so an instance built without
 * arguments reports success with an empty list. The message constructor flips it to false.
 */
package com.alvavel.jira.documentvault.rest;

import com.alvavel.jira.documentvault.ao.VaultComment;

import java.util.ArrayList;
import java.util.List;

/**
 * REST object for returning the results of getting a comment
 *
 */
public class DvRestCommentsResponse {
    public boolean wasSuccessful = true;
    public String errorMessage;
    public List<DvRestCommentDetails> comments = new ArrayList<DvRestCommentDetails>();
    public Integer httpStatus;

    public DvRestCommentsResponse() {

    }
    public DvRestCommentsResponse(boolean successful) {
        wasSuccessful = successful;
    }

    public DvRestCommentsResponse(String errorMessage) {
        this.errorMessage = errorMessage;
        this.wasSuccessful = false;
    }

    /**
     * A null or empty array leaves the list unchanged. Repeated calls append to the existing list
     * rather than replacing it, in the array's order.
     */
    public void setCommentDetails(VaultComment[] vcs) {
        if(vcs != null && vcs.length > 0) {
            for(VaultComment vc : vcs) {
                comments.add(new DvRestCommentDetails(vc));
            }
        }
    }
}
