/*
 * Declares the storage operations for the plugin's Active Objects data: named parameter settings,
 * vault file attachments, vault comments with their audit history, access groups by scope, and a
 * log of file access. Callers read and write settings through the PARAM__ key constants. Some keys
 * have a matching PARAM_DEFAULT__ constant meant to be passed as the default value. The
 * name-conversion methods return the table, column and index names that the Active Objects
 * converters derive for entity classes.
 */
package com.alvavel.jira.documentvault.ao;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

public interface AoService {

	// Plugin Parameter keys
	public static final String PARAM__INCLUDE_ISSUE_REPORTER = "includeUserThatIsIssueReporter";
	public static final String PARAM__INCLUDE_ISSUE_ASSIGNEE = "includeUserThatIsIssueAssignee";
	public static final String PARAM__INCLUDE_ISSUE_CREATOR = "includeUserThatIsIssueCreator";

	public static final String PARAM__ACTIVATE_IN_PROJECTS = "activateInProjects";
	public static final String PARAM__SEND_EMAIL_TO_READ_WRITE_USERS_ON_ATTACH = "sendEmailToReadWriteUsersOnAttach";
	public static final String PARAM__SEND_EMAIL_TO_READ_ONLY_USERS_ON_ATTACH = "sendEmailToReadOnlyUsersOnAttach";
	public static final String PARAM__SEND_EMAIL_TO_ASSIGNEE_ON_ATTACH = "sendEmailToAssigneeOnAttach";
	public static final String PARAM__VISIBILITY_ON_ISSUE = "visibilityOnIssueTab";
	/**
	 * When passed as the default to the three-argument setParameterValue, a matching value deletes
	 * the stored row, so the default exists only in code and is supplied again at read time.
	 */
	public static final String PARAM_DEFAULT__VISIBILITY_ON_ISSUE = "ATTACH";

	public static final String PARAM__JIRA_ATTACHMENT_MODE = "jiraAttachmentMode";
	public static final String PARAM_DEFAULT__JIRA_ATTACHMENT_MODE = "SHOW_ATTACHMENTS";
	
	public static final String PARAM__ALLOW_COMMENT_ATTACH = "allowCommentAttach";
	public static final String PARAM__EXTENSION_BLACKLIST = "extensionBlacklist";
	public static final String PARAM__EXTENSION_WHITELIST = "extensionWhitelist";
	public static final String PARAM__EXCLUDE_BLANK_EXTS = "excludeBlankExtensions";

	public static final String PARAM__WEBHOOK_URL = "webhookUrl";
	
	public static final String PARAM__SHOW_STANDALONE_COMMENTS = "showStandaloneComments";
	
	public static final String PARAM__SHOW_NO_ACCESS_PANEL = "showNoAccessPanel";
	public static final String PARAM__NO_ACCESS_MESSAGE = "noAccessMessage";
	
	public static final String PARAM__TOGGLE_VISIBILITY = "toggleVisibilityOnIssueTab";
	/**
	 * Read through Boolean.parseBoolean, which ignores case, so "FALSE" and a missing row both
	 * read as false.
	 */
	public static final String PARAM_DEFAULT__TOGGLE_VISIBILITY = "FALSE";
	
	public static final String PARAM__TOGGLE_FIELD = "toggleField";
	
	public static final String PARAM__TEXT_TO_APPEND = "textToAppend";
	
	public static final String PARAM__CONVERT_TO_JIRA_ATTACH = "convertToJiraAttach";
	
	/**
	 * The implementation creates and deletes a throwaway DVParameter row on first use to reach the
	 * entity manager, so the first call writes to the database.
	 */
	public void checkConvertersLoaded();
	public String getIndexName(String tableName, String name);
	public String convertTableName(@SuppressWarnings("rawtypes") Class klass);
	public String getTableName(@SuppressWarnings("rawtypes") Class klass);
	public String getColumnName(Class<?> klass, String getterName);

