/*
 * Active Objects entity for a vault comment on an issue; issueId is indexed because comments are
 * fetched per issue.
 */
package com.alvavel.jira.documentvault.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("vault_comment")
public interface VaultComment extends Entity {
	
	@Indexed
	long getIssueId();
	void setIssueId(long issueId);
	
	String getIssueKey();
	public void setIssueKey(String issueKey);
	
	String getProjectKey();
	void setProjectKey(String projectKey);

	/**
	 * Starts equal to created and supplies the audit date for comment history rows.
	 */
	Date getUpdated();
	void setUpdated(Date updated);

	Date getCreated();
	void setCreated(Date created);
	
	@Indexed
	String getAuthor();
	void setAuthor(String author);
	
	String getComment();
	/**
	 * Unlimited length, so the comment is not cut to the default string column size.
	 */
	@StringLength(StringLength.UNLIMITED)
	void setComment(String comment);

}
