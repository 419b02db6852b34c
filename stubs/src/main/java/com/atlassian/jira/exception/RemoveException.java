// Stand-in for Jira's RemoveException (com.atlassian API not served by any registry).
package com.atlassian.jira.exception;

public class RemoveException extends Exception {
}
