/*
 * Stores, replaces, deletes and streams document-vault attachments for Jira issues. Each record's
 * metadata lives in the AoService store, and its bytes live in a file under the Jira home
 * attachments directory. The createAttachment overloads all end in the 13-argument version. That
 * version either hands the file to Jira's AttachmentManager (when convertToJiraAttach is set) or
 * creates or updates a vault record, sends a webhook, moves or copies the file into place and
 * sends notifications. The record must exist before its file is written, because the file path is
 * built from the record ID, and deletion, streaming and webhook payloads rebuild that same path.
 */
package com.alvavel.jira.documentvault.components;

import com.atlassian.core.util.FileUtils;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.notification.AdhocNotificationService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.dbc.Assertions;
import com.atlassian.jira.util.mime.MimeManager;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.rest.ExtensionRestInterface;
import com.alvavel.jira.documentvault.utils.ExceptionUtil;
import com.alvavel.jira.documentvault.utils.GeneralUtils;
import com.alvavel.jira.documentvault.utils.HttpUtils;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ofbiz.core.util.UtilDateTime;

public class DocumentVaultManagerImpl implements DocumentVaultManager
{
    private static final Logger LOG = Logger.getLogger(DocumentVaultManagerImpl.class);
    /**
     * Platform path separator, used to join every on-disk path segment built below.
     */
    public static final String SEPARATOR = System.getProperty("file.separator");
    /**
     * Subdirectory of Jira's attachments directory that holds all vault files, one folder per
     * project and then per issue.
     */
    public final static String VAULT_DIR = "DocumentVault";
	
    private final IssueManager issueManager;
    private final MimeManager mimeManager;
    private final I18nHelper.BeanFactory i18nBeanFactory;
    private final AoService ao;
    private final JiraHome jiraHome;
    private final ApplicationProperties ap;
    private final AdhocNotificationService notificationService;
    private final JiraAuthenticationContext jac;
    private final LicenseUtil licenseUtil;
    private final VaultAccessUtil grUtil;
    private final PluginSettings ps;
    private final TemplateRenderer renderer;
    private final IssueUpdater issueUpdater;
    
    public DocumentVaultManagerImpl(AoService ao, IssueManager issueManager,
    		I18nHelper.BeanFactory i18nBeanFactory, JiraHome jiraHome, ApplicationProperties ap,
    		AdhocNotificationService notificationService, JiraAuthenticationContext jac,
    		LicenseUtil licenseUtil, VaultAccessUtil grUtil, PluginSettings ps,
    		TemplateRenderer renderer, IssueUpdater issueUpdater)
    {
        this.ao = ao;
        this.issueManager = issueManager;
        // MimeManager is looked up only when an AoService is given; createAttachment calls it
        // without a null check, so attachment creation needs an instance built with a non-null ao.
        this.mimeManager = ao == null ? null : 
        	ComponentAccessor.getComponent(MimeManager.class);
        this.i18nBeanFactory = i18nBeanFactory;
        this.jiraHome = jiraHome;
        this.ap = ap;
        this.notificationService = notificationService;
        this.jac = jac;
        this.licenseUtil = licenseUtil;
        this.grUtil = grUtil;
        this.ps = ps;
        this.renderer = renderer;
        this.issueUpdater = issueUpdater;
    }
    
    /**
     * Removes the file before the record. The boolean from deleteAttachmentFile is not checked, so
     * the record is removed whatever the file deletion returned.
     */
    public void deleteAttachment(VaultFileAttachment va)
    {
        deleteAttachmentFile(va);
        ao.deleteVaultAttachment(va);
    }

    /**
     * Returns null when no record has this ID; otherwise returns the record object that has just
     * been deleted from disk and store.
     */
    public VaultFileAttachment deleteAttachment(long attachmentId)
    {
		VaultFileAttachment va = ao.getVaultAttachment(attachmentId);
		if (va != null)
			deleteAttachment(va);
    	return va;
    }

    public VaultFileAttachment convertTemporaryAttachments(ApplicationUser user, Issue issue, File file, String serverFilename, String clientFileName, String contentType, String comment) throws AttachmentException
    {
        return convertTemporaryAttachments(user, issue, file, serverFilename, clientFileName, contentType, comment, null);
    }

