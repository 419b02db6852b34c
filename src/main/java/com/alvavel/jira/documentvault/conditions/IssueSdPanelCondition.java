/*
 * Decides whether the vault panel appears on a service desk issue, taking the user and issue from
 * the context map. Access needs a license, a logged-in user, vault access from VaultAccessUtil,
 * the ATTACH or TAB display mode, and an active project and issue type. An optional toggle custom
 * field can then narrow access to a toggle group. IssueSdNoAccessPanelCondition shows its panel
 * exactly when this returns false and its own checks pass.
 */
package com.alvavel.jira.documentvault.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Check conditions set to display the panel on the issue page for a SD project
 */
public class IssueSdPanelCondition implements Condition {
    
    private final AoService ao;
    private final LicenseUtil licenseUtil;
    private final VaultAccessUtil grUtil;
    private final PluginSettings ps;
    
    public IssueSdPanelCondition(AoService ao, LicenseUtil licenseUtil, VaultAccessUtil grUtil, PluginSettings ps) {
        this.ao = ao;
        this.licenseUtil = licenseUtil;
        this.grUtil = grUtil;
        this.ps = ps;
    }
    
    @Override
    public void init(Map<String, String> paramMap) throws PluginParseException {
    }
    
    @Override
    public boolean shouldDisplay(Map<String, Object> paramMap) {
        ApplicationUser user = (ApplicationUser) paramMap.get("user");
        Issue issue = (Issue) paramMap.get("issue");
        // The null user check sits before the access lookup, so userCanAccessDocumentVault is only
        // called with a logged-in user.
        if (licenseUtil.isLicensed() && user != null && grUtil.userCanAccessDocumentVault(issue, user).getHasAccess() && ("ATTACH".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH")) || "TAB".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH")))) {
            boolean hasAccess = Constants.isActiveForProjectValid(ps, ao, issue.getProjectObject().getKey(), issue.getIssueType().getId());
            if (!hasAccess) {
                return false;
            }
            // When toggling is on, a configured field that exists and reads "yes" in any case
            // replaces the result with the toggle group check. A blank field id, an unknown field,
            // a null value or any other text such as "no" leaves access true.
            if (ao.getParameterBooleanValue("toggleVisibilityOnIssueTab")) {   
                String cfField = ao.getParameterValue("toggleField", "");
                if (StringUtils.isNotBlank(cfField)) {
                    CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(cfField);
                    if (cf != null) {
                        // A value that is not a String, such as a select list's option, is read as its text.
                        String val = Objects.toString(cf.getValue(issue), null);
                        if (val != null && "yes".equalsIgnoreCase(val)) {
                            hasAccess = grUtil.isInToggleAccessGroup(issue.getProjectObject(), user);
                        }
                    }
                }
            }
            return hasAccess;
        } else {
            return false;
        }
    }
}
