/*
 * Implements AoService on the injected ActiveObjects. Each method builds a Query or a list of
 * DBParam column values, passes it to ao, and returns the resulting entities. For single lookups
 * it returns the first match or null. Name conversion relies on converters and a database provider
 * taken from the entity manager on first use and kept in static fields, so all instances share
 * them. Audit methods copy the current field values of a file or comment entity into a new history
 * row, so they record whatever state the entity holds when they are called.
 */
package com.alvavel.jira.documentvault.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;

import java.lang.reflect.Method;
import java.util.Date;

import net.java.ao.DBParam;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.TableNameConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AoServiceImpl implements AoService {

	private static final Logger LOG = Logger.getLogger(AoServiceImpl.class);

	private final ActiveObjects ao;
	
	/**
	 * Assigned only inside checkConvertersLoaded, and only on the call that loads the static
	 * converters.
	 */
	private EntityManager entityManager = null;
	/**
	 * Shared across instances; a null value here is what marks the converters as not yet loaded.
	 */
	private static TableNameConverter tableNameConverter = null;
	private static FieldNameConverter fieldNameConverter = null;
	private static IndexNameConverter indexNameConverter = null;
	private static DatabaseProvider provider = null;
	
	public AoServiceImpl(ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public void checkConvertersLoaded() {
	    // Only tableNameConverter is tested, because all four static fields are assigned together
	    // below.
	    if (tableNameConverter==null) {
	        try {
		        // create and remove a throwaway entity just to reach the entity manager
		        DVParameter dvp = ao.create(DVParameter.class);
		        entityManager = dvp.getEntityManager();
		        
		        // The row is removed right away, so only the entity manager reference is kept.
		        ao.delete(dvp);
		        
			    tableNameConverter = entityManager.getTableNameConverter();
			    fieldNameConverter = entityManager.getFieldNameConverter();
			    indexNameConverter = entityManager.getNameConverters().getIndexNameConverter();
			    provider = entityManager.getProvider();
	        } catch (Exception e) {
	        	// If creating or deleting the row fails, tableNameConverter stays null, so the
	        	// next call tries again; callers see the failure as an unchecked exception.
	        	throw new RuntimeException(e);
	        }
	    }
	}
	
	@Override
	public String getTableName(@SuppressWarnings("rawtypes") Class klass) {
	    checkConvertersLoaded();
	    // Adds the schema prefix through the provider; convertTableName upper-cases the bare name
	    // instead.
	    return provider.withSchema(tableNameConverter.getName(klass));
	}
	
	@Override
	public String convertTableName(Class klass) {
	    checkConvertersLoaded();
	    return tableNameConverter.getName(klass).toUpperCase();
	}
	
	@Override
	public String getColumnName(Class<?> klass, String getterName) {
		checkConvertersLoaded();
		try {
			// Looks up a public no-argument getter by name; the field converter maps it to a
			// column, which is then adapted by the provider and quoted. Any failure, such as an
			// unknown getter, is logged and yields null rather than an exception.
			Method method = klass.getMethod(getterName);
			return provider.quote(provider.processWhereClause(fieldNameConverter.getName(method)));
		} catch (Exception e) {
			LOG.error(e);
			return null;
		}
	}
	
	@Override
	public String getIndexName(String tableName, String name) {
		checkConvertersLoaded();
	    return indexNameConverter.getName(tableName, name).toUpperCase();
	}
	
	/**
	 * Not part of AoService, and it does not load the converters itself, so provider is null until
	 * another method here has called checkConvertersLoaded.
	 */
	public String processWhereClause(String whereClause) {
		return provider.processWhereClause(whereClause);
	}
	

	@Override
	public DVParameter[] getParameter(String name) {
		// Filters on the raw NAME column; nothing prevents duplicate names, so several rows can
		// match.
		return ao.find(DVParameter.class, Query.select().where("NAME = ?", name));
	}
	
	@Override
	public String getParameterValue(String name, String defaultValue) {
		DVParameter[] params = getParameter(name);
		// An absent parameter yields the caller's default, which may itself be null.
		if (params==null||params.length==0) {
			return defaultValue;
		} else {
			return params[0].getValue();
		}
	}
	
	@Override
	public void setParameterValue(String name, String value, String defaultValue) {
		// if setting back to default, delete from db
		if (defaultValue!=null && defaultValue.equals(value)) {
			ao.delete(getParameter(name));
		} else {
			setParameterValue(name, value);
		}
	}

	@Override
	public boolean getParameterBooleanValue(String name) {
		// parseBoolean(null) is false, so an unset flag reads as false; "true" in any letter case
		// reads as true.
		return Boolean.parseBoolean(getParameterValue(name, null));
	}

	@Override
	public void setParameterBooleanValue(String name, boolean value) {
		setParameterValue(name, Boolean.toString(value));
	}

	@Override
	public void setParameterValue(String name, String value) {
		DVParameter[] params = getParameter(name);
		// Only the first matching row is updated; any duplicates keep their old values.
		if (params==null||params.length==0) {
			createParameter(name, value);
		} else {
			params[0].setValue(value);
			params[0].save();
		}
		
	}
	
	@Override
	public DVParameter createParameter(String name, String value) {
		DVParameter param = ao.create(DVParameter.class);
		param.setName(name);
		param.setValue(value);
		param.save();
		return param;
	}
	
	@Override
	public VaultFileAuditHistory createAuditCommentChange(VaultFileAttachment vfa) {
		// Column values go in through DBParam at insert time; the row records the attachment's
		// comment and commented date as they currently are.
		VaultFileAuditHistory ch = ao.create(VaultFileAuditHistory.class,
				new DBParam("VFA_ID", vfa.getID()),
				new DBParam("ISSUE_ID", vfa.getIssueId()),
				new DBParam("COMMENTED_DATE", vfa.getCommentedDate()),
				new DBParam("AUTHOR", vfa.getAuthor()),
				new DBParam("COMMENT", vfa.getComment()),
				new DBParam("AUDIT_TYPE", AuditType.COMMENTED_CHANGE.toString())
		);
		ch.save();
		return ch;
	}

	@Override
	public VaultFileAuditHistory createAuditFileChange(VaultFileAttachment vfa, String newComment) {
		VaultFileAuditHistory ch = ao.create(VaultFileAuditHistory.class, 
				new DBParam("VFA_ID", vfa.getID()),
				new DBParam("ISSUE_ID", vfa.getIssueId()),
				new DBParam("UPLOADED_DATE", vfa.getCreated()),
				new DBParam("AUTHOR", vfa.getAuthor()),
				new DBParam("FILE_NAME", vfa.getFileName()),
				new DBParam("AUDIT_TYPE", AuditType.FILE_CHANGE.toString())
		);
		
		// The comparison treats two nulls as equal. If stored is "draft" and newComment is
		// "final", the row keeps "draft", dated with the attachment's created date, and the type
		// becomes COMMENT_AND_FILE_CHANGE; otherwise it stays FILE_CHANGE with no comment.
		if (!StringUtils.equals(newComment, vfa.getComment())) {
			ch.setComment(vfa.getComment());
			ch.setCommentedDate(vfa.getCreated());
			ch.setAuditType(AuditType.COMMENT_AND_FILE_CHANGE.toString());
		}
		ch.save();
		return ch;
	}

	@Override
	public VaultFileAuditHistory createAuditFileDeleted(VaultFileAttachment vfa) {
		// Keeps the file name, author and upload date so the history still describes the file
		// after the attachment row is deleted.
		VaultFileAuditHistory ch = ao.create(VaultFileAuditHistory.class, 
				new DBParam("VFA_ID", vfa.getID()),
				new DBParam("ISSUE_ID", vfa.getIssueId()),
				new DBParam("UPLOADED_DATE", vfa.getCreated()),
				new DBParam("AUTHOR", vfa.getAuthor()),
				new DBParam("FILE_NAME", vfa.getFileName()),
				new DBParam("AUDIT_TYPE", AuditType.FILE_DELETED.toString())
		);
		
		ch.save();
		return ch;
	}
	
	@Override
	public VaultCommentAuditHistory createAuditCommentCreated(VaultComment vc) {
		return createCommentAudit(vc, AuditType.COMMENT_ADDED);
	}
	
	@Override
	public VaultCommentAuditHistory createAuditCommentUpdated(VaultComment vc) {
		return createCommentAudit(vc, AuditType.COMMENT_UPDATED);
	}
	
	@Override
	public VaultCommentAuditHistory createAuditCommentDeleted(VaultComment vc) {
		return createCommentAudit(vc, AuditType.COMMENT_DELETED);
	}
	
	private VaultCommentAuditHistory createCommentAudit(VaultComment vc, AuditType auditType) {
		// The int id is widened to long for VC_ID. The audit date is taken from the comment's
		// updated date, not the current time.
		VaultCommentAuditHistory ch = ao.create(VaultCommentAuditHistory.class,
				new DBParam("VC_ID", (long) vc.getID()),
				new DBParam("ISSUE_ID", vc.getIssueId()),
				new DBParam("AUTHOR", vc.getAuthor()),
				new DBParam("COMMENT", vc.getComment()),
				new DBParam("AUDIT_TYPE", auditType.toString()),
				new DBParam("AUDIT_DATE", vc.getUpdated())
		);
		ch.save();
		return ch;
	}
	
	@Override
	public VaultGroup createVaultAccessGroup(String scope, String group) {
		VaultGroup vag = ao.create(VaultGroup.class,
				new DBParam("ACCESS_GROUP", group),
				new DBParam("GROUP_SCOPE", scope),
				new DBParam("CREATED", new Date())
		);
		vag.save();
		return vag;
	}

	@Override
	public VaultGroup[] getVaultAccessGroups(String scope) {
		return ao.find(VaultGroup.class, Query.select().where("GROUP_SCOPE = ?", scope));
	}
	
	@Override
	public VaultGroup[] getAllVaultAccessGroups() {
		return ao.find(VaultGroup.class, Query.select());
	}

	@Override
	public VaultGroup getVaultAccessGroup(String scope, String group) {
		// Returns the first match when duplicates exist, or null if none.
		VaultGroup[] groupRecs = ao.find(VaultGroup.class, Query.select().where("ACCESS_GROUP = ? and GROUP_SCOPE = ?", group, scope));
		if (groupRecs==null||groupRecs.length==0) {
			return null;
		} else {
			return groupRecs[0];
		}
	}

	@Override
	public void deleteVaultAccessGroup(VaultGroup vag) {
		ao.delete(vag);
	}
	
	@Override
	public VaultFileAttachment createDocumentVaultAttachment(Issue issue, String authorKey, String mimeType, String filename, Long fileSize, Boolean zip, Boolean thumbnailable, Date created, String comment) {
		VaultFileAttachment vfa = ao.create(VaultFileAttachment.class);
		vfa.setAuthor(authorKey);
		vfa.setCreated(created);
		vfa.setFileName(filename);
		vfa.setFileSize(fileSize);
		vfa.setIssueId(issue.getId());
		vfa.setIssueKey(issue.getKey());
		vfa.setProjectKey(issue.getProjectObject().getKey());
		vfa.setMimeType(mimeType);
		vfa.setThumbnailable(thumbnailable);
		vfa.setZip(zip);
		// A comment of only whitespace becomes null; the commented date is set only when real text
		// remains, so for "   " it stays unset.
		String comm = StringUtils.stripToNull(comment);
		vfa.setComment(comm);
		if (comm!=null) {
			vfa.setCommentedDate(created);
		}
		
		vfa.save();
		return vfa;
	}

	@Override
	public VaultFileAttachment getVaultAttachment(long attachmentId) {
		// Returns the first row with that id, or null when none.
		VaultFileAttachment[] recs = ao.find(VaultFileAttachment.class, Query.select().where("ID = ?", attachmentId));
		if (recs==null||recs.length==0) {
			return null;
		} else {
			return recs[0];
		}
	}
	
	@Override
	public int getVaultAttachmentCount() {
		return ao.count(VaultFileAttachment.class);
	}

	@Override
	public VaultFileAttachment[] getVaultAttachmentByIssue(long issueId) {
		return ao.find(VaultFileAttachment.class, Query.select().where("ISSUE_ID = ?", issueId).order("FILE_NAME asc"));
	}
	
	@Override
	public VaultFileAttachment[] getVaultAttachmentByProject(String projectKey) {
		return ao.find(VaultFileAttachment.class, Query.select().where("PROJECT_KEY = ?", projectKey).order("FILE_NAME asc"));
	}
	
	@Override
	public VaultFileAttachment[] getVaultAttachmentByProjectOrderByIssue(String projectKey) {
		return ao.find(VaultFileAttachment.class, Query.select().where("PROJECT_KEY = ?", projectKey).order("ISSUE_KEY asc"));
	}
	
	@Override
	public void deleteVaultAttachment(long attachmentId) {
		deleteVaultAttachment(getVaultAttachment(attachmentId));
	}
	
	@Override
	public void deleteVaultAttachment(VaultFileAttachment vfa) {
		ao.delete(vfa);
	}
	
	@Override
	public VaultFileAttachment[] getVaultAttachments(int limit) {
		// No ordering is applied, so the rows within the limit are not fixed by this query.
		return ao.find(VaultFileAttachment.class, Query.select().limit(limit));
	}
	
	@Override
	public VaultComment createVaultComment(Issue issue, String authorKey, Date created, String comment) {
		VaultComment vc = ao.create(VaultComment.class);
		vc.setAuthor(authorKey);
		// A new comment starts with updated equal to created; the comment audit date comes from
		// updated.
		vc.setUpdated(created);
		vc.setCreated(created);
		vc.setIssueId(issue.getId());
		vc.setIssueKey(issue.getKey());
		vc.setProjectKey(issue.getProjectObject().getKey());
		// Whitespace-only text is stored as null.
		String comm = StringUtils.stripToNull(comment);
		vc.setComment(comm);
		vc.save();
		return vc;
	}

	@Override
	public VaultComment getVaultComment(long commentId) {
		VaultComment[] recs = ao.find(VaultComment.class, Query.select().where("ID = ?", commentId));
		if (recs==null||recs.length==0) {
			return null;
		} else {
			return recs[0];
		}
	}
	
	@Override
	public VaultComment[] getVaultCommentsByIssue(long issueId) {
		return ao.find(VaultComment.class, Query.select().where("ISSUE_ID = ?", issueId).order("CREATED asc"));
	}
	
	@Override
	public VaultComment[] getVaultCommentsByProject(String projectKey) {
		return ao.find(VaultComment.class, Query.select().where("PROJECT_KEY = ?", projectKey).order("CREATED asc"));
	}
	
	@Override
	public void deleteVaultComment(long commentId) {
		deleteVaultComment(getVaultComment(commentId));
	}

	@Override
	public void deleteVaultComment(VaultComment vc) {
		ao.delete(vc);
	}
	
	@Override
	public VaultAudit createVaultAudit(Integer vaultAttachmentId, Long jiraAttachmentId, String fileName, Long issueId, String issueKey, Long projectId, String projectKey, String userKey, Date accessDate) {
		VaultAudit va = ao.create(VaultAudit.class);
		va.setVaultAttachmentId(vaultAttachmentId);
		va.setJiraAttachmentId(jiraAttachmentId);
		va.setFileName(fileName);
		va.setIssueId(issueId);
		va.setIssueKey(issueKey);
		va.setProjectId(projectId);
		va.setProjectKey(projectKey);
		va.setAccessUser(userKey);
		va.setAccessed(accessDate);
		// True only when a vault attachment id is given; for example, a null vault id with a Jira
		// attachment id stores false.
		va.setIsVaultAttachment(vaultAttachmentId!=null);
		va.save();
		return va;
	}
	
	@Override
	public VaultAudit[] getVaultAuditEqualOrAfter(String projectKey, Date equalOrAfterDate) {
		VaultAudit[] recs = null;
		// A null or blank key drops the project filter; both branches return results in ascending
		// access time.
		if (StringUtils.isNotBlank(projectKey)) {
			recs = ao.find(VaultAudit.class, Query.select()
				.where("ACCESSED >= ? and PROJECT_KEY = ?", equalOrAfterDate, projectKey)
				.order("ACCESSED asc"));
		} else {
			recs = ao.find(VaultAudit.class, Query.select()
					.where("ACCESSED >= ?", equalOrAfterDate)
					.order("ACCESSED asc"));
		}
		return recs;
	}
	
	@Override
	public VaultAudit[] getVaultAuditBefore(Date beforeDate) {
		// A strict less-than, so an entry exactly at beforeDate is not included;
		// getVaultAuditEqualOrAfter includes it.
		return ao.find(VaultAudit.class, Query.select()
				.where("ACCESSED < ?", beforeDate));
	}
	
	@Override
	public void purgeVaultAuditLogs(Date beforeDate) {
		VaultAudit[] toDel = getVaultAuditBefore(beforeDate);
		// Matching entries are loaded first and then deleted together.
		ao.delete(toDel);
	}
}
