// Stand-in for Jira's AdhocNotificationService interface (com.atlassian API not served by any registry).
package com.atlassian.jira.notification;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.user.ApplicationUser;

public interface AdhocNotificationService {
    NotificationBuilder makeBuilder();

    ValidateNotificationResult validateNotification(NotificationBuilder notification, ApplicationUser from, Issue issue);

    void sendNotification(ValidateNotificationResult result);

    class ValidateNotificationResult {
        private final ErrorCollection errorCollection;
        private final NotificationBuilder notification;
        private final ApplicationUser from;
        private final Issue issue;

        public ValidateNotificationResult(ErrorCollection errorCollection, NotificationBuilder notification, ApplicationUser from, Issue issue) {
            this.errorCollection = errorCollection;
            this.notification = notification;
            this.from = from;
            this.issue = issue;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public NotificationBuilder getNotification() {
            return notification;
        }

        public ApplicationUser getFrom() {
            return from;
        }

        public Issue getIssue() {
            return issue;
        }
    }
}
