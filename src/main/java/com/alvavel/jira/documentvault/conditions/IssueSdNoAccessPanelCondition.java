/*
 * Decides whether the service desk issue view shows the no-access panel. It reads the user and
 * issue from the context map and applies the license, logged-in user, showNoAccessPanel setting
 * and display-mode checks. It then checks that the project and issue type are active. The panel
 * shows only when the inherited IssueSdPanelCondition would hide the vault panel.
 */
package com.alvavel.jira.documentvault.conditions;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Map;

/**
 * Check conditions set to display the no-access panel on the issue view page for a SD project
 */
public class IssueSdNoAccessPanelCondition extends IssueSdPanelCondition {
    
    private final PluginSettings ps;
    private final AoService ao;
    private final LicenseUtil licenseUtil;
    
    public IssueSdNoAccessPanelCondition(AoService ao, LicenseUtil licenseUtil, VaultAccessUtil grUtil, PluginSettings ps) {
        super(ao, licenseUtil, grUtil, ps);
        this.ao = ao;
        this.licenseUtil = licenseUtil;
        this.ps = ps;
    }
    
    /**
     * Takes no parameters from the module descriptor, so the body is empty.
     */
    @Override
    public void init(Map<String, String> paramMap) throws PluginParseException {
    }
    
    @Override
    public boolean shouldDisplay(Map<String, Object> paramMap) {
        boolean showNoAccess = false;
        ApplicationUser user = (ApplicationUser) paramMap.get("user");
        Issue issue = (Issue) paramMap.get("issue");
        // Unlike the non-service-desk variant, both the ATTACH and TAB display modes qualify; the
        // setting is fetched twice, once for each comparison.
        if (licenseUtil.isLicensed() && user != null && ps.getPluginSettingAsBoolean("DocVault", "showNoAccessPanel", false) && ("ATTACH".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH")) || "TAB".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH")))) {
            showNoAccess = Constants.isActiveForProjectValid(ps, ao, issue.getProjectObject().getKey(), issue.getIssueType().getId());
        }
        return showNoAccess && !super.shouldDisplay(paramMap);
    }
}
