// Stand-in for Jira's REST ErrorCollection class (com.atlassian API not served by any registry).
package com.atlassian.jira.rest.api.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Holds only messages, while Jira's class also holds per-field errors and a status.
 */
public class ErrorCollection {
    private final List<String> errorMessages = new ArrayList<>();

    public static ErrorCollection of(String... messages) {
        ErrorCollection errors = new ErrorCollection();
        errors.errorMessages.addAll(Arrays.asList(messages));
        return errors;
    }

    public ErrorCollection addErrorCollection(ErrorCollection errors) {
        errorMessages.addAll(errors.errorMessages);
        return this;
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }
}
