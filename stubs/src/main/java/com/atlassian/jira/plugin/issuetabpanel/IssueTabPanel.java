// Stand-in for Jira's IssueTabPanel interface (com.atlassian API not served by any registry).
package com.atlassian.jira.plugin.issuetabpanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface IssueTabPanel {
    void init(IssueTabPanelModuleDescriptor descriptor);

    List<IssueAction> getActions(Issue issue, User remoteUser);

    boolean showPanel(Issue issue, User remoteUser);
}