    /**
     * A non-null va makes this a replacement of that existing record; null creates a new one. The
     * created time is taken now and no attachment properties are passed.
     */
    public VaultFileAttachment convertTemporaryAttachments(ApplicationUser user, Issue issue, File file, String serverFilename, String clientFileName, String contentType, String comment,
    		VaultFileAttachment va) throws AttachmentException
    {
        // The issue is needed later for the file-name suffix and for path fallbacks, so it is
        // checked before any work starts.
        Assertions.notNull("issue", issue);

        return createAttachment(file, serverFilename, clientFileName, contentType, user, issue,
                Collections.<String, Object>emptyMap(),
                UtilDateTime.nowTimestamp(), comment, va);
    }

    public VaultFileAttachment createAttachment(File file, String serverFilename,
            String clientFileName, String contentType, ApplicationUser remoteUser, Issue issue, Map<String, Object> attachmentProperties, Date createdTime,
            String comment) throws AttachmentException
    {
        // Zip and thumbnailable stay null, and copySourceFile is false, so the source file is
        // moved rather than copied.
        return createAttachment(file, serverFilename, clientFileName, contentType, remoteUser, issue, null, null, 
                attachmentProperties, createdTime, false, comment);
    }

    public VaultFileAttachment createAttachment(File file, String serverFilename,
            String clientFileName, String contentType, ApplicationUser remoteUser, Issue issue, Map<String, Object> attachmentProperties, Date createdTime,
            String comment, VaultFileAttachment va) throws AttachmentException
    {
        return createAttachment(file, serverFilename, clientFileName, contentType, remoteUser, issue, null, null, 
                attachmentProperties, createdTime, false, comment, va);
    }

    /**
     * Treats a missing file as success after a warning. After a successful delete it also removes
     * the issue directory once that directory is empty, so removing an issue's last file leaves no
     * empty folder behind.
     */
    private boolean deleteAttachmentFile(VaultFileAttachment vaultFileAttachment)
    {
        // The issue is loaded so that getAttachmentFile can fall back to its project and issue
        // keys when the record lacks them.
        Issue issue = issueManager.getIssueObject(vaultFileAttachment.getIssueId());
    	File attachmentFile = getAttachmentFile(issue, vaultFileAttachment);

        if (attachmentFile.exists())
        {
            boolean success = attachmentFile.delete();
            if (success)
            {
                // Get the parent directory
                File dir = attachmentFile.getParentFile();
                
                // Delete parent directory if it is empty
                String dirList[] = dir.list();
                if (dirList != null && dirList.length == 0)
                    dir.delete();
            }
            return success;
        }

        LOG.warn("Trying to delete non-existent attachment: [" + attachmentFile.getAbsolutePath() + "] ..ignoring");
        return true;
    }

    public VaultFileAttachment getVaultAttachment(Long id)
    {
        return ao.getVaultAttachment(id);
    }
    
    /**
     * Lookup is by issue ID only, so both overloads return the same array for the same issue.
     */
    public VaultFileAttachment[] getVaultAttachments(Issue issue)
    {
    	return getVaultAttachments(issue.getId());
    }
    
    public VaultFileAttachment[] getVaultAttachments(long issueId)
    {
    	return ao.getVaultAttachmentByIssue(issueId);
    }

    public VaultFileAttachment createAttachment(File file, String serverFilename,
            String clientFileName, String contentType, ApplicationUser author, Issue issue, Boolean zip, Boolean thumbnailable,
            Map<String, Object> attachmentProperties, Date created, boolean copySourceFile, String comment) throws AttachmentException
    {
        return createAttachment(file, serverFilename, clientFileName, contentType, author, issue, zip, thumbnailable, 
                attachmentProperties, created, copySourceFile, comment, null);
    }
	
