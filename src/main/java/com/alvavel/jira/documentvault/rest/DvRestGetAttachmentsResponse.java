/*
 * List response that wraps each VaultFileAttachment in DvRestAttachmentDetails. wasSuccessful is
 * always true, and there is no error path.
 */
package com.alvavel.jira.documentvault.rest;

import com.alvavel.jira.documentvault.ao.VaultFileAttachment;

import java.util.ArrayList;
import java.util.List;

/**
 * REST object representing a list of document vault attachments
 *
 */
public class DvRestGetAttachmentsResponse {
    public boolean wasSuccessful = true;
    public List<DvRestAttachmentDetails> attachments = new ArrayList<DvRestAttachmentDetails>();

    /**
     * A null or empty array gives an empty attachments list. Otherwise the array's order is kept.
     */
    public DvRestGetAttachmentsResponse(VaultFileAttachment[] vas) {
        if(vas != null && vas.length > 0) {
            for(VaultFileAttachment va : vas) {
                attachments.add(new DvRestAttachmentDetails(va));
            }
        }
    }
}
