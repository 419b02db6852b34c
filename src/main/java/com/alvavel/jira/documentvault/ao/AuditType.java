package com.alvavel.jira.documentvault.ao;

/**
 * Stored in AUDIT_TYPE as the constant name, so renaming a constant orphans existing rows.
 */
public enum AuditType {
	COMMENTED_CHANGE, // only comment has changed
	FILE_CHANGE, // file created or replaced
	COMMENT_AND_FILE_CHANGE, // both comment and file created/replaced
	FILE_DELETED, // file deleted
	COMMENT_ADDED, 
	COMMENT_UPDATED,
	COMMENT_DELETED
}
