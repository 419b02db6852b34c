// Stand-in for Jira's AttachmentManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.web.util.AttachmentException;

import java.util.List;

/**
 * Declares only four methods; Jira's AttachmentManager has many more.
 */
public interface AttachmentManager {
    Attachment getAttachment(Long id) throws DataAccessException, AttachmentNotFoundException;

    List<Attachment> getAttachments(Issue issue);

    ChangeItemBean createAttachment(CreateAttachmentParamsBean bean) throws AttachmentException;

    void deleteAttachment(Attachment attachment) throws RemoveException;
}
