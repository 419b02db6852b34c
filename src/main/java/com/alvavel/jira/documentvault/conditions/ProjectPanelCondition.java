/*
 * Decides whether the vault panel appears on a project page. The map-based shouldDisplay saves the
 * context's project key in a thread-local and hands the call to the base class, which leads to the
 * user-based overload. That overload reads the key back to find the project when JiraHelper has
 * none, and to run the project activity check.
 */
package com.alvavel.jira.documentvault.conditions;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Map;

/**
 * Check conditions set to display the panel on the project main page
 */
public class ProjectPanelCondition extends AbstractWebCondition {
    
    private final LicenseUtil licenseUtil;
    private final VaultAccessUtil grUtil;
    private final ProjectManager pm;
    private final PluginSettings ps;
    private final AoService ao;
    /**
     * Written by the map-based shouldDisplay and read by the user-based overload it leads to, so
     * each thread carries its own key between the two calls.
     */
    private final ThreadLocal<String> projectKey = ThreadLocal.withInitial(() -> "");
    
    public ProjectPanelCondition(LicenseUtil licenseUtil, VaultAccessUtil grUtil, ProjectManager pm, PluginSettings ps, AoService ao) {
        this.licenseUtil = licenseUtil;
        this.grUtil = grUtil;
        this.pm = pm;
        this.ps = ps;
        this.ao = ao;
    }
    
    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        // A missing key is stored as an empty string rather than null.
        this.projectKey.set(context.get("projectKey") == null ? "" : context.get("projectKey").toString());
        return super.shouldDisplay(context);
    }
    
    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {        
        // Project object is not always available!
        Project project = jiraHelper.getProject() == null ? pm.getProjectObjByKey(projectKey.get()) : jiraHelper.getProject();
        
        boolean isLicensed = licenseUtil.isLicensed();
        // Group and role lookups are skipped for an anonymous user, leaving both flags false.
        boolean isOtherAccessSet = user == null ? false : grUtil.isOtherAccessSet();
        boolean isInDVGroupRole = user == null ? false : grUtil.isInAnyVaultDocumentGroupOrRole(project, user); 
        // Passes the saved context key, not the project from JiraHelper, with no issue type, since
        // this is a project-level check.
        boolean hasAccess = Constants.isActiveForProjectValid(ps, ao, projectKey.get(), null);
        
        // Example: if the app is licensed and active but no other access is set, the user must
        // still be in a vault group or role to see the panel.
        return isLicensed && hasAccess && user != null && (isOtherAccessSet || isInDVGroupRole);
    }
}
