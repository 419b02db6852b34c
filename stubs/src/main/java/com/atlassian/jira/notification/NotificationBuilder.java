// Stand-in for Jira's NotificationBuilder interface (com.atlassian API not served by any registry).
package com.atlassian.jira.notification;

import java.util.Set;

/** A mail to send about an issue: its text, and who gets it. */
public interface NotificationBuilder {
    NotificationBuilder setTemplate(String subject, String textBody, String htmlBody);

    NotificationBuilder setToAssignee(boolean toAssignee);

    NotificationBuilder addToUser(String userName);

    String getSubject();

    String getTextBody();

    String getHtmlBody();

    boolean isToAssignee();

    Set<String> getToUsers();
}
