// Stand-in for Jira's EventType class (com.atlassian API not served by any registry).
package com.atlassian.jira.event.type;

public class EventType {
    public static final Long ISSUE_UPDATED_ID = 2L;
    public static final Long ISSUE_MOVED_ID = 7L;
    public static final Long ISSUE_DELETED_ID = 8L;

    private EventType() {
    }
}
