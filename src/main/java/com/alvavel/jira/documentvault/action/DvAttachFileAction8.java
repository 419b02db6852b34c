/*
 * Serves the dialog that uploads, replaces, re-comments and deletes files on an issue; type "DV"
 * selects a vault record, any other type a standard Jira attachment. A GET parses issueId, action
 * and type from the query string and, given attId, preloads that file's id, comment, name, size
 * and issue keys for the view's getters. A POST relies on those fields being bound through the
 * setters: doValidation checks the attachment directory and file sizes for UPLOAD and UPDATE, then
 * doGetPost applies the change. Error paths go through addError, addErrorMessage or
 * addMessageAndReturn, all of which set formStatus to "error".
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.util.AttachmentException;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.components.DocumentVaultManager;
import com.alvavel.jira.documentvault.utils.GeneralUtils;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.PermissionUtils;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.io.File;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.lang.StringUtils;

import webwork.action.ServletActionContext;
import webwork.config.Configuration;
import webwork.multipart.MultiPartRequestWrapper;

public class DvAttachFileAction8 extends JiraWebActionSupport
{
	/**
	 * View result names returned by doGetPost; they double as formStatus values, which
	 * isFormStatusSuccess and isFormStatusError compare against.
	 */
	private static final String STATUS__SUCCESS = "success";
	private static final String STATUS__ERROR = "error";
	
	/**
	 * Values of the action parameter; doGetPost matches them ignoring case, while isEditAction,
	 * isUploadAction and isUpdateAction require an exact match.
	 */
	public static final String ACTION__UPLOAD = "UPLOAD";
	public static final String ACTION__UPDATE = "UPDATE";
	public static final String ACTION__EDIT = "EDIT";
	public static final String ACTION__DELETE = "DELETE";
	
	private final DocumentVaultManager documentVaultManager;
	private final AoService ao;
	private final AttachmentManager attachmentManager;
	private final IssueManager im;
	private final JiraAuthenticationContext jac;
	private final I18nHelper i18n;
	private final LicenseUtil licenseUtil;
	private final VaultAccessUtil grUtil;
	private final PluginSettings ps;

	// Long.MIN_VALUE means not read yet
	private long maxSize = Long.MIN_VALUE;
	
	/**
	 * Text shown to the user after a failed request; only addMessageAndReturn with an error status
	 * writes it, so it stays empty on success.
	 */
	private String message = "";

	private String formStatus = "initial"; // initial|success|error

	private String action;
	private String type;
	/**
	 * Bound from the request on a POST and parsed from the query string on a GET; a GET preload
	 * with attId overwrites it with the file's own issue.
	 */
	private long issueId;
	private String issueKey;
	private String projectKey;
	private long fileSize;
	private String fileName;
	private String comment;
	/**
	 * Id of the vault record or Jira attachment being edited, replaced or deleted; a POST with an
	 * id of 0 or less makes EDIT do nothing.
	 */
	private long id;
	private Issue issue;	

	public DvAttachFileAction8(
		AoService ao,
		AttachmentManager attachmentManager,
		DocumentVaultManager documentVaultManager,
		IssueManager im,
		LicenseUtil licenseUtil,
		VaultAccessUtil grUtil,
		PluginSettings ps
	)
	{
		this.documentVaultManager = documentVaultManager;
		this.ao = ao;
		this.attachmentManager = attachmentManager;
		this.im = im;
		// The authentication context is looked up rather than injected, and the I18nHelper is
		// taken from it once, so every text this action builds uses the helper obtained at
		// construction.
		this.jac = ComponentAccessor.getJiraAuthenticationContext();
		this.i18n = jac.getI18nHelper();
		this.licenseUtil = licenseUtil;
		this.grUtil = grUtil;
		this.ps = ps;
	}

	@RequiresXsrfCheck
	@Override
	protected String doExecute() throws FileUploadException
	{
		final HttpServletRequest req = ServletActionContext.getRequest();
		PermissionUtils.validateNonGetParametersAtlToken(req);
		return doGetPost(req);
	}

	public String doGetPost(final HttpServletRequest req)
	{
		// Only a GET reads these from the query string; a missing or non-numeric issueId throws
		// NumberFormatException from Long.parseLong.
		if ("GET".equalsIgnoreCase(req.getMethod())) {
			String issueIdStr = req.getParameter("issueId");
			issueId = Long.parseLong(issueIdStr);
			action = req.getParameter("action");
			type = req.getParameter("type");
		}
		
		// Runs for both methods: issueKey and projectKey are needed by the view and by
		// addFileNotFoundAndReturn, which reports the issue key.
		issue = im.getIssueObject(issueId);
		issueKey = issue.getKey();
		projectKey = issue.getProjectObject().getKey();
		
		// A user who may not see the vault gets null back, with neither message nor formStatus
		// changed.
		if (!GeneralUtils.canUserSeeDocumentVault(licenseUtil, grUtil, ao, ps, jac.getLoggedInUser(), issue)) {
			return null;
		}
		
		// attId is only consulted in the GET branch below, to preload an existing file.
		String attIdStr = req.getParameter("attId");
		boolean isUpdate = ACTION__UPDATE.equalsIgnoreCase(action);
		boolean isUpload = ACTION__UPLOAD.equalsIgnoreCase(action);
		boolean isEditComment = ACTION__EDIT.equalsIgnoreCase(action);
		boolean isDelete = ACTION__DELETE.equalsIgnoreCase(action);
		
		// Marks the response as undecorated, so the view renders without the surrounding page
		// layout.
		req.setAttribute("decorator", "none");
		
		if ("POST".equalsIgnoreCase(req.getMethod())) {
			// A POST starts as success; each failure below overwrites it through
			// addMessageAndReturn or the addError overrides.
			formStatus = STATUS__SUCCESS;
			// Changing anything needs read/write vault access on top of the visibility check
			// above; read-only users get the access-denied message.
			if (!grUtil.userCanAccessDocumentVault(issue, jac.getLoggedInUser()).getReadWrite()) {
				return addMessageAndReturn(STATUS__ERROR, i18n.getText("documentvault.rest.userDoesNotHaveAccess"));
			}

			// Neither UPLOAD nor UPDATE means EDIT or DELETE; any other action value falls through
			// to success without changing anything.
			if (!isUpdate && !isUpload) {
				if (isEditComment) {
					if (id > 0) {
						VaultFileAttachment va = ao.getVaultAttachment(id);
						// The record must belong to the issue in this request; an id from another
						// issue is reported as not found rather than changed.
						if (va == null || va.getIssueId() != issueId) {
							return addFileNotFoundAndReturn();
						}
						// Input is stripped to null first, so a whitespace-only comment clears the
						// stored one, and an unchanged comment writes neither an audit entry nor
						// the record. The audit call runs while va still holds the old comment.
						if (!StringUtils.equals(va.getComment(), StringUtils.stripToNull(this.getComment()))) {
							ao.createAuditCommentChange(va);
							va.setComment(StringUtils.stripToNull(this.getComment()));
							va.save();
						}
					}
				}
				else if (isDelete) {
					// Type "DV" deletes a vault record; any other type, including null, treats id
					// as a Jira attachment id.
					if ("DV".equals(type)) {
						VaultFileAttachment va = ao.getVaultAttachment(id);
						if (va == null || va.getIssueId() != issueId) {
							return addFileNotFoundAndReturn();
						}
						// The audit entry is written before deleteAttachment, while the record
						// still exists.
						ao.createAuditFileDeleted(va);
						documentVaultManager.deleteAttachment(va);
					}
					else {
						Attachment attachment = attachmentManager.getAttachment(id);
						// Both issue ids are boxed Longs compared with equals, so an attachment on
						// another issue counts as not found.
						if (attachment == null || !issue.getId().equals(attachment.getIssueId())) {
							return addFileNotFoundAndReturn();
						}
						try {
							attachmentManager.deleteAttachment(attachment);
						}
						catch (RemoveException e) {
							return addMessageAndReturn(STATUS__ERROR, "Could not delete the file: " + e.getMessage());
						}
					}
				}
			}
			else {
				// Without a multipart request, or with no file inputs, nothing is stored and the
				// POST still ends in success; doValidation is what reports the missing file.
				MultiPartRequestWrapper requestWrapper = ServletActionContext.getMultiPartRequest();
			    if (requestWrapper != null) { 		
			    	// Names of the file inputs
					Enumeration<String> enumeration = requestWrapper.getFileNames();
					if (enumeration != null && enumeration.hasMoreElements()) {
						if (isUpdate) {
							try {
								if ("DV".equals(type)) {
									VaultFileAttachment va = ao.getVaultAttachment(id);
									if (va == null || va.getIssueId() != issueId) {
										return addFileNotFoundAndReturn();
									}
									// An update takes the first file input only; any further
									// inputs in the request are ignored.
									String inputValue = enumeration.nextElement();
									String filename = requestWrapper.getFilesystemName(inputValue);
									File file = requestWrapper.getFile(inputValue);
					 	
									// The change is audited before convertTemporaryAttachments
									// runs; passing va as the last argument hands the existing
									// record to the conversion, unlike the upload path.
									ao.createAuditFileChange(va, getComment());
									documentVaultManager.convertTemporaryAttachments(
											getLoggedInUser(), issue, file,
											inputValue, filename, requestWrapper.getContentType(inputValue),
											getComment(), va);
								}
								else {
									// Replacing a Jira attachment converts every file input into
									// vault files first and deletes the original only when all
									// conversions succeed, so a failed conversion keeps it.
									Attachment attachment = attachmentManager.getAttachment(id);
									if (attachment == null || !issue.getId().equals(attachment.getIssueId())) {
										return addFileNotFoundAndReturn();
									}
									try {
										String retVal = createVaultFiles(issue, requestWrapper, enumeration);  
										if (retVal != null) {
											return retVal;
										}

										attachmentManager.deleteAttachment(attachment);
									}
									catch (RemoveException e) {
										return addMessageAndReturn(STATUS__ERROR, "Could not delete the file: " + e.getMessage());
									}									
								}
							}
							catch (AttachmentException e) {
								addError("filetoconvert", e.getMessage());
								return addMessageAndReturn(STATUS__ERROR, e.getMessage());
							}
						}
						else {
							// UPLOAD converts every file input; createVaultFiles returns null when
							// all succeed, so only a non-null value ends the request early.
							String retVal = createVaultFiles(issue, requestWrapper, enumeration);
							if (retVal != null) {
								return retVal;
							}
						}
					}
				}
			}
		}
		else {
			// GET preload: a blank attId becomes -1 and skips it, while a non-numeric one throws
			// NumberFormatException.
			long attId = StringUtils.isBlank(attIdStr) ? -1 : Long.parseLong(attIdStr);
			if (attId > 0) {
				if ("DV".equals(type)) {
					VaultFileAttachment va = ao.getVaultAttachment(attId);
					id = va.getID();
					this.comment = va.getComment();
					
					issueId = va.getIssueId();
					
					fileName = va.getFileName();
					fileSize = va.getFileSize();
					// Type is set to "DV" here and "J" below, so getType reports which kind of
					// file was loaded.
					type = "DV";
				}
				else {
					Attachment attachment = attachmentManager.getAttachment(attId);
					id = attachment.getId();
					// Jira attachments get an empty comment, as only vault records store one here.
					this.comment = "";
					
					issueId = attachment.getIssue().getId();
					
					fileName = attachment.getFilename();
                    fileSize = attachment.getFilesize();
                    type = "J"; 
				}

				// Keys are taken again from the file's own issue, which replaces the issue loaded
				// from the query string.
				Issue i = im.getIssueObject(issueId);
				issueKey = i.getKey();
				projectKey = i.getProjectObject().getKey();				
			}	
		}
		
		// Reaching the end returns success without clearing message; formStatus stays "initial" on
		// a GET and "success" on a POST unless an error set it.
		return addMessageAndReturn(STATUS__SUCCESS);
	}

	/**
	 * Converts the remaining file inputs one by one, in enumeration order. The first
	 * AttachmentException stops the loop and returns "error", leaving files converted before it in
	 * place; null means every input was converted.
	 */
	private String createVaultFiles(Issue issue, MultiPartRequestWrapper requestWrapper, Enumeration<String> enumeration) {
		while (enumeration.hasMoreElements()) {
			try {
				String inputValue = enumeration.nextElement();
				String filename = requestWrapper.getFilesystemName(inputValue);
				File file = requestWrapper.getFile(inputValue);
 	
				documentVaultManager.convertTemporaryAttachments(
						getLoggedInUser(), issue, file,
						inputValue, filename, requestWrapper.getContentType(inputValue),
						getComment());
			}
			catch (AttachmentException e) {
				addError("filetoconvert", e.getMessage());
				return addMessageAndReturn(STATUS__ERROR, e.getMessage());
			}								
		}
		return null;
	}
	
	/**
	 * Runs only for POSTs with UPLOAD or UPDATE; an unwritable attachment directory becomes an
	 * action error, while a missing file or one over the limit becomes a tempFilename field error.
	 */
	protected void doValidation()
	{
		HttpServletRequest req = ServletActionContext.getRequest();

		if ("POST".equalsIgnoreCase(req.getMethod())) {
			boolean isUpdate = ACTION__UPDATE.equalsIgnoreCase(action);
			boolean isUpload = ACTION__UPLOAD.equalsIgnoreCase(action);
			if (isUpdate || isUpload) {
				// The issue is fetched through ComponentAccessor from the bound issueId, since
				// doGetPost has not loaded it yet.
				Issue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
			    try
			    {
			    	this.checkValidAttachmentDirectory(issue);
			    }
			    catch (AttachmentException e)
			    {
			    	this.addErrorMessage(e.getMessage());
			    }
				
				MultiPartRequestWrapper requestWrapper = ServletActionContext.getMultiPartRequest();
			    if (requestWrapper != null && requestWrapper.getFileNames() != null) { 
			    	// Names of the file inputs
					Enumeration<String> enumeration = requestWrapper.getFileNames();
					if (enumeration.hasMoreElements()) {
						// The limit comes from the webwork.multipart.maxSize setting; with
						// 10485760, a 10485761-byte file fails and a 10485760-byte file passes,
						// since only a strictly larger length is rejected.
						long maxSize = this.getMaxAttachmentSize();
						String maxSizeFormatted = GeneralUtils.formatSize(maxSize);

						// Only the first input is checked for an update, matching doGetPost, which
						// stores only that one.
						if (isUpdate) {
							// Only one file is taken for an update
	
							String inputValue = enumeration.nextElement();
							File file = requestWrapper.getFile(inputValue);

							// A missing file and an oversized file produce the same size-range
							// message, with {0} replaced by the formatted limit.
							if (file == null || !file.exists()) {
								addError("tempFilename", i18n.getText("admin.errors.attachments.size.must.be.between").replace("{0}", maxSizeFormatted));
							}
							else if (file.length() > maxSize) {
								addError("tempFilename", i18n.getText("admin.errors.attachments.size.must.be.between").replace("{0}", maxSizeFormatted));
							}
						}
						else {
							// Every uploaded file is checked
							while (enumeration.hasMoreElements()) {
								String inputValue = enumeration.nextElement();
								File file = requestWrapper.getFile(inputValue);
								if (file == null || !file.exists()) {
									addError("tempFilename", i18n.getText("admin.errors.attachments.size.must.be.between").replace("{0}", maxSizeFormatted));									
								}
								else if (file.length() > maxSize) {
									addError("tempFilename", i18n.getText("admin.errors.attachments.size.must.be.between").replace("{0}", maxSizeFormatted));
								}
							}
						}
					}
					else {
				    	// An empty enumeration and an absent multipart request both end in the
				    	// file-required error.
				    	addError("tempFilename", i18n.getText("attachfile.error.filerequired"));
					}
				}
			    else {
			    	addError("tempFilename", i18n.getText("attachfile.error.filerequired"));
			    }
			}
		}
	}

	/**
	 * Every field error, including those from doValidation, also flips formStatus to "error", so
	 * isFormStatusError turns true.
	 */
	@Override
	public void addError(String fieldName, String errorMessage) {
		formStatus = STATUS__ERROR;
		super.addError(fieldName, errorMessage);
	}

	/**
	 * Same for action-level errors such as the directory failure added in doValidation.
	 */
	@Override
	public void addErrorMessage(String anErrorMessage) {
		formStatus = STATUS__ERROR;
		super.addErrorMessage(anErrorMessage);
	}
		
	/**
	 * Replaces {0} in the warning text with the formatted value from getMaxAttachmentSize.
	 */
	public String getFileSizeMessage()
	{
		return i18n.getText("attachfile.filebrowser.warning").replace("{0}", formatedSize(getMaxAttachmentSize()));
	}

	/**
	 * Reads the limit from the WebWork configuration; a non-numeric value throws
	 * NumberFormatException here, whereas getMaxSize reads the key through application properties
	 * and falls back to -1.
	 */
	public Long getMaxAttachmentSize()
	{
		return Long.valueOf(Configuration.getString("webwork.multipart.maxSize"));
	}
	
	public String formatedSize(long size)
	{
		return GeneralUtils.formatSize(size);
	}

	/**
	 * The directory path comes from documentVaultManager for the issue's project and issue keys
	 * and is created when absent; canWrite after that attempt decides whether the directory is
	 * usable.
	 */
	public void checkValidAttachmentDirectory(Issue issue) throws AttachmentException {
		try {
            File directory = new File(documentVaultManager.getAttachmentDirectory(issue.getProjectObject().getKey(), issue.getKey()));

            // Create the directory if it doesn't exist
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // If we still can't write then exception
            if (!directory.canWrite()) {
                throw new AttachmentException(ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getApplicationProperties().getDefaultLocale())
                        .getText("attachfile.error.writeerror", directory.getAbsolutePath()));
            }
        }
        catch (Exception e) {
        	throw new AttachmentException(ComponentAccessor.getI18nHelperFactory().getInstance(ComponentAccessor.getApplicationProperties().getDefaultLocale())
                    .getText("attachfile.error.exception", e.toString()), e);
        }
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Fills {0} with issueKey and {1} with the id field; for issue ABC-12 and id 42 the
	 * placeholders become "ABC-12" and "42".
	 */
	private String addFileNotFoundAndReturn()
	{
		return addMessageAndReturn(STATUS__ERROR, i18n.getText("documentvault.rest.attachmentForIssueAttachIdNotFound")
				.replace("{0}", issueKey).replace("{1}", Long.toString(id)));
	}

	private String addMessageAndReturn(String retType)
	{
		return addMessageAndReturn(retType, null);
	}
	
	/**
	 * Only an error status stores the message and forces formStatus; success returns the name
	 * untouched, leaving any earlier message as it was.
	 */
	private String addMessageAndReturn(String retType, String retMessage)
	{
		if (STATUS__ERROR.equals(retType)) {
			message = retMessage;
			formStatus = STATUS__ERROR;
		}
		return retType;
	}
	
	/**
	 * Caches the parsed limit, with Long.MIN_VALUE as the unread marker; a parse failure caches
	 * -1, so later calls reuse the result either way.
	 */
	public long getMaxSize()
	{
		if (maxSize != Long.MIN_VALUE) {
			return maxSize;
		}

		try {
			maxSize = Long.parseLong(getApplicationProperties().getDefaultBackedString("webwork.multipart.maxSize"));
		}
		catch (NumberFormatException e) {
			maxSize = -1L;
		}

		return maxSize;
	}

	/**
	 * Non-positive limits, including the -1 from a parse failure, give "Unknown?" rather than a
	 * formatted size.
	 */
	public String getMaxSizePretty()
	{
		long maxSize = getMaxSize();
		if (maxSize > 0) {
			return FileSize.format(maxSize);
		}
		else {
			return "Unknown?";
		}
	}
	
	public String getAction()
	{
		return action;
	}
	
	/**
	 * Setters like this are how request parameters reach the fields on a POST.
	 */
	public void setAction(String action)
	{
		this.action = action;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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
	
	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	public long getFileSize()
	{
		return fileSize;
	}

	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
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

	public boolean isFormStatusSuccess()
	{
		return STATUS__SUCCESS.equals(formStatus);
	}

	public boolean isFormStatusError()
	{
		return STATUS__ERROR.equals(formStatus);
	}
	
	/**
	 * Reads the convertToJiraAttach setting through getParameterBooleanValue for the view.
	 */
	public boolean isConvertToJiraAttach()
	{
		return ao.getParameterBooleanValue("convertToJiraAttach");
	}
	
	/**
	 * Exact, case-sensitive match, so "edit" is acted on by doGetPost but reports false here.
	 */
	public boolean isEditAction() {
		return ACTION__EDIT.equals(action);
	}
	
	public boolean isUploadAction() {
		return ACTION__UPLOAD.equals(action);
	}
	
	public boolean isUpdateAction() {
		return ACTION__UPDATE.equals(action);
	}

	/**
	 * Passes "" as the default value when reading the extensionBlacklist setting; getWhitelist
	 * does the same for extensionWhitelist.
	 */
	public String getBlacklist() {
		return ao.getParameterValue("extensionBlacklist", "");
	}
	
	public String getWhitelist() {
		return ao.getParameterValue("extensionWhitelist", "");
	}

}
