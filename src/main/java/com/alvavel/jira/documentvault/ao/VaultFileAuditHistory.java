/*
 * Active Objects entity for table vf_com_hist, where each row is one audit entry for a vault file.
 * It holds issue id, an indexed vfaId, commented and uploaded dates, file name, author, comment
 * text and an audit type kept as a free string.
 */
package com.alvavel.jira.documentvault.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/*
 * Table stores a worklog for audit history of the vault file.
 */
@Preload
@Table("vf_com_hist")
public interface VaultFileAuditHistory extends Entity {
    public long getIssueId();
    public void setIssueId(long issueId);
    /**
     * Integer rather than int, so the value may be null, and the index supports lookups by vfaId.
     */
    @Indexed
    public Integer getVfaId();
    public void setVfaId(Integer vfaId);
    public Date getCommentedDate();
    public void setCommentedDate(Date commentedDate);
    public Date getUploadedDate();
    public void setUploadedDate(Date uploadedDate);
    public String getFileName();
    public void setFileName(String fileName);
    public String getAuthor();
    public void setAuthor(String author);
    public String getComment();
    /**
     * Unlimited length lets audit comment text go past the default string column size.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setComment(String comment);
    public String getAuditType();
    public void setAuditType(String auditType);
}
