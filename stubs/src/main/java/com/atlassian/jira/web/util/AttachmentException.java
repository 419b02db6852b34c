// Stand-in for Jira's AttachmentException (com.atlassian API not served by any registry).
package com.atlassian.jira.web.util;

public class AttachmentException extends Exception {
    public AttachmentException(String message) {
        super(message);
    }

    public AttachmentException(String message, Throwable cause) {
        super(message, cause);
    }
}
