// Stand-in for Jira's JiraWebActionSupport class (com.atlassian API not served by any registry).
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;

import webwork.action.ActionSupport;

public class JiraWebActionSupport extends ActionSupport {
    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public ApplicationProperties getApplicationProperties() {
        return ComponentAccessor.getApplicationProperties();
    }
}
