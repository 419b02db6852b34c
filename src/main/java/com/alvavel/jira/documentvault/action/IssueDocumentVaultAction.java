/*
 * Builds the issue tab's Document Vault entry. The constructor binds the issue to the shared list
 * servlet, and populateVelocityParams later reads that issue back from the servlet. It uses the
 * issue to work out the logged-in user's read-write access and hands the servlet to the template
 * as the data provider. The entry carries no timestamp and is left out of the All tab.
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.alvavel.jira.documentvault.servlet.IssueDocumentVaultListServlet;
import com.alvavel.jira.documentvault.tabpanel.IssueDocumentVaultPanel;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Issue action that displays the issue's Document Vault list in the issue tab.
 * 
 */
public class IssueDocumentVaultAction extends AbstractIssueAction {
    private static final Logger LOG = LoggerFactory.getLogger(IssueDocumentVaultPanel.class);
    private IssueDocumentVaultListServlet documentVaultListServlet;
    private final VaultAccessUtil grUtil;
    private final JiraAuthenticationContext jac;
    private final PluginSettings ps;

    public IssueDocumentVaultAction(final Issue issue, final IssueTabPanelModuleDescriptor descriptor,
	    final IssueDocumentVaultListServlet documentVaultListServlet, final VaultAccessUtil grUtil,
	    final JiraAuthenticationContext jac, final PluginSettings ps) {
	super(descriptor);
	this.documentVaultListServlet = documentVaultListServlet;
	// The issue is kept on the servlet rather than in this action; populateVelocityParams reads it
	// back through getIssue.
	documentVaultListServlet.setIssue(issue);
	this.grUtil = grUtil;
	this.jac = jac;
	this.ps = ps;
    }

    @Override
    public Date getTimePerformed() {
	// Returns null because the entry has no time of its own.
	return null;
    }

    /**
     * Populates the Velocity context params for the document vault tab.
     *
     */
    @Override
    protected void populateVelocityParams(final Map params) {
	params.put("action", this);

	params.put("provider", documentVaultListServlet);
	params.put("issueTab", true);
	params.put("isVisible", true);
	// Asks the access utility about the bound issue and the logged-in user; the template receives
	// only the read-write flag from the answer.
	params.put("readWrite", grUtil.userCanAccessDocumentVault(documentVaultListServlet.getIssue(), jac.getLoggedInUser()).getReadWrite());
	// Defaults to true when the DocVault setting has never been stored.
	params.put("showStandaloneComments",
		ps.getPluginSettingAsBoolean("DocVault", "showStandaloneComments", true));

    }

    @Override
    public boolean isDisplayActionAllTab() {
	return false;
    }

}