	/**
	 * Returns every row with that name; the other parameter methods use only the first.
	 */
	public DVParameter[] getParameter(String key);
	/**
	 * A missing key reads as false.
	 */
	public boolean getParameterBooleanValue(String key);
	public String getParameterValue(String key, String defaultValue);
	/**
	 * Updates the first existing row, or creates one when none exists.
	 */
	public void setParameterValue(String key, String value);
	public void setParameterBooleanValue(String key, boolean value);
	/**
	 * If value equals defaultValue, all rows for the key are deleted instead of stored; a null
	 * default never matches, so the value is always stored.
	 */
	public void setParameterValue(String key, String value, String defaultValue);
	public DVParameter createParameter(String key, String value);

	public VaultFileAttachment createDocumentVaultAttachment(Issue issue, String authorKey, String mimeType, String filename, Long fileSize, Boolean zip, Boolean thumbnailable, Date created, String comment);
	/**
	 * Returns null when no row has that id.
	 */
	public VaultFileAttachment getVaultAttachment(long attachmentId);
	public int getVaultAttachmentCount();
	public VaultFileAttachment[] getVaultAttachmentByIssue(long issueId);
	public VaultFileAttachment[] getVaultAttachmentByProject(String projectKey);
	/**
	 * Issue keys sort as strings, so for example "PRJ-10" comes before "PRJ-2".
	 */
	public VaultFileAttachment[] getVaultAttachmentByProjectOrderByIssue(String projectKey);
	public void deleteVaultAttachment(long attachmentId);
	public void deleteVaultAttachment(VaultFileAttachment vfa);
	/**
	 * No ordering is applied, so which rows fall within the limit is up to the database.
	 */
	public VaultFileAttachment[] getVaultAttachments(int limit);
	
	public VaultComment createVaultComment(Issue issue, String authorKey, Date created, String comment);
	public VaultComment getVaultComment(long commentId);
	public VaultComment[] getVaultCommentsByIssue(long issueId);
	public VaultComment[] getVaultCommentsByProject(String projectKey);
	public void deleteVaultComment(long commentId);
	public void deleteVaultComment(VaultComment vc);
	
	public VaultFileAuditHistory createAuditCommentChange(VaultFileAttachment vfa);
	/**
	 * When newComment differs from the attachment's stored comment, the history row also keeps the
	 * stored comment.
	 */
	public VaultFileAuditHistory createAuditFileChange(VaultFileAttachment vfa, String newComment);
	public VaultFileAuditHistory createAuditFileDeleted(VaultFileAttachment vfa);
	
	public VaultCommentAuditHistory createAuditCommentCreated(VaultComment vc);
	public VaultCommentAuditHistory createAuditCommentUpdated(VaultComment vc);
	public VaultCommentAuditHistory createAuditCommentDeleted(VaultComment vc);
	
	public VaultGroup createVaultAccessGroup(String scope, String group);
	public VaultGroup[] getVaultAccessGroups(String scope);
	public VaultGroup getVaultAccessGroup(String scope, String group);
	public void deleteVaultAccessGroup(VaultGroup vag);
	
	public VaultGroup[] getAllVaultAccessGroups();
	
	// auditing (logging) of who has accessed the files
	public VaultAudit createVaultAudit(Integer vaultAttachmentId, Long jiraAttachmentId, String fileName, Long issueId, String issueKey, Long projectId, 
			String projectKey, String userKey, Date accessDate); 
	/**
	 * A blank or null projectKey returns entries for all projects, oldest access first.
	 */
	public VaultAudit[] getVaultAuditEqualOrAfter(String projectKey, Date equalOrAfterDate);
	public VaultAudit[] getVaultAuditBefore(Date beforeDate);
	/**
	 * Deletes entries strictly before the date, the same set getVaultAuditBefore returns.
	 */
	public void purgeVaultAuditLogs(Date beforeDate);
}
