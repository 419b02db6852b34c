/*
 * Decides whether the vault panel appears on the issue page by combining two GeneralUtils checks:
 * that the vault is placed in the issue panel, and that this user can see it for this issue.
 * IssueNoAccessPanelCondition extends this class and shows its own panel only when this returns
 * false.
 */
package com.alvavel.jira.documentvault.conditions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractIssueWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.utils.GeneralUtils;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

/**
 * Check conditions set to display the panel on the issue page
 */
public class IssuePanelCondition extends AbstractIssueWebCondition {
    
    private final AoService ao;
    private final LicenseUtil licenseUtil;
    private final VaultAccessUtil grUtil;
    private final PluginSettings ps;
    
    public IssuePanelCondition(AoService ao, LicenseUtil licenseUtil, VaultAccessUtil grUtil, PluginSettings ps) {
        this.ao = ao;
        this.licenseUtil = licenseUtil;
        this.grUtil = grUtil;
        this.ps = ps;
    }
    
    @Override
    public boolean shouldDisplay(ApplicationUser user, Issue issue, JiraHelper jiraHelper) { 
        // The placement check comes first, so when it fails the per-user access check is never
        // called.
        return GeneralUtils.isDvInIssuePanel(ao) && GeneralUtils.canUserSeeDocumentVault(licenseUtil, grUtil, ao, ps, user, issue);
    }
}
