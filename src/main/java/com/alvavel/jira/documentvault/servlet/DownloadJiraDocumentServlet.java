/*
 * Servlet that streams a Jira attachment to a logged-in user who may read the issue's document
 * vault. The request must carry numeric issueId and attId parameters, and the attachment must
 * belong to that issue. Each allowed download is written to the vault audit before the bytes are
 * copied. A denial or a lapsed license produces a short red HTML message instead of an error
 * status, and POST requests get an empty response.
 */
package com.alvavel.jira.documentvault.servlet;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.http.JiraHttpUtils;
import com.atlassian.seraph.util.RedirectUtils;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class DownloadJiraDocumentServlet extends HttpServlet {
	private final static Logger LOG = Logger.getLogger(DownloadJiraDocumentServlet.class);

	private static final String SECURE_VIEWS_SECURITYBREACH_JSP = "/secure/views/securitybreach.jsp";
	
	private final LicenseUtil licenseUtil;
	private final AttachmentManager attachmentManager;
	/**
	 * aoService and ao are both AoService instances: shouldDownload reads settings through
	 * aoService, while the download audit is written through ao.
	 */
	private final AoService aoService;
	private final IssueManager issueManager; 
	private final I18nHelper i18nHelper;
	private final JiraAuthenticationContext jac;
	private final VaultAccessUtil grUtil;
	private final PluginSettings ps;
	private final AoService ao;
	

    public DownloadJiraDocumentServlet( 	AttachmentManager attachmentManager,
    								 	AoService aoService, 
    								 	IssueManager issueManager,
    								 	LicenseUtil licenseUtil,
    								 	JiraAuthenticationContext jac,
    								 	VaultAccessUtil grUtil,
    								 	PluginSettings ps,
    								 	AoService ao
    							) {
    	this.licenseUtil=licenseUtil;
		this.attachmentManager = attachmentManager;
		this.aoService = aoService;
		this.issueManager = issueManager;
		this.jac = jac;
		this.i18nHelper = jac.getI18nHelper();
		this.grUtil = grUtil;
		this.ps = ps;
		this.ao = ao;
    }    
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (licenseUtil.isLicensed()) {
			String issueIdStr = req.getParameter("issueId");
			// A missing or non-numeric issueId makes parseLong throw NumberFormatException out of
			// doGet; attId below behaves the same.
			long issueId = Long.parseLong(issueIdStr);
			MutableIssue issue = issueManager.getIssueObject(issueId);
			if (jac.getLoggedInUser() == null) {
				// The user is null here, so redirectForSecurityBreach always takes its
				// login-redirect branch.
				redirectForSecurityBreach(req, resp);
				return;
			}
			// Unlike the comments resource, which needs read-write rights, downloading needs only
			// getHasAccess.
			if (shouldDownload(jac.getLoggedInUser(), issue)) {
				String attIdStr = req.getParameter("attId");
				long attId = Long.parseLong(attIdStr);
				Attachment attach = attachmentManager.getAttachment(attId);
				// The access check covers only the issue, so an attachment id from any other issue
				// is refused here.
				if (attach == null || !issue.getId().equals(attach.getIssueId())) {
					resp.getWriter().append("<div style='color:red'>You are not authorised to do this!</div>");
					return;
				}
				ApplicationUser user = jac.getLoggedInUser();
				// The user is already known to be non-null, so the audit stores the display name
				// rather than "?".
				String userKey = user == null ? "?" : user.getDisplayName();
				// The audit entry is written before streaming, so a transfer that fails partway
				// through is still recorded.
				ao.createVaultAudit(null, attach.getId(), attach.getFilename(), issue.getId(), issue.getKey(), issue.getProjectId(), issue.getProjectObject().getKey(), userKey, new Date());
				
				File attachmentFile = AttachmentUtils.getAttachmentFile(attach);
				// The stream is opened before the try, so if opening fails there is nothing to
				// close.
				InputStream inputStream = new FileInputStream(attachmentFile);
				try {
					// The MIME type is looked up from the file name's extension by the servlet
					// container, with application/octet-stream as the fallback.
					String mimetype = req.getSession().getServletContext().getMimeType(attach.getFilename());
					ServletOutputStream outputStream = resp.getOutputStream();
					if (mimetype == null) {
						mimetype = "application/octet-stream";
					}
					resp.setContentType(mimetype);
					resp.setContentLength((int) attachmentFile.length());
					String fileName = attach.getFilename();
					resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
					IOUtils.copy(inputStream, outputStream);
				} finally {
					// Errors while closing the file are ignored; the response output stream is
					// left to the container.
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (IOException ioe) {
					}
				}

			} else {
				resp.getWriter().append("<div style='color:red'>You are not authorised to do this!</div>");
			}
		} else {
			resp.getWriter().append("<div style='color:red'>" + i18nHelper.getText("documentvault.licenseIsNoLongerValid")	+ "</div>");
		}
	}

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
    }

	/**
	 * Same rules as the comments resource's check, but with read access instead of read-write:
	 * licensed, logged in, visibilityOnIssueTab ATTACH or TAB (ATTACH when unset), and active for
	 * the project and issue type.
	 */
	public boolean shouldDownload(ApplicationUser user, Issue issue) {
		if (!licenseUtil.isLicensed() || user == null) {
			return false;
		}
		if (grUtil.userCanAccessDocumentVault(issue, user).getHasAccess()) {
			if ("ATTACH".equals(aoService.getParameterValue("visibilityOnIssueTab", "ATTACH")) 
			|| "TAB".equals(aoService.getParameterValue("visibilityOnIssueTab", "ATTACH"))) {
				return Constants.isActiveForProjectValid(ps, aoService, issue.getProjectObject().getKey(), issue.getIssueType().getId());
			}
		}
		return false;
	}

    /**
     * A logged-in user is forwarded to the security breach page with no-cache headers; anyone else
     * is redirected to the login URL, which returns them to this request.
     */
    private void redirectForSecurityBreach(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) throws ServletException, IOException
    {
        final RequestDispatcher rd;
        if (jac.getLoggedInUser() != null)
        {
            rd = httpServletRequest.getRequestDispatcher(SECURE_VIEWS_SECURITYBREACH_JSP);
            JiraHttpUtils.setNoCacheHeaders(httpServletResponse);
            rd.forward(httpServletRequest, httpServletResponse);
        }
        else {
        	httpServletResponse.sendRedirect(RedirectUtils.getLoginUrl(httpServletRequest));        	
        }
    }
}
