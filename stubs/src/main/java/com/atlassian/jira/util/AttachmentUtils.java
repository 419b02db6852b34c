// Stand-in for Jira's AttachmentUtils class (com.atlassian API not served by any registry).
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentStore;

import java.io.File;

public final class AttachmentUtils {
    private AttachmentUtils() {
    }

    public static File getAttachmentFile(Attachment attachment) {
        return ComponentAccessor.getComponent(AttachmentStore.class).getAttachmentFile(attachment);
    }
}