    /**
     * Does nothing unless the webhookUrl parameter is non-blank. Every exception from building or
     * posting the payload is caught and logged with its stack trace, so a failed webhook never
     * aborts the caller's create, update or delete.
     */
    public void sendWebhookEvent(String type, VaultFileAttachment vfa, String oldFileName)
    {
		String webhookUrl = ao.getParameterValue("webhookUrl", "");
		if (StringUtils.isNotBlank(webhookUrl))
		{
			try
			{
		    	Map<String, Object> event = new HashMap<String, Object>();
		    	event.put("identifier", vfa.getID());
		    	event.put("eventType", type);
		    	event.put("eventTime", new DateTime(vfa.getCreated()).toString());
		    	// With no logged-in user this throws, and the catch below logs it, so no webhook
		    	// is posted in that case.
		    	event.put("eventUser", jac.getLoggedInUser().getDisplayName());
		    	event.put("issueKey", vfa.getIssueKey());
		    	event.put("comment", vfa.getComment());
				// Delete events carry only the identifier, user, time, issue and comment, not the
				// file name, path or size.
				if (!"deleteAttachment".equals(type))
				{
			    	event.put("fileName", vfa.getFileName());
			    	event.put("fileNameAndPath", getAttachmentFile(vfa, vfa.getFileName(), vfa.getProjectKey(), vfa.getIssueKey()).getAbsolutePath());
			    	event.put("fileSize", vfa.getFileSize());
		    	}
		    	// Set on updates. The old path is rebuilt with the same record ID and the old
		    	// name, so it differs from the new path only in its name part.
		    	if (StringUtils.isNotBlank(oldFileName))
		    	{
            		event.put("oldFileName", oldFileName);
                	event.put("oldFileNameAndPath", getAttachmentFile(vfa, oldFileName, vfa.getProjectKey(), vfa.getIssueKey()).getAbsolutePath());
            	}
		        HttpUtils.postData(webhookUrl, event);
	    	}
			catch (Exception e)
			{
				StringWriter str = new StringWriter();
				PrintWriter pw = new PrintWriter(str);
				e.printStackTrace(pw);
	    		LOG.error("Error sending Webhook post to " + webhookUrl + " - " + e.getMessage());
	    		LOG.error(ExceptionUtil.getMessage(e) + "\n" + str.toString());
	    	}
		}
    }
    
    /**
     * Inserts the rendered textToAppend template between the base name and the last extension.
     * With a rendered suffix of "_v2", "report.pdf" becomes "report_v2.pdf", "archive.tar.gz"
     * becomes "archive.tar_v2.gz", and "README" (no dot) becomes "README_v2".
     */
    private String appendFileName(String fileName, Issue i, Date date)
    {
		String appendTxt = ao.getParameterValue("textToAppend", "");
		if (StringUtils.isNotBlank(appendTxt))
		{
	    	Map<String, Object> context = new HashMap<String, Object>();
	    	context.put("issueKey", i.getKey());
	    	context.put("projectKey", i.getProjectObject().getKey());
	    	DateTime dt = new DateTime(date);
	    	// One pattern prints all ten date fields joined by "||". Splitting on those characters
	    	// then yields parts 0 to 9 in pattern order. Month name and AM/PM text follow the
	    	// default locale.
	    	DateTimeFormatter fmt = DateTimeFormat.forPattern("yy'||'yyyy'||'MM'||'MMM'||'dd'||'HH'||'hh'||'mm'||'ss'||'a");
	    	String str = fmt.print(dt);
	    	System.out.println("DT - " + str);
	    	String[] parts = StringUtils.split(str, "||");
	    	context.put("YY", parts[0]);
	    	context.put("YYYY", parts[1]);
	    	context.put("MM", parts[2]);
	    	context.put("MON", parts[3]);
	    	context.put("DD", parts[4]);
	    	context.put("HH24", parts[5]);
	    	context.put("HH", parts[6]);
	    	context.put("MI", parts[7]);
	    	context.put("SS", parts[8]);
	    	context.put("AMPM", parts[9]);
	    	
			// Without a dot, substringBeforeLast returns the whole name and substringAfterLast
			// returns empty, so no trailing dot is added.
			String fn = StringUtils.substringBeforeLast(fileName, ".");
	    	String ext = StringUtils.substringAfterLast(fileName, ".");
			fileName = fn + renderVelocityString(context, appendTxt) + (StringUtils.isBlank(ext) ? "" : ("." + ext));
		}
		return fileName;
    }
    
