// Stand-in for Jira's Assertions class (com.atlassian API not served by any registry).
package com.atlassian.jira.util.dbc;

public final class Assertions {
    private Assertions() {
    }

    public static <T> T notNull(String name, T value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " should not be null!");
        }
        return value;
    }
}
