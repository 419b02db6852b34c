/*
 * Active Objects entity for one file-access log row, written by AoServiceImpl.createVaultAudit.
 * The composite index on accessed date and project key serves the date-range queries that filter
 * by project. isVaultAttachment is true only when a vault attachment id was supplied.
 */
package com.alvavel.jira.documentvault.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

@Preload
@Table("vault_audit")
@Indexes({ 
	@Index(name = "projKeyAccessed", methodNames = { "getAccessed", "getProjectKey" }) 
	})
public interface VaultAudit extends Entity {

	@Indexed
	Integer getVaultAttachmentId();
	void setVaultAttachmentId(Integer value);

	@Indexed
	Long getJiraAttachmentId();
	void setJiraAttachmentId(Long value);
	
	@Indexed
	String getFileName();
	void setFileName(String fileName);

	@Indexed
	long getIssueId();
	void setIssueId(long issueId);
	
	@Indexed
	String getIssueKey();
	public void setIssueKey(String issueKey);
	
	@Indexed
	long getProjectId();
	void setProjectId(long projectId);
	
	@Indexed
	String getProjectKey();
	void setProjectKey(String projectKey);

	// Not individually indexed; lookups by access date go through the composite projKeyAccessed
	// index.
	Date getAccessed();
	void setAccessed(Date accessed);
	
	@Indexed
	String getAccessUser();
	void setAccessUser(String accessUser);
	
	boolean getIsVaultAttachment();
	void setIsVaultAttachment(boolean isVaultAttachment);

}
