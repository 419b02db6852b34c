// Stand-in for Jira's ChangeHistory interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.changehistory;

import org.ofbiz.core.entity.GenericValue;

import java.util.List;

public interface ChangeHistory {
    List<GenericValue> getChangeItems();
}
