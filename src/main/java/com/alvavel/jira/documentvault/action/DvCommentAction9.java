/*
 * Subclass of DvCommentAction8 that only adds @SupportedMethods for GET and POST; the constructor
 * forwards its six dependencies unchanged, so every request is handled by the inherited doGetPost.
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class DvCommentAction9 extends DvCommentAction8 {
	
	public DvCommentAction9(AoService ao, JiraAuthenticationContext jac, IssueManager im, LicenseUtil licenseUtil, VaultAccessUtil grUtil,
			PluginSettings ps) {
		super(ao, jac, im, licenseUtil, grUtil, ps);
	}

}
