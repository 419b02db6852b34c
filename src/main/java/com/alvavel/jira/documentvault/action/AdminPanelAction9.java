/*
 * Exposes the admin panel action for both GET and POST; GET renders the saved settings and POST
 * saves the form, using behaviour inherited unchanged from AdminPanelAction8.
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class AdminPanelAction9 extends AdminPanelAction8 {

	public AdminPanelAction9(AoService ao, LicenseUtil licenseUtil, ProjectRoleManager prm, PluginSettings ps) {
		super(ao, licenseUtil, prm, ps);
	}

}
