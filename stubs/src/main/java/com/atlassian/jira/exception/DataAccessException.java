// Stand-in for Jira's DataAccessException (com.atlassian API not served by any registry).
package com.atlassian.jira.exception;

public class DataAccessException extends RuntimeException {
}
