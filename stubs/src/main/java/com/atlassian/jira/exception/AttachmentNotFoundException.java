// Stand-in for Jira's AttachmentNotFoundException (com.atlassian API not served by any registry).
package com.atlassian.jira.exception;

public class AttachmentNotFoundException extends RuntimeException {
    public AttachmentNotFoundException(String message) {
        super(message);
    }
}