    /**
     * Returns an empty string for a blank template or when rendering throws. A broken suffix
     * template therefore leaves the file name unchanged instead of failing the upload.
     */
    public String renderVelocityString(Map<String, Object> map, String vmText)
    {
		String msg = "";
		if (StringUtils.isNotBlank(vmText))
		{
			try
			{
		    	msg = renderer.renderFragment(vmText, map);
			}
			catch (Exception e)
			{
	    		LOG.error(ExceptionUtil.getMessageAndStack(e));
	    		e.printStackTrace();
			}
		}
    	return msg;
    }
    
    /**
     * Copies every map entry into a fresh Velocity context; a null map yields an empty context.
     */
    public static VelocityContext mapToVelocityContext(Map<String, Object> map)
    {
        VelocityContext context = new VelocityContext();
        if (map != null)
        {
        	for (Map.Entry<String, Object> keyVal : map.entrySet())
        		context.put(keyVal.getKey(), keyVal.getValue());
        }
        return context;
    }

    public boolean isConvertToJiraAttach()
    {
		return ao.getParameterBooleanValue("convertToJiraAttach");
    }
    
    /**
     * Returns null without storing anything when the file or server file name is null. It also
     * returns null after creating a native Jira attachment, so a null result alone does not mean
     * failure.
     */
    public VaultFileAttachment createAttachment(File file, String serverFilename,
            String clientFileName, String contentType, ApplicationUser author, Issue issue, Boolean zip, Boolean thumbnailable,
            Map<String, Object> attachmentProperties, Date created, boolean copySourceFile,
            String comment, VaultFileAttachment va) throws AttachmentException
    {
        if(file == null)
        {
            LOG.warn("Cannot create attachment without a file (filename=" + serverFilename + ").");
            return null;
        }

        if(serverFilename == null)
        {
            LOG.warn("Cannot create attachment without a filename - inline content? See http://jira.atlassian.com/browse/JRA-10825 (file=" + file.getName() + ").");
            return null;
        }
        // The blacklist/whitelist result is only logged here; processing continues whatever it
        // returns.
        String extErr = ExtensionRestInterface.getInvalidNameFromBlacklistWhitelist(ao, clientFileName);
        if (extErr != null)
        	LOG.error("Tried to attach a file with an invalid extension: " + extErr);
        
        // The suffix is applied before the branch below, so native Jira attachments and vault
        // records both receive the rewritten name.
        clientFileName = appendFileName(clientFileName, issue, created);
        // The MIME type is sanitised against the server-side file name, not the client name.
        contentType = mimeManager.getSanitisedMimeType(contentType, serverFilename);
        
        if (isConvertToJiraAttach())
        {
			// Native Jira path: no vault record, webhook or vault notification is produced.
			CreateAttachmentParamsBean capb = new CreateAttachmentParamsBean(file, clientFileName, contentType, author, issue, zip, thumbnailable, 
					attachmentProperties, created, copySourceFile);
			
	        AttachmentManager am = ComponentAccessor.getAttachmentManager();
	        ChangeItemBean bean = am.createAttachment(capb);
	        Collection<ChangeItemBean> beans = new ArrayList<ChangeItemBean>(1);
	        beans.add(bean);
	        
	        // The single attachment change item is recorded as an issue-updated change by the
	        // author, and the event is dispatched so Jira's own notifications and history apply.
	        IssueUpdateBean issueUpdateBean = new IssueUpdateBean(issue, issue, EventType.ISSUE_UPDATED_ID, author);
	        issueUpdateBean.setDispatchEvent(true);
	        issueUpdateBean.setChangeItems(beans);
	        
	        issueUpdater.doUpdate(issueUpdateBean, true);
	        return null;
        }
        else
        {
	        VaultFileAttachment attachment;
			// A new record is created first so that it has an ID for the disk path. Its webhook
			// fires before the file has been moved into place.
			if (va == null)
			{
				attachment = ao.createDocumentVaultAttachment(issue,
		                ApplicationUsers.getKeyFor(author), contentType, clientFileName, file.length(), zip, thumbnailable, created, comment);
		    	sendWebhookEvent("addAttachment", attachment, null);
			}
			else
			{
				// The old file is deleted while the record still holds the old name, because the
				// path depends on that name. The fields are then overwritten and saved under the
				// same ID.
				String oldFileName = va.getFileName();
				deleteAttachmentFile(va);
		        attachment = va;
				va.setAuthor(ApplicationUsers.getKeyFor(author));
				// A blank comment is stored as null.
				va.setComment(StringUtils.stripToNull(comment));
				va.setCreated(created);
				va.setFileName(clientFileName);
				va.setFileSize(file.length());
				va.setMimeType(contentType);
				va.setThumbnailable(thumbnailable);
				va.setZip(zip);
	            va.save();
				sendWebhookEvent("updateAttachment", attachment, oldFileName);
			}
	        
	        // Copying leaves the caller's source file in place; the default path moves it.
	        if (copySourceFile)
	        {
	            createAttachmentOnDiskCopySourceFile(issue, attachment, file);
	        }
	        else
	        {
	            createAttachmentOnDisk(issue, attachment, file, ApplicationUsers.toDirectoryUser(author));
	        }
	        
	        // Notification runs when any of the three recipient flags is set or when the comment
	        // mentions at least one valid user.
	        boolean notifyRwUsers = ao.getParameterBooleanValue("sendEmailToReadWriteUsersOnAttach");
	        boolean notifyRoUsers = ao.getParameterBooleanValue("sendEmailToReadOnlyUsersOnAttach");
	        boolean notifyAssignee  = ao.getParameterBooleanValue("sendEmailToAssigneeOnAttach");
	        List<ApplicationUser> notifyUsers = GeneralUtils.getValidMentionedUsers(licenseUtil, grUtil, ao, ps, issue, comment);
	        if (notifyRwUsers || notifyRoUsers || notifyAssignee || notifyUsers.size() > 0)
	        	GeneralUtils.sendNotification(ao, ap, notificationService, 
	        			issue, attachment.getFileName(), attachment.getComment(),
	        			notifyRwUsers, notifyRoUsers, notifyAssignee, notifyUsers,
	        			true, false);
	        return attachment;
        }        
    }

