// Stand-in for Jira's ChangeHistoryManager interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.List;

public interface ChangeHistoryManager {
    List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName);

    ChangeHistory getChangeHistoryById(Long id);
}
