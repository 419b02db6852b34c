// Stand-in for Jira's CustomFieldType interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

public interface CustomFieldType<T, S> {
    void init(String key);

    String getKey();

    T getValueFromIssue(CustomField field, Issue issue);

    void updateValue(CustomField field, Issue issue, T value);

    S getSingularObjectFromString(String string);
}
