/*
 * Reuses ProjectAdminPanelAction8 unchanged, except that the SupportedMethods annotation admits
 * both GET and POST, and POST is the save path in execute. The constructor passes every dependency
 * on in the same order.
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class ProjectAdminPanelAction9 extends ProjectAdminPanelAction8 {

    public ProjectAdminPanelAction9(final PluginSettings ps, final AoService ao, final JiraAuthenticationContext jac, final LicenseUtil velocityUtil,
	    final ProjectRoleManager prm) {
	super(ps, ao, jac, velocityUtil, prm);
    }

}
