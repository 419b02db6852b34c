// Stand-in for Jira's AttachmentStore interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.attachment;

import java.io.File;

public interface AttachmentStore {
    File getAttachmentFile(Attachment attachment);
}
