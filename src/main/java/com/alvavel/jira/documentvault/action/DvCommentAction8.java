/*
 * Handles the dialog that adds, edits and deletes vault comments on an issue. A GET parses issueId
 * and action from the query string, loads the issue keys and, given commId, preloads that
 * comment's id and text. A POST relies on bound fields: after visibility and read/write checks,
 * EDIT with an id above 0 updates the comment, EDIT without one creates a new comment, and DELETE
 * removes it. Errors set formStatus to "error" through addMessageAndReturn or the overridden
 * addError and addErrorMessage, and message holds the text the view shows.
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.renderer.JiraRendererModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultComment;
import com.alvavel.jira.documentvault.utils.GeneralUtils;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang.StringUtils;

import webwork.action.ServletActionContext;

public class DvCommentAction8 extends JiraWebActionSupport
{
	private static final String STATUS__SUCCESS = "success";
	private static final String STATUS__ERROR = "error";

	private static final String ACTION__EDIT = "EDIT";
	private static final String ACTION__DELETE = "DELETE";

	private final AoService ao;
	private final JiraAuthenticationContext jac;
	private final IssueManager im;
	private final LicenseUtil licenseUtil;
	private final VaultAccessUtil grUtil;
	private final PluginSettings ps;
	
	private String message = "";

	private String formStatus = "initial"; // initial|success|error

	private String action;
	private long issueId;
	private String issueKey;
	private String projectKey;
	private String comment;
	private long id;
	
	private JiraRendererModuleDescriptor rendererDescriptor = null;


	public DvCommentAction8(AoService ao, JiraAuthenticationContext jac, IssueManager im, LicenseUtil licenseUtil, VaultAccessUtil grUtil, PluginSettings ps)
	{
		this.ao = ao;
		this.jac = jac;
		this.im = im;
		this.licenseUtil = licenseUtil;
		this.grUtil = grUtil;
		this.ps = ps;
	}

	/**
	 * Only fetches the request and hands it to doGetPost; the token check comes from the
	 * annotation.
	 */
	@RequiresXsrfCheck
	@Override
	protected String doExecute() throws FileUploadException
	{
		final HttpServletRequest req = ServletActionContext.getRequest();
		return doGetPost(req);
	}

	public String doGetPost(final HttpServletRequest req)
	{
		// Issue keys are only set on a GET; on a POST issueKey and projectKey keep their initial
		// values, and addCommentNotFoundAndReturn reads the key from the issue it is given.
		if ("GET".equalsIgnoreCase(req.getMethod())) {
			String issueIdStr = req.getParameter("issueId");
			issueId = Long.parseLong(issueIdStr);
			action = req.getParameter("action");

			Issue i = im.getIssueObject(issueId);
			issueKey = i.getKey();
			projectKey = i.getProjectObject().getKey();
		}
		
		String commIdStr = req.getParameter("commId");
		boolean isEditComment = ACTION__EDIT.equalsIgnoreCase(action);
		boolean isDelete = ACTION__DELETE.equalsIgnoreCase(action);
		
		req.setAttribute("decorator", "none");
		if ("POST".equalsIgnoreCase(req.getMethod())) {
			formStatus = STATUS__SUCCESS;
			
			// On a POST the issue comes from the bound issueId through ComponentAccessor; both
			// visibility and read/write access are required before any change.
			Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
			if (!GeneralUtils.canUserSeeDocumentVault(licenseUtil, grUtil, ao, ps, jac.getLoggedInUser(), issue)
					|| !grUtil.userCanAccessDocumentVault(issue, jac.getLoggedInUser()).getReadWrite()) {
				return addMessageAndReturn(STATUS__ERROR, jac.getI18nHelper().getText("documentvault.rest.userDoesNotHaveAccess"));
			}

			if (isEditComment) {
				// An id above 0 edits an existing comment; 0 or less creates a new one.
				if (id > 0) {
					VaultComment vc = ao.getVaultComment(id);
					if (vc == null || vc.getIssueId() != issueId) {
						return addCommentNotFoundAndReturn(issue);
					}
					// Stripped input is compared with the stored text, so a whitespace-only
					// comment becomes null and unchanged text writes neither an audit entry nor an
					// update; the audit call runs before the text and updated date change.
					if (!StringUtils.equals(vc.getComment(), StringUtils.stripToNull(this.getComment()))) {
						ao.createAuditCommentUpdated(vc);
						vc.setComment(StringUtils.stripToNull(this.getComment()));
						vc.setUpdated(new Date());
						vc.save();
					}
				}
				else {
					// A new comment is stored with the logged-in user's key and the current time,
					// and its text is passed unstripped.
					ao.createVaultComment(issue, jac.getLoggedInUser().getKey(), new Date(), this.getComment());
				}
			}
			else if (isDelete) {
				// A comment from another issue is reported as not found, while a missing comment
				// (null) is skipped and the POST still returns success.
				VaultComment vc = ao.getVaultComment(id);
				if (vc != null && vc.getIssueId() != issueId) {
					return addCommentNotFoundAndReturn(issue);
				}
				if (vc != null) {
					ao.createAuditCommentDeleted(vc);
					ao.deleteVaultComment(vc);
				}
			}
		}
		else {
			// GET preload: a blank commId becomes -1 and skips it, and a non-numeric one throws
			// NumberFormatException. The comment's own issue replaces issueId and the keys.
			long commId = StringUtils.isBlank(commIdStr) ? -1 : Long.parseLong(commIdStr);
			if (commId > 0) {
				VaultComment vc = ao.getVaultComment(commId);
				id = vc.getID();
				this.comment = vc.getComment();
				
				issueId = vc.getIssueId();

				Issue i = im.getIssueObject(issueId);
				issueKey = i.getKey();
				projectKey = i.getProjectObject().getKey();
			}	
		}
		// Success leaves message untouched; formStatus stays "initial" on a GET and "success" on a
		// POST that met no error.
		return addMessageAndReturn(STATUS__SUCCESS);
	}

	/**
	 * Any field or action error also marks formStatus as "error", which isFormStatusError reports.
	 */
	@Override
	public void addError(String fieldName, String errorMessage) {
		formStatus = STATUS__ERROR;
		super.addError(fieldName, errorMessage);
	}

	@Override
	public void addErrorMessage(String anErrorMessage) {
		formStatus = STATUS__ERROR;
		super.addErrorMessage(anErrorMessage);
	}
		
	public String getMessage()
	{
		return message;
	}

	/**
	 * Fills {0} with the issue key and {1} with the id field, for example "ABC-12" and "7".
	 */
	private String addCommentNotFoundAndReturn(Issue issue)
	{
		return addMessageAndReturn(STATUS__ERROR, jac.getI18nHelper().getText("documentvault.rest.commentForIssueCommentIdNotFound")
				.replace("{0}", issue.getKey()).replace("{1}", Long.toString(id)));
	}

	private String addMessageAndReturn(String retType)
	{
		return addMessageAndReturn(retType, null);
	}
	
	/**
	 * Only an error status stores the message and forces formStatus; a success name is returned as
	 * is.
	 */
	private String addMessageAndReturn(String retType, String retMessage)
	{
		if (STATUS__ERROR.equals(retType)) {
			message = retMessage;
			formStatus = STATUS__ERROR;
		}
		return retType;
	}
	
	public String getAction()
	{
		return action;
	}
	
	public void setAction(String action)
	{
		this.action = action;
	}
	
	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public long getIssueId() {
		return issueId;
	}

	public void setIssueId(long issueId) {
		this.issueId = issueId;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public String getProjectKey() {
		return projectKey;
	}
	
	public String getFormStatus()
	{
		return formStatus;
	}

	public void setFormStatus(String formStatus)
	{
		this.formStatus = formStatus;
	}

	public boolean isConvertToJiraAttach()
	{
		return ao.getParameterBooleanValue("convertToJiraAttach");
	}

	public boolean isFormStatusSuccess()
	{
		return STATUS__SUCCESS.equals(formStatus);
	}

	public boolean isFormStatusError()
	{
		return STATUS__ERROR.equals(formStatus);
	}
	
	/**
	 * Exact, case-sensitive match, whereas doGetPost accepts EDIT in any case.
	 */
	public boolean isEditAction() {
		return ACTION__EDIT.equals(action);
	}
	
	public String getBlacklist() {
		return ao.getParameterValue("extensionBlacklist", "");
	}
	
	public String getWhitelist() {
		return ao.getParameterValue("extensionWhitelist", "");
	}
	
	public JiraRendererModuleDescriptor getRendererDescriptor() {
		return rendererDescriptor;
	}
}
