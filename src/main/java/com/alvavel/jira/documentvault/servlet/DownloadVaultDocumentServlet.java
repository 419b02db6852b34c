/*
 * Streams one vault attachment of an issue to the browser and writes an audit record first. doGet
 * checks the license, parses "issueId" and loads the issue. An anonymous user is sent on to login
 * through redirectForSecurityBreach. For a logged-in user, shouldDownload decides access. The
 * "attId" attachment must then exist and belong to the same issue. Only after that is the audit
 * entry created, through the ao field, and the content handed to DocumentVaultManager for
 * streaming. Two AoService fields are kept: aoService for reads and ao for the audit write.
 */
package com.alvavel.jira.documentvault.servlet;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.http.JiraHttpUtils;
import com.atlassian.seraph.util.RedirectUtils;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.components.DocumentVaultManager;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.io.IOException;
import java.util.Date;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DownloadVaultDocumentServlet extends HttpServlet
{
	private static final Logger		LOG								= Logger.getLogger(DownloadVaultDocumentServlet.class);
	/**
	 * This is the JSP that a logged-in user is forwarded to by redirectForSecurityBreach.
	 */
	private static final String		SECURE_VIEWS_SECURITYBREACH_JSP	= "/secure/views/securitybreach.jsp";

	private final LicenseUtil		licenseUtil;
	private final DocumentVaultManager	documentVaultManager;
	private final AoService				aoService;
	private final IssueManager			issueManager;
	private final I18nHelper			i18nHelper;
	private final JiraAuthenticationContext	jac;
	private final VaultAccessUtil		grUtil;
	private final PluginSettings	ps;
	private final AoService			ao;

	public DownloadVaultDocumentServlet(DocumentVaultManager documentVaultManager, AoService aoService, IssueManager issueManager, LicenseUtil licenseUtil, JiraAuthenticationContext jac, VaultAccessUtil grUtil, PluginSettings ps, AoService ao)
	{
		this.licenseUtil = licenseUtil;
		this.documentVaultManager = documentVaultManager;
		this.aoService = aoService;
		this.issueManager = issueManager;
		this.jac = jac;
		this.i18nHelper = jac.getI18nHelper();
		this.grUtil = grUtil;
		this.ps = ps;
		this.ao = ao;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if (licenseUtil.isLicensed())
		{
			String issueIdStr = req.getParameter("issueId");
			// Long.parseLong throws NumberFormatException when the parameter is missing or not a
			// number.
			long issueId = Long.parseLong(issueIdStr);
			MutableIssue issue = issueManager.getIssueObject(issueId);

			// In doGet this branch only runs for a null user, so the redirect helper takes its
			// login path here; the return stops the access checks that follow.
			if (jac.getLoggedInUser() == null)
			{
				redirectForSecurityBreach(req, resp);
				return;
			}

			if (shouldDownload(jac.getLoggedInUser(), issue))			
			{
				String attIdStr = req.getParameter("attId");
				long attId = Long.parseLong(attIdStr);
				VaultFileAttachment att = aoService.getVaultAttachment(attId);
				// The attachment must belong to the requested issue, so access granted on one
				// issue does not extend to an attachment stored under another issue's id.
				if (att == null || att.getIssueId() != issueId)
				{
					resp.getWriter().append("<div style='color:red'>You are not authorised to do this!</div>");
					return;
				}
				// The audit row is written before streaming begins, so it is recorded whether or
				// not the streaming completes.
				ao.createVaultAudit(att.getID(), null, att.getFileName(), att.getIssueId(), att.getIssueKey(), issue.getProjectId(), issue.getProjectObject().getKey(), jac.getLoggedInUser().getKey(),
						new Date());
				// From here the response is handled by streamAttachmentContent.
				documentVaultManager.streamAttachmentContent(issue, att, req.getSession().getServletContext(), resp);
			}
			else
			{
				resp.getWriter().append("<div style='color:red'>You are not authorised to do this!</div>");
			}
		}
		else
		{
			resp.getWriter().append("<div style='color:red'>" + i18nHelper.getText("documentvault.licenseIsNoLongerValid") + "</div>");
		}
	}

	/**
	 * Returns true only when all of these hold: the license is valid, a user is given,
	 * VaultAccessUtil reports access, the "visibilityOnIssueTab" parameter is ATTACH or TAB, and
	 * the vault is active for the issue's project and issue type. An unset visibility parameter
	 * defaults to ATTACH and so passes, while any other stored value denies.
	 */
	public boolean shouldDownload(ApplicationUser user, Issue issue)
	{
		if (licenseUtil.isLicensed() && user != null)
		{
			if (grUtil.userCanAccessDocumentVault(issue, user).getHasAccess() && ("ATTACH".equals(aoService.getParameterValue("visibilityOnIssueTab", "ATTACH")) || "TAB".equals(aoService.getParameterValue("visibilityOnIssueTab", "ATTACH"))))
			{
				return Constants.isActiveForProjectValid(ps, aoService, issue.getProjectObject().getKey(), issue.getIssueType().getId());
				
			}
		}

		return false;
	}

	/**
	 * A logged-in user is forwarded to the breach page with no-cache headers; any other caller is
	 * redirected to the login URL built from this request.
	 */
	private void redirectForSecurityBreach(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException
	{
		if (jac.getLoggedInUser() != null)
		{
			RequestDispatcher rd = httpServletRequest.getRequestDispatcher(SECURE_VIEWS_SECURITYBREACH_JSP);
			JiraHttpUtils.setNoCacheHeaders(httpServletResponse);

			rd.forward(httpServletRequest, httpServletResponse);
		}
		else
		{
			httpServletResponse.sendRedirect(RedirectUtils.getLoginUrl(httpServletRequest));
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{}
}
