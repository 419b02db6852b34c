/*
 * Result of uploading or updating a batch of files, with outcomes gathered per file. addSuccess
 * converts each saved VaultFileAttachment to DvRestAttachmentDetails, and addError records a
 * filename with its message. wasSuccessful is not derived from either list: it stays false unless
 * a constructor or caller sets it, so a response can hold both successes and errors.
 */
package com.alvavel.jira.documentvault.rest;

import com.alvavel.jira.documentvault.ao.VaultFileAttachment;

import java.util.ArrayList;
import java.util.List;

/**
 * REST object representing the result of uploading or updating a list of attachments
 *
 */
public class DvRestCreateUpdateAttachmentResponse {
    /**
     * A name and message pair that describes one file that failed, collected in errorFiles.
     */
    public static class ErrorFileDetails {
        public String filename;
        public String errorMessage;

        public ErrorFileDetails() {

        }
        public ErrorFileDetails(String filename, String errorMessage) {
            this.filename = filename;
            this.errorMessage = errorMessage;
        }
    }

    public boolean wasSuccessful;
    public List<DvRestAttachmentDetails> successfulFiles = new ArrayList<DvRestAttachmentDetails>();
    public String errorMessage;
    public List<ErrorFileDetails> errorFiles = new ArrayList<ErrorFileDetails>();
    public Integer httpStatus;

    public DvRestCreateUpdateAttachmentResponse() {

    }
    public DvRestCreateUpdateAttachmentResponse(boolean successful) {
        wasSuccessful = successful;
    }

    /**
     * A top-level message for the whole request, separate from the per-file messages in
     * errorFiles.
     */
    public DvRestCreateUpdateAttachmentResponse(String errorMessage) {
        this.errorMessage = errorMessage;
        this.wasSuccessful = false;
    }

    public void addError(String filename, String errorMessage) {
        errorFiles.add(new ErrorFileDetails(filename, errorMessage));
    }
    /**
     * Each success is converted right away, so later changes to the record do not alter what is
     * reported.
     */
    public void addSuccess(VaultFileAttachment va) {
        successfulFiles.add(new DvRestAttachmentDetails(va));
    }
}