    /**
     * Tries a rename first. If that fails, it copies and then deletes the source. Any failure in
     * that fallback, including the delete, is reported as an attachfile.error.move
     * AttachmentException in the author's language.
     */
    void createAttachmentOnDisk(Issue issue, VaultFileAttachment attachment, File file, User user) throws AttachmentException
    {
    	File attachmentFile = getAttachmentFile(issue, attachment);

        boolean renameSucceded = file.renameTo(attachmentFile);
        if (!renameSucceded)
        {
            try
            {
                FileUtils.copyFile(file, attachmentFile);

                // This exception is raised inside the try, so the catch below turns it into the
                // move-error message.
                if (!file.delete())
                    throw new AttachmentException(i18nBeanFactory.getInstance(ApplicationUsers.from(user)).getText("attachfile.error.delete", file.getAbsolutePath()));
            }
            catch (Exception e)
            {
            	String message = i18nBeanFactory.getInstance(ApplicationUsers.from(user)).getText("attachfile.error.move", Arrays.asList(
                    file.getAbsolutePath(),
                    attachmentFile.getAbsolutePath(),
                    e.getMessage()));
                LOG.error(message, e);
                throw new AttachmentException(message);
            }
        }
    }

    /**
     * Any copy failure becomes an AttachmentException naming both the source and target paths.
     */
    protected void createAttachmentOnDiskCopySourceFile(Issue issue, VaultFileAttachment attachment, File file) throws AttachmentException
    {
    	File attachmentFile = getAttachmentFile(issue, attachment);

        try
        {
            FileUtils.copyFile(file, attachmentFile);
        }
        catch (IOException e)
        {
			LOG.error("Could not copy attachment from '" + file.getAbsolutePath() + "' to '" + attachmentFile.getAbsolutePath() + "'.", e);
            throw new AttachmentException("Could not copy attachment from '" + file.getAbsolutePath() + "' to '" + attachmentFile.getAbsolutePath() + "'.");
        }
    }

