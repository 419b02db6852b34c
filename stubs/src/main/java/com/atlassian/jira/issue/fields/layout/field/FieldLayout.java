// Stand-in for Jira's FieldLayout interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayout {
    FieldLayoutItem getFieldLayoutItem(String fieldId);
}
