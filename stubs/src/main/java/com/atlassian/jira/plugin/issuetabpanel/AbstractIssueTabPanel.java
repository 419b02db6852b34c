// Stand-in for Jira's AbstractIssueTabPanel class (com.atlassian API not served by any registry).
package com.atlassian.jira.plugin.issuetabpanel;

public abstract class AbstractIssueTabPanel implements IssueTabPanel {
    protected IssueTabPanelModuleDescriptor descriptor;

    @Override
    public void init(IssueTabPanelModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
