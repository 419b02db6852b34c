// Stand-in for Jira's ServiceOutcome interface (com.atlassian API not served by any registry).
package com.atlassian.jira.bc;

import com.atlassian.jira.rest.api.util.ErrorCollection;

public interface ServiceOutcome<T> {
    boolean isValid();

    ErrorCollection getErrorCollection();

    T getReturnedValue();
}
