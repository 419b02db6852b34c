/*
 * Subclass of DvAttachFileAction8 that adds no behavior of its own; the constructor forwards the
 * seven dependencies unchanged, so all request handling is inherited.
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.components.DocumentVaultManager;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

/**
 * Declares GET and POST as the methods this action accepts, matching the two branches of the
 * inherited doGetPost.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
public class DvAttachFileAction9 extends DvAttachFileAction8 {
	
	public DvAttachFileAction9(AoService ao, AttachmentManager attachmentManager,
			DocumentVaultManager documentVaultManager, IssueManager im, LicenseUtil licenseUtil,
			VaultAccessUtil grUtil, PluginSettings ps) 
	{
		super(ao, attachmentManager, documentVaultManager, im, licenseUtil, grUtil, ps);
	}

}
