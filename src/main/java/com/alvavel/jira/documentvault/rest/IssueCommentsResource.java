/*
 * REST endpoints under /comments that create, edit and delete vault comments on a Jira issue. Each
 * endpoint first confirms that the issue exists and that canAccessVault allows the caller, and
 * answers 400 otherwise. It then works on the stored comment through AoService, writing an audit
 * entry before any existing comment is changed or removed. After each change it posts a webhook
 * event, and for new or changed text it notifies the mentioned users. belongsToIssue ties a
 * comment id to the requested issue, so an id from another issue is silently ignored.
 */
package com.alvavel.jira.documentvault.rest;

import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.notification.AdhocNotificationService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ExceptionUtil;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.ApplicationProperties;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultComment;
import com.alvavel.jira.documentvault.rest.containers.GenericResponse;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.GeneralUtils;
import com.alvavel.jira.documentvault.utils.HttpUtils;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * The REST layer lets anonymous callers in, but canAccessVault rejects a null user, so anonymous
 * calls end with 400.
 */
@Path("/comments")

@AnonymousAllowed
@Produces({ MediaType.APPLICATION_JSON })

public class IssueCommentsResource {
	private final static Logger LOG = Logger.getLogger(IssueCommentsResource.class);
	private final JiraAuthenticationContext jac;
    private final IssueManager issueManager;
	private final AoService ao;
	private final LicenseUtil licenseUtil;
	private final VaultAccessUtil grUtil;
	private final PluginSettings ps;
	private final ApplicationProperties ap;
	private final AdhocNotificationService notificationService;
	

	public IssueCommentsResource(AoService ao, JiraAuthenticationContext jac, IssueManager issueManager, 
								 LicenseUtil licenseUtil, VaultAccessUtil grUtil, PluginSettings ps, 
								 ApplicationProperties ap, AdhocNotificationService notificationService) {
		this.ao = ao;
		this.jac = jac;
        this.issueManager = issueManager;
		this.licenseUtil = licenseUtil;
		this.grUtil = grUtil;
		this.ps = ps;
		this.ap = ap;
		this.notificationService = notificationService;
	}

	// Answers 200 with an empty GenericResponse whenever the access check passes, even when id
	// matches no comment or a comment of another issue; in those cases nothing is deleted and no
	// webhook is sent.
	@RequiresXsrfCheck
	@POST
	@Path("/delete")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response deleteComment(
        		@FormParam("id") long id,
        		@FormParam("type") String type,
        		@FormParam("issueId") Long issueId,
				@FormParam("atl_token") String token
        		) throws AttachmentNotFoundException, RemoveException, DataAccessException {
		
		// The null check comes first so that getIssueObject and canAccessVault never get a null id
		// or a missing issue.
		if (issueId == null || issueManager.getIssueObject(issueId) == null || !canAccessVault(jac.getLoggedInUser(), issueManager.getIssueObject(issueId))) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		
		VaultComment comm = ao.getVaultComment(id);
		if (comm != null && belongsToIssue(comm, issueId)) {
			// The audit entry is built from comm before the row is deleted; the webhook afterwards
			// reads only the id and issue key from the in-memory object.
			ao.createAuditCommentDeleted(comm);
			ao.deleteVaultComment(comm);
			sendWebhookEvent("deleteComment", null, comm.getID(), comm.getIssueKey());
		}
		
		return Response.ok(new GenericResponse()).build();
	}

