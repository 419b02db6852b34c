/*
 * Active Objects entity for table vault_file, where each row describes one stored vault file of an
 * issue. It holds issue id and key, project key, file name, MIME type, size, author, creation and
 * comment dates, zip and thumbnail flags and a comment. Issue id, project key, MIME type, file
 * name and author are indexed so rows can be filtered on them.
 */
package com.alvavel.jira.documentvault.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("vault_file")
public interface VaultFileAttachment extends Entity {
    @Indexed
    public long getIssueId();
    public void setIssueId(long anIssueId);
    public String getIssueKey();
    public void setIssueKey(String anIssueKey);
    @Indexed
    public String getProjectKey();
    public void setProjectKey(String aProjectKey);
    @Indexed
    public String getMimeType();
    public void setMimeType(String aMimeType);
    @Indexed
    public String getFileName();
    public void setFileName(String aFileName);
    public Date getCreated();
    public void setCreated(Date aDate);
    public Date getCommentedDate();
    public void setCommentedDate(Date aDate);
    public long getFileSize();
    public void setFileSize(long aFileSize);
    @Indexed
    public String getAuthor();
    public void setAuthor(String author);
    /**
     * Wrapper Boolean rather than boolean, so both flags may be null on rows where they were never
     * set.
     */
    public Boolean getZip();
    public void setZip(Boolean isZip);
    public Boolean getThumbnailable();
    public void setThumbnailable(Boolean isThumbnailable);
    public String getComment();
    /**
     * The comment column is unlimited length, so long text is not cut to the default string size.
     */
    @StringLength(StringLength.UNLIMITED)
    public void setComment(String comment);
}
