// Stand-in for Jira's FieldValidationException (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends RuntimeException {
}
