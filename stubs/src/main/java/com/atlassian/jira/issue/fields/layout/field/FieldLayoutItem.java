// Stand-in for Jira's FieldLayoutItem interface (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.fields.layout.field;

public interface FieldLayoutItem {
}
