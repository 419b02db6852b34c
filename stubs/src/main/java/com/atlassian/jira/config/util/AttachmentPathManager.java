// Stand-in for Jira's AttachmentPathManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.config.util;

public interface AttachmentPathManager {
    String ATTACHMENTS_DIR = "data/attachments";
}
