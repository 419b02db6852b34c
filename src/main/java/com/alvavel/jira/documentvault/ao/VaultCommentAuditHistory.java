/*
 * Active Objects entity for table vf_com_audit, where each row is one audit entry for a comment on
 * a vault file: issue id, an indexed vcId, audit date, author, comment text and an audit type kept
 * as a free string.
 */
package com.alvavel.jira.documentvault.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/*
 * Table stores a worklog for audit history of comments on the vault file.
 */
@Preload
@Table("vf_com_audit")
public interface VaultCommentAuditHistory extends Entity {
    public long getIssueId();
    public void setIssueId(long issueId);
    /**
     * The index lets rows be looked up by vcId without scanning the whole table.
     */
    @Indexed
    public long getVcId();
    public void setVcId(long vcId);
    public Date getAuditDate();
    public void setAuditDate(Date anAuditDate);
    public String getAuthor();
    public void setAuthor(String author);
    public String getComment();
    /**
     * Unlimited length lets comment text go past the default string column size.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setComment(String comment);
    public String getAuditType();
    public void setAuditType(String auditType);
}
