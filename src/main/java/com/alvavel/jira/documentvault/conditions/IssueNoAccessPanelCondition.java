/*
 * Decides whether the issue view shows the no-access panel, which is meant for users who would not
 * see the vault panel. It first applies its own checks: a license, a logged-in user, the
 * showNoAccessPanel setting and the ATTACH display mode. It then checks that the project and issue
 * type are active. Finally it requires the inherited IssuePanelCondition to return false, so this
 * panel and the vault panel never display together for the same user and issue.
 */
package com.alvavel.jira.documentvault.conditions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

/**
 * Check conditions set to display the no-access panel on the issue view page
 */
public class IssueNoAccessPanelCondition extends IssuePanelCondition {
    
    private final AoService ao;
    private final LicenseUtil licenseUtil;
    private final PluginSettings ps;
    
    public IssueNoAccessPanelCondition(AoService ao, LicenseUtil licenseUtil, VaultAccessUtil grUtil, PluginSettings ps) {
        super(ao, licenseUtil, grUtil, ps);
        this.ao = ao;
        this.licenseUtil = licenseUtil;
        this.ps = ps;
    }
    
    @Override
    public boolean shouldDisplay(ApplicationUser user, Issue issue, JiraHelper jiraHelper) {
        boolean showNoAccess = false;        
        if (licenseUtil.isLicensed() && user != null && ps.getPluginSettingAsBoolean("DocVault", "showNoAccessPanel", false) && "ATTACH".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH"))) {
            showNoAccess = Constants.isActiveForProjectValid(ps, ao, issue.getProjectObject().getKey(), issue.getIssueType().getId());
        }
        // The parent check runs only when showNoAccess is already true, because && stops early.
        return showNoAccess && !super.shouldDisplay(user, issue, jiraHelper);
    }
}
