// Stand-in for Jira's NotificationJsonBean class (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.fields.rest.json.beans;

import java.util.ArrayList;
import java.util.List;

public class NotificationJsonBean {
    private String subject;
    private String textBody;
    private String htmlBody;
    private final ToJsonBean to = new ToJsonBean();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTextBody() {
        return textBody;
    }

    public void setTextBody(String textBody) {
        this.textBody = textBody;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public ToJsonBean getTo() {
        return to;
    }

    public static class ToJsonBean {
        private boolean assignee;
        private final List<UserJsonBean> users = new ArrayList<>();

        /**
         * Reporter, watchers and voters are dropped here and have no getters, while Jira's bean
         * keeps each of these flags as it does assignee.
         */
        public void setReporter(boolean reporter) {
        }

        public void setWatchers(boolean watchers) {
        }

        public void setVoters(boolean voters) {
        }

        public boolean isAssignee() {
            return assignee;
        }

        public void setAssignee(boolean assignee) {
            this.assignee = assignee;
        }

        public List<UserJsonBean> getUsers() {
            return users;
        }
    }
}
