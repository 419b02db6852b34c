// Stand-in for Jira's AdhocNotificationServiceImpl class (com.atlassian API not served by any registry).
package com.atlassian.jira.notification;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.fields.rest.json.beans.NotificationJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.UserJsonBean;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;

public final class AdhocNotificationServiceImpl {
    private AdhocNotificationServiceImpl() {
    }

    /** Fills the builder from a REST notification bean; a bean without a subject is refused. */
    public static ServiceOutcome<NotificationBuilder> makeBuilder(NotificationBuilder builder, NotificationJsonBean bean, I18nHelper i18n) {
        final ErrorCollection errors = new ErrorCollection();
        if (bean.getSubject() == null || bean.getSubject().trim().isEmpty()) {
            errors.addErrorCollection(ErrorCollection.of(i18n.getText("rest.notify.subject.required")));
        } else {
            builder.setTemplate(bean.getSubject(), bean.getTextBody(), bean.getHtmlBody());
            // Only the assignee flag and the named users are copied, while Jira's method also
            // carries reporter, watcher, voter and group recipients.
            builder.setToAssignee(bean.getTo().isAssignee());
            for (UserJsonBean user : bean.getTo().getUsers()) {
                builder.addToUser(user.getName());
            }
        }
        return new ServiceOutcome<NotificationBuilder>() {
            @Override
            public boolean isValid() {
                return !errors.hasAnyErrors();
            }

            @Override
            public ErrorCollection getErrorCollection() {
                return errors;
            }

            @Override
            public NotificationBuilder getReturnedValue() {
                return builder;
            }
        };
    }
}