	// An id of 0 or below creates a new comment and a positive id edits an existing one; for
	// example, id 0 with text "hi" adds a comment, while id 17 replaces comment 17's text if it
	// belongs to issueId.
	@RequiresXsrfCheck
	@POST
	@Path("/updateComment")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)	
	public Response updateComment(
        		@FormParam("id") int id,
        		@FormParam("comment") String comment,        		
        		@FormParam("issueId") Long issueId,        		
				@FormParam("atl_token") String token
        		) {
		
		if (issueId == null || issueManager.getIssueObject(issueId) == null || !canAccessVault(jac.getLoggedInUser(), issueManager.getIssueObject(issueId))) {
			return Response.status(Status.BAD_REQUEST).build();
		}

		if (id <= 0) {
			VaultComment comm;
			MutableIssue mutableIssue = issueManager.getIssueObject(issueId);
			// getLoggedInUser is non-null here, because canAccessVault returns true only for a
			// non-null user.
			comm = ao.createVaultComment(mutableIssue, jac.getLoggedInUser().getKey(), new Date(), comment);
			
			sendWebhookEvent("addComment", comment, comm.getID(), mutableIssue.getKey());
			
	        // Mentioned users are filtered by the vault's license, access and settings helpers,
	        // and mail goes out only if at least one remains; the last flag is false for a new
	        // comment and true in the update branch.
	        List<ApplicationUser> mUsers = GeneralUtils.getValidMentionedUsers(licenseUtil, grUtil, ao, ps, mutableIssue, comment);
	        if (mUsers.size() > 0) {
		        GeneralUtils.sendNotification(ao, ap, notificationService, mutableIssue,
		        			"", comm.getComment(), false, false, false, mUsers, false, false);
	        }
			
		} else {
			VaultComment comm = ao.getVaultComment(id);
			if (comm != null && belongsToIssue(comm, issueId)) {
				// The audit call receives the comment while it still holds the previous text and
				// update time.
				ao.createAuditCommentUpdated(comm);
				
				// The old and new text are compared before being overwritten, so saving unchanged
				// text still fires the webhook but sends no mention notifications.
				boolean commentTheSame = StringUtils.equals(comm.getComment(), comment);
				comm.setComment(comment);
				comm.setUpdated(new Date());
				comm.save();
				
				sendWebhookEvent("updateComment", comment, comm.getID(), comm.getIssueKey());
								
				if (!commentTheSame) {
					Issue issue = issueManager.getIssueObject(comm.getIssueId());
			        List<ApplicationUser> mUsers = GeneralUtils.getValidMentionedUsers(licenseUtil, grUtil, ao, ps, issue, comment);
			        if (mUsers.size() > 0) {
				        GeneralUtils.sendNotification(ao, ap, notificationService, issue,
				        			"", comm.getComment(), false, false, false, mUsers, false, true);
			        }
				}
			}
		}
		
		return Response.ok(new GenericResponse()).build();
	}	
	
	// issueId must be non-null, which both callers check first; a comment whose stored issue no
	// longer exists counts as not belonging.
	private boolean belongsToIssue(VaultComment comm, Long issueId) {
		Issue commentIssue = issueManager.getIssueObject(comm.getIssueId());
		return commentIssue != null && issueId.equals(commentIssue.getId());
	}
	
	// Grants access only when the add-on is licensed, the user is logged in and has read-write
	// vault rights, visibilityOnIssueTab is ATTACH or TAB (ATTACH when unset), and the vault is
	// active for the issue's project and issue type; any other visibility value denies.
	private boolean canAccessVault(ApplicationUser user, Issue issue) {
		if (!licenseUtil.isLicensed() || user == null) {
			return false;
		}
		if (grUtil.userCanAccessDocumentVault(issue, user).getReadWrite()) {
			if ("ATTACH".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH")) 
			|| "TAB".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH"))) {
				return Constants.isActiveForProjectValid(ps, ao, issue.getProjectObject().getKey(), issue.getIssueType().getId());
			}
		}
		return false;
	}
	
	// Does nothing when the webhookUrl setting is blank, its default. Any exception while building
	// or posting the event is logged and swallowed, so the stored comment change stands and the
	// endpoint still answers 200.
	public void sendWebhookEvent(String type, String comment, int id, String issueKey) {
		String webhookUrl = ao.getParameterValue("webhookUrl", "");
		if (StringUtils.isNotBlank(webhookUrl)) {
			try {
				Map<String, Object> event = new HashMap();
				event.put("eventType", type);
				event.put("identifier", id);
				event.put("eventUser", jac.getLoggedInUser().getDisplayName());
				event.put("issueKey", issueKey);
				// Delete events carry no comment key; add and update events carry the submitted
				// text.
				if (!"deleteComment".equals(type)) {
					event.put("comment", comment);
				}
				// Joda's DateTime.toString gives the current time as an ISO 8601 string in the
				// server's default zone.
				event.put("eventTime", new DateTime().toString());
				
				HttpUtils.postData(webhookUrl, event);
				
			} catch (Exception e) {
			    
			    // The full stack trace is rendered to a string so it can go into the single error
			    // log entry after the shorter info line.
			    StringWriter stringWriter = new StringWriter();
			    PrintWriter pw = new PrintWriter(stringWriter);
			    e.printStackTrace(pw);
			    
			    LOG.info("Error sending Webhook post to " + webhookUrl + " - " + e.getMessage());
			    LOG.error(ExceptionUtil.getMessage(e) + "\n" + stringWriter.toString());
			}
		}
	}
	
}
