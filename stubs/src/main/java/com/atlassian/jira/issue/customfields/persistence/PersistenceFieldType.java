// Stand-in for Jira's PersistenceFieldType class (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.customfields.persistence;

public enum PersistenceFieldType {
    TYPE_LIMITED_TEXT
}