    public void streamAttachmentContent(Issue issue, VaultFileAttachment attachment, ServletContext context, HttpServletResponse resp) throws IOException
    {
    	// The file is resolved with the prefix fallback. If nothing exists, FileInputStream throws
    	// FileNotFoundException before any response header is set.
    	File attachmentFile = getFileNoFail(issue, attachment);
        InputStream inputStream = new FileInputStream(attachmentFile); 
        try
        {
            // The content type comes from the servlet container's mapping of the stored file name,
            // defaulting to application/octet-stream.
            String mimetype = context.getMimeType(attachment.getFileName());
            ServletOutputStream outputStream = resp.getOutputStream();

            if (mimetype == null)
                mimetype = "application/octet-stream";
            resp.setContentType(mimetype);
            resp.setContentLength((int) attachmentFile.length());
            String fileName = attachment.getFileName();
            
	        // The stored name is placed in the quoted filename parameter as is, so the download
	        // keeps the name shown in the vault.
	        resp.setHeader("Content-Disposition","attachment; filename=\""+ fileName + "\"" );

            IOUtils.copy(inputStream, outputStream);
        }
        finally
        {
            try
            {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (IOException ignored) { }
        }
    }

    /**
     * Falls back to scanning the record's directory for a file whose name starts with "<ID>_". For
     * ID 42, "42_report.pdf" matches but "420_x" does not. It returns the first match, or the
     * original missing path when nothing matches.
     */
    public File getFileNoFail(Issue issue, VaultFileAttachment attachment)
    {
    	File attachmentFile = getAttachmentFile(issue, attachment);
    	if (attachmentFile != null && attachmentFile.exists())
    		return attachmentFile;
    	
        File dir = new File(getAttachmentDirectory(attachment.getProjectKey(), attachment.getIssueKey()));
        final String start = attachment.getID() + "_";
        File[] found = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith(start);
			}
		});
        return found == null || found.length == 0 ? attachmentFile : found[0];
    }

    /**
     * The record's own project and issue keys take precedence, and the issue's keys are used only
     * when the record's are blank.
     */
    public File getAttachmentFile(Issue issue, VaultFileAttachment attachment) throws DataAccessException
    {
    	String projectKey = (StringUtils.isBlank(attachment.getProjectKey()) ? 
    			issue.getProjectObject().getKey() : attachment.getProjectKey());
    	String issueKey = (StringUtils.isBlank(attachment.getIssueKey()) ? 
    			issue.getKey() : attachment.getIssueKey());
		return getAttachmentFile(attachment, attachment.getFileName(), projectKey, issueKey);
    }
    
    private File getAttachmentFile(VaultFileAttachment attachment, String fileName, String projectKey, String issueKey)
    {
        return new File(getAttachmentDirectoryAndName(jiraHome, attachment, fileName, projectKey, issueKey));
    }
    
    public String getAttachmentDirectory(String projectKey, String issueKey)
    {
		return getAttachmentDirectory(jiraHome, projectKey, issueKey);
    }
    
    /**
     * Builds home/ATTACHMENTS_DIR/DocumentVault/<projectKey>/<issueKey>. A null issue key yields
     * the project directory.
     */
    public static String getAttachmentDirectory(JiraHome jiraHome, String projectKey, String issueKey)
    {
        return jiraHome.getHome() + SEPARATOR + AttachmentPathManager.ATTACHMENTS_DIR + SEPARATOR + VAULT_DIR + SEPARATOR
                + projectKey + (issueKey == null ? "" : SEPARATOR + issueKey);
    }
    
    public static String getAttachmentDirectoryAndName(JiraHome jiraHome, VaultFileAttachment attachment, String fileName,
    		String projectKey, String issueKey)
    {
    	String attachmentDir = getAttachmentDirectory(jiraHome, projectKey, issueKey);
    	// The file is named "<ID>_<name>", for example 42_report.pdf. When the record has no issue
    	// key it is named just "42". getName keeps only the last path segment, so "a/b/report.pdf"
    	// contributes "report.pdf".
    	return attachmentDir + SEPARATOR + attachment.getID() + (StringUtils.isBlank(attachment.getIssueKey()) ? "" : ("_" + FilenameUtils.getName(fileName)));
    }
}
