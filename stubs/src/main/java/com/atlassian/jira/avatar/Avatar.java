// Stand-in for Jira's Avatar interface (com.atlassian API not served by any registry).
package com.atlassian.jira.avatar;

public interface Avatar {
    enum Size {
        SMALL
    }
}
