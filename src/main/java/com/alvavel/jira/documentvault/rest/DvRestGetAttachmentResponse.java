package com.alvavel.jira.documentvault.rest;

import com.alvavel.jira.documentvault.ao.VaultFileAttachment;

/**
 * REST object for returning result of getting a single document vault attachment
 *
 */
public class DvRestGetAttachmentResponse {
    public boolean wasSuccessful = true;
    public DvRestAttachmentDetails attachment;

    /**
     * Only built from an existing attachment, so it always reports success.
     */
    public DvRestGetAttachmentResponse(VaultFileAttachment va) {
        attachment = new DvRestAttachmentDetails(va);
    }
}
