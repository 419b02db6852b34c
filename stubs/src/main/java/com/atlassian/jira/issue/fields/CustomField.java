// Stand-in for Jira's CustomField interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;

public interface CustomField {
    String getId();

    String getName();

    CustomFieldType getCustomFieldType();

    Object getValue(Issue issue);
}
