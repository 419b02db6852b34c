/*
 * Serves all of an issue's vault files as a single zip download. doGet checks, in order, the
 * licence, that a user is logged in, and that the parent's shouldDownload allows that user this
 * issue. Each failed check writes an HTML message or a login redirect and returns before any zip
 * is built. Only after all three pass does AttachmentZipFileCreator produce a temporary zip. That
 * zip is streamed with zip headers and then deleted in a finally block.
 */
package com.alvavel.jira.documentvault.servlet;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.seraph.util.RedirectUtils;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.components.DocumentVaultManager;
import com.alvavel.jira.documentvault.utils.AttachmentZipFileCreator;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Streams every vault file of an issue (and, when merged, its Jira attachments) as one zip, after
 * the same licence, log-in and access checks as a single download. The temporary zip is deleted
 * afterwards.
 */
public class DownloadZipVaultDocumentServlet extends DownloadVaultDocumentServlet
{
	private final DocumentVaultManager documentVaultManager;
	private final AoService ao;
	private final IssueManager issueManager;
	private final LicenseUtil licenseUtil;
	private final JiraAuthenticationContext jac;

	public DownloadZipVaultDocumentServlet(DocumentVaultManager documentVaultManager, AoService ao, IssueManager issueManager, LicenseUtil licenseUtil, JiraAuthenticationContext jac, VaultAccessUtil grUtil, PluginSettings ps)
	{
		// ao fills both the second and the last parameter of the parent constructor.
		super(documentVaultManager, ao, issueManager, licenseUtil, jac, grUtil, ps, ao);
		this.documentVaultManager = documentVaultManager;
		this.ao = ao;
		this.issueManager = issueManager;
		this.licenseUtil = licenseUtil;
		this.jac = jac;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		if (!licenseUtil.isLicensed())
		{
			// No status is set here, so the refusal goes out with the default 200 status and is
			// visible only in the body text.
			resp.getWriter().append("<div style='color:red'>" + jac.getI18nHelper().getText("documentvault.licenseIsNoLongerValid") + "</div>");
			return;
		}
		if (jac.getLoggedInUser() == null)
		{
			resp.sendRedirect(RedirectUtils.getLoginUrl(req));
			return;
		}
		// A missing issueId parameter makes Long.parseLong throw NumberFormatException. An id that
		// matches no issue gives a null issue, which is passed on to shouldDownload.
		Issue issue = issueManager.getIssueObject(Long.parseLong(req.getParameter("issueId")));
		if (!shouldDownload(jac.getLoggedInUser(), issue))
		{
			resp.getWriter().append("<div style='color:red'>You are not authorised to do this!</div>");
			return;
		}
		File zip = new AttachmentZipFileCreator(issue, ao, documentVaultManager).toZipFile();
		try
		{
			resp.setContentType("application/zip");
			// Both headers must be set before the copy starts writing the body, because headers
			// cannot change once the response is committed. The issue key names the file: DV-1
			// becomes DV-1.zip.
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + issue.getKey() + ".zip\"");
			FileUtils.copyFile(zip, resp.getOutputStream());
		}
		finally
		{
			// This runs even when copying to the client throws, so an aborted download still
			// removes the temporary zip from disk.
			zip.delete();
		}
	}
}
