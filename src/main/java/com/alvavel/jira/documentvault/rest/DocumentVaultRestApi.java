/*
 * Serves the document-vault REST API under the issue path: it renders the upload and comment
 * dialogs, and it lists, reads, creates, updates and deletes vault attachments and vault comments
 * of a Jira issue. Every data endpoint first calls checkUserIssueAttachment or
 * checkUserIssueComment. That call resolves the issue, checks login, settings and access, and
 * loads the addressed item. On failure it fills the response object with a message and status and
 * returns null. The endpoint then sends that response with its status (400 if none was set); on
 * success it persists through the AoService or the DocumentVaultManager and returns 200.
 */
package com.alvavel.jira.documentvault.rest;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alvavel.jira.documentvault.action.DvAttachFileAction8;
import com.alvavel.jira.documentvault.action.DvCommentAction8;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultComment;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.components.DocumentVaultManager;
import com.alvavel.jira.documentvault.utils.ExceptionUtil;
import com.alvavel.jira.documentvault.utils.GeneralUtils;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.util.UtilDateTime;

/**
 * The resource admits anonymous requests at framework level; logins are enforced inside the two
 * check methods, which answer 401 for anonymous callers on every endpoint except the two dialog
 * endpoints, which never call them.
 */
@Path("/issue")
@AnonymousAllowed
@Produces({MediaType.APPLICATION_JSON})
public class DocumentVaultRestApi {
    private final static Logger LOG = Logger.getLogger(DocumentVaultRestApi.class);
    private final JiraAuthenticationContext jac;
    private final IssueManager issueManager;
    private final LicenseUtil licenseUtil;
    private final VaultAccessUtil grUtil;
    private final PluginSettings ps;
    private final AoService ao;
    private final DocumentVaultManager dvm;
    // Obtained once in the constructor from the authentication context, so every request made
    // through this instance uses that same helper for its messages.
    private final I18nHelper i18n;
    private final AttachmentManager attachmentManager;
    private final TemplateRenderer renderer;

    // All collaborators are injected; the constructor only stores them and takes the i18n helper
    // from the authentication context.
    public DocumentVaultRestApi(AoService ao, JiraAuthenticationContext jac, IssueManager issueManager, LicenseUtil licenseUtil, VaultAccessUtil grUtil, PluginSettings ps, AttachmentManager attachmentManager, DocumentVaultManager dvm, TemplateRenderer renderer) {
        super();
        this.i18n = jac.getI18nHelper();
        this.ao = ao;
        this.jac = jac;
        this.issueManager = issueManager;
        this.licenseUtil = licenseUtil;
        this.grUtil = grUtil;
        this.ps = ps;
        this.dvm = dvm;
        this.attachmentManager = attachmentManager;
        this.renderer = renderer;
    }

    // Builds the upload-document dialog markup: a fresh attach action reads the whole servlet
    // request, then a Velocity template is rendered with that action and the XSRF token and
    // returned as the response body.
    @RequiresXsrfCheck
    @GET
    @Consumes ({MediaType.APPLICATION_FORM_URLENCODED})
    @Path("/attachments/dialog")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAttachmentDialog(@Context HttpServletRequest req, @QueryParam("issueId") long issueId, @QueryParam("attId") long attId, @QueryParam("type") String type, @QueryParam("action") String action, @QueryParam("atl_token") String atlToken) throws Exception {
        // A new action instance is made per call, so no action state is shared between requests.
        DvAttachFileAction8 dva = new DvAttachFileAction8(ao, attachmentManager, dvm, issueManager, licenseUtil, grUtil, ps);
        dva.doGetPost(req);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", dva);
        params.put("atl_token", atlToken);
        
        StringWriter writer = new StringWriter();
        // The template reaches the action object under the key "action" and the token under
        // "atl_token"; the rendered text is returned unchanged with status 200.
        renderer.render("/templates/com.alvavel.jira.documentvault/tabpanels/upload-document.vm", params, writer);

        return Response.ok(writer.toString()).build();
    }
    
    
    // Same flow as the attachment dialog, but with the comment action and the add/edit-comment
    // template.
    @RequiresXsrfCheck
    @GET
    @Consumes ({MediaType.APPLICATION_FORM_URLENCODED})
    @Path("/comments/dialog")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCommentDialog(@Context HttpServletRequest req, @QueryParam("issueId") long issueId, @QueryParam("attId") long attId, @QueryParam("type") String type, @QueryParam("action") String action, @QueryParam("atl_token") String atlToken) throws Exception {
        DvCommentAction8 dva = new DvCommentAction8(ao, jac, issueManager, licenseUtil, grUtil, ps);
        dva.doGetPost(req);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action", dva);
        params.put("atl_token", atlToken);
        
        StringWriter writer = new StringWriter();
        renderer.render("/templates/com.alvavel.jira.documentvault/tabpanels/add-edit-comment.vm", params, writer);

        return Response.ok(writer.toString()).build();
    }

    
    // Returns one vault attachment of the issue; the check confirms the attachment exists and
    // belongs to the given issue before it is wrapped in the response.
    @RequiresXsrfCheck
    @GET
    @Consumes ({MediaType.APPLICATION_FORM_URLENCODED})
    @Path("/{issueIdOrKey}/attachments/{attachmentId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAttachment(@PathParam("issueIdOrKey") final String issueIdOrKey, @PathParam("attachmentId") final Long attachmentId) throws Exception {
        DvRestCreateUpdateAttachmentResponse resp = new DvRestCreateUpdateAttachmentResponse(true);
        
        // The GET type needs only permission to see the vault, not read-write access, and it needs
        // an attachment id.
        AttachmentCheckData cd = checkUserIssueAttachment(resp, issueIdOrKey, attachmentId, null, null, ATTACH_CHECK_TYPE.GET);
        // The check always sets an HTTP status when it fails, such as 401 when not logged in or
        // 400 for a missing issue; the ternary falls back to 400 if none was set.
        if (cd == null)
            return Response.ok(new DvRestErrorSuccessResponse(resp.errorMessage)).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
        
        return Response.ok(new DvRestGetAttachmentResponse(cd.va)).build();
    }

    // Lists every vault attachment stored for the issue; GET_ALL skips the attachment-id
    // requirement and the attachment lookup in the check.
    @RequiresXsrfCheck
    @GET
    @Consumes ({MediaType.APPLICATION_FORM_URLENCODED})
    @Path("/{issueIdOrKey}/attachments")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAttachmentsForIssue(@PathParam("issueIdOrKey") final String issueIdOrKey) throws Exception {
        DvRestCreateUpdateAttachmentResponse resp = new DvRestCreateUpdateAttachmentResponse(true);
        
        AttachmentCheckData cd = checkUserIssueAttachment(resp, issueIdOrKey, null, null, null, ATTACH_CHECK_TYPE.GET_ALL);
        if (cd == null)
            return Response.ok(new DvRestErrorSuccessResponse(resp.errorMessage)).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
        
        // The lookup uses the resolved issue's numeric id, so a key given in the path and the id
        // form reach the same attachments.
        VaultFileAttachment[] all = ao.getVaultAttachmentByIssue(cd.issue.getId());
        return Response.ok(new DvRestGetAttachmentsResponse(all)).build();
    }


    // Deletes one vault attachment after the check has verified read-write access and that the
    // attachment belongs to the issue in the path.
    @RequiresXsrfCheck
    @DELETE
    @Path("/{issueIdOrKey}/attachments/{attachmentId}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteAttachment(@PathParam("issueIdOrKey") final String issueIdOrKey, @PathParam("attachmentId") final Long attachmentId) throws Exception {
        DvRestCreateUpdateAttachmentResponse resp = new DvRestCreateUpdateAttachmentResponse(true);

        AttachmentCheckData cd = checkUserIssueAttachment(resp, issueIdOrKey, attachmentId, null, null, ATTACH_CHECK_TYPE.DELETE);
        
        // The check fills a create/update response type, so its failure message and flag are
        // copied into this delete response before it is sent.
        DvRestErrorSuccessResponse delResp = new DvRestErrorSuccessResponse(true);
        if (cd == null) {
            delResp.errorMessage = resp.errorMessage;
            delResp.wasSuccessful = resp.wasSuccessful;
            return Response.ok(delResp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
        }
        
        try {
            // A failure while deleting is reported as 500, with the message and stack trace in the
            // body.
            ao.deleteVaultAttachment(cd.va);
        } catch (Exception e) {
            delResp.wasSuccessful  = false;
            delResp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            return Response.ok(delResp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }
        
        return Response.ok(delResp).build();
    }
    

    // Deletes every vault attachment of the issue, one by one, after a DELETE_ALL check, which
    // needs read-write access but no attachment id.
    @RequiresXsrfCheck
    @DELETE
    @Path("/{issueIdOrKey}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteAttachments(@PathParam("issueIdOrKey") final String issueIdOrKey) throws Exception {
        DvRestCreateUpdateAttachmentResponse resp = new DvRestCreateUpdateAttachmentResponse(true);

        AttachmentCheckData cd = checkUserIssueAttachment(resp, issueIdOrKey, null, null, null, ATTACH_CHECK_TYPE.DELETE_ALL);
        
        DvRestErrorSuccessResponse delResp = new DvRestErrorSuccessResponse(true);
        if (cd == null) {
            delResp.errorMessage = resp.errorMessage;
            delResp.wasSuccessful = resp.wasSuccessful;
            return Response.ok(delResp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
        }
        
        try {
            // Deletions run in sequence; if one throws, those already deleted stay deleted and the
            // request answers 500 with the error.
            VaultFileAttachment[] vas = ao.getVaultAttachmentByIssue(cd.issue.getId());
            if (vas != null && vas.length > 0)
                for (VaultFileAttachment va : vas)
                    ao.deleteVaultAttachment(va);
        } catch (Exception e) {
            delResp.wasSuccessful  = false;
            delResp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            return Response.ok(delResp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }
        
        return Response.ok(delResp).build();
    }
    
    // Selects which checks checkUserIssueAttachment applies: GET and GET_ALL need only view
    // rights, CREATE, GET_ALL and DELETE_ALL need no attachment id and load no attachment, and
    // only the UPDATE types check the file and comment inputs.
    static enum ATTACH_CHECK_TYPE {GET, GET_ALL, CREATE, UPDATE_ATTACHMENT, UPDATE_COMMENT, DELETE, DELETE_ALL}

    /**
     * Adds new attachments with an optional comment to an existing Jira issue
     *
     * POST params: (HTTP 'multipart/form-data') - representing the files to be attached.
     *                comment - an optional comment that will be attached to the files.
     * URL Params:    String issueIdOrKey - numeric id or key of the Jira issue.
     * Restrictions:  user must be logged-in and allowed to see the document vault of the issue.
     */
    @RequiresXsrfCheck
    @POST
    @Path("/{issueIdOrKey}/attachments")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON})
    public Response addAttachment(@MultipartFormParam("file") Collection<FilePart> fileParts, @QueryParam("comment") String comment, @QueryParam("action") String action,
                                  @PathParam("issueIdOrKey") final String issueIdOrKey) throws Exception {
        DvRestCreateUpdateAttachmentResponse resp = new DvRestCreateUpdateAttachmentResponse(true);

        try {
            // Rejects an empty upload with 400 before any issue lookup; a null collection would
            // throw here and be answered as 500 by the outer catch.
            if (fileParts.size() == 0) {
                resp.errorMessage = i18n.getText("documentvault.rest.noFilesToAttach");
                resp.wasSuccessful = false;
                return Response.ok(resp).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
            }

            // The CREATE check verifies login, issue and read-write access but loads no
            // attachment, so cd.va stays null here.
            AttachmentCheckData cd = checkUserIssueAttachment(resp, issueIdOrKey, null, fileParts, comment, ATTACH_CHECK_TYPE.CREATE);
            if (cd == null)
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();

            // Files are handled in order and each stored one is added to the response; a failure
            // on a later file returns at once, while the earlier files remain stored.
            for (FilePart fp : fileParts) {
                // A name rejected by the extension black/white list stops the whole request with
                // 400; the message format gets the file name as its only argument.
                String invalidName = ExtensionRestInterface.getInvalidNameFromBlacklistWhitelist(ao, fp.getName());
                if (invalidName != null) {
                    resp.addError(fp.getName(), String.format(getText("documentvault.fileTypeHasToBeOneOfFollowing"), fp.getName()));
                    resp.wasSuccessful = false;
                    return Response.ok(resp).status(HttpURLConnection.HTTP_BAD_REQUEST).build();
                }
                try {
                    // Parts flagged as form fields are skipped silently and add nothing to the
                    // success or error lists.
                    if (!fp.isFormField()) {
                        LOG.info("######### Name: " + fp.getName());
                        File file = getFileFromFilePart(fp);
                        // Each file gets the same comment and the current timestamp; the file name
                        // is passed both as the stored name and as the second name argument.
                        VaultFileAttachment va = dvm.createAttachment(file, fp.getName(), fp.getName(), fp.getContentType(), jac.getLoggedInUser(), cd.issue, false, false, Collections.emptyMap(),
                                UtilDateTime.nowTimestamp(), false, comment, null);
                        resp.addSuccess(va);
                    }
                } catch (Exception e) {
                    String err = ExceptionUtil.getMessageAndStack(e);
                    resp.addError(fp.getName(), err);
                    resp.wasSuccessful = false;
                    LOG.error(err);
                    return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
                }
                // Logs running totals after each file; the error list is printed as is, not as a
                // count.
                LOG.info("Success Files = " + resp.successfulFiles.size() + ", Error Files = " + resp.errorFiles);
            }
        } catch (Exception e) {
            resp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            resp.wasSuccessful = false;
            LOG.error("Exception " + resp.errorMessage);
            return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }

        return Response.ok(resp).build();
    }

    // PUT and POST on the same path share one implementation, so both verbs behave the same.
    @RequiresXsrfCheck
    @PUT
    @Path("/{issueIdOrKey}/attachments/{attachmentId}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateAttachmentPut(@MultipartFormParam("file") Collection<FilePart> fileParts, @QueryParam("comment") String comment,
                        @PathParam("issueIdOrKey") final String issueIdOrKey, @PathParam("attachmentId") final Long attachmentId, @Context HttpServletRequest request) throws Exception {
        return updateAttachment(fileParts, comment, issueIdOrKey, attachmentId, request);
    }
    
    // Replaces the content of one vault attachment, or only changes its comment when no file is
    // sent; the check ensures the attachment belongs to the issue and that at least a file or a
    // non-blank comment is given.
    @RequiresXsrfCheck
    @POST
    @Path("/{issueIdOrKey}/attachments/{attachmentId}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateAttachment(@MultipartFormParam("file") Collection<FilePart> fileParts, @QueryParam("comment") String comment,
                                     @PathParam("issueIdOrKey") final String issueIdOrKey, @PathParam("attachmentId") final Long attachmentId, @Context HttpServletRequest request) throws Exception {
        DvRestCreateUpdateAttachmentResponse resp = new DvRestCreateUpdateAttachmentResponse(true);
        resp.wasSuccessful = true;
        
        try {
            AttachmentCheckData cd = checkUserIssueAttachment(resp, issueIdOrKey, attachmentId, fileParts, comment, ATTACH_CHECK_TYPE.UPDATE_ATTACHMENT);
            if (cd == null)
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
            
            // Reached with no file only when the check saw a non-blank comment, so the stored
            // comment is never cleared on this path.
            if (fileParts.size() == 0) { //no file so just update comment
                cd.va.setComment(comment);
                cd.va.setCommentedDate(UtilDateTime.nowTimestamp());
                cd.va.save();
                resp.addSuccess(cd.va);
            } else {
                // The check allows at most one file, so only the first part is taken.
                FilePart fp = fileParts.iterator().next();
                try {
                    if (!fp.isFormField()) {
                        LOG.info("######### Name: " + fp.getName());
                        File file = getFileFromFilePart(fp);
                        // The comment passed on is chosen like this: a null request comment keeps
                        // the stored one; otherwise a blank stored comment gives null; otherwise
                        // the new comment. For example, stored "draft" with new "final" passes
                        // "final", while stored "" with new "final" passes null.
                        dvm.convertTemporaryAttachments(jac.getLoggedInUser(), cd.issue, file, fp.getName(), fp.getName(),
                        fp.getContentType(), (null == comment) ? cd.va.getComment() : StringUtils.isBlank(cd.va.getComment()) ? null : comment, cd.va);
                        // Unlike the argument above, the saved comment becomes the new one
                        // whenever one was sent, and stays unchanged only when none was sent.
                        cd.va.setComment((null == comment) ? cd.va.getComment() : comment);
                        cd.va.setCommentedDate(UtilDateTime.nowTimestamp());
                        cd.va.save();
                        resp.addSuccess(cd.va);
                    }
                } catch (Exception e) {
                    String err = ExceptionUtil.getMessageAndStack(e);
                    resp.addError(fp.getName(), err);
                    resp.wasSuccessful = false;
                    LOG.error(err);
                    return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
                }
                LOG.info("Success Files = " + resp.successfulFiles.size() + ", Error Files = " + resp.errorFiles);
            }
        } catch (Exception e) {
            resp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            resp.wasSuccessful = false;
            LOG.error("Exception " + resp.errorMessage);
            return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }

        return Response.ok(resp).build();
    }


    // Sets the comment of one vault attachment; the UPDATE_COMMENT check rejects a blank comment
    // with 400 before the attachment is touched.
    @RequiresXsrfCheck
    @PUT
    @Path("/{issueIdOrKey}/attachments/{attachmentId}/comment")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateAttachmentComment(@QueryParam("comment") String comment,
                        @PathParam("issueIdOrKey") final String issueIdOrKey, @PathParam("attachmentId") final Long attachmentId) throws Exception {
        DvRestCreateUpdateAttachmentResponse resp = new DvRestCreateUpdateAttachmentResponse(true);

        try {
            // When this check succeeds it has already loaded the attachment and matched it to the
            // issue in the path.
            AttachmentCheckData cd = checkUserIssueAttachment(resp, issueIdOrKey, attachmentId, null, comment, ATTACH_CHECK_TYPE.UPDATE_COMMENT);
            if (cd == null)
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
            if (cd.va == null) //only if bug exists
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
            
            cd.va.setComment(comment);
            cd.va.setCommentedDate(UtilDateTime.nowTimestamp());
            cd.va.save();
            resp.addSuccess(cd.va);
        } catch (Exception e) {
            resp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            resp.wasSuccessful = false;
            LOG.error("Exception " + resp.errorMessage);
            return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }

        return Response.ok(resp).build();
    }

    // Clears the comment of one vault attachment and stamps the comment date with the current
    // time.
    @RequiresXsrfCheck
    @DELETE
    @Path("/{issueIdOrKey}/attachments/{attachmentId}/comment")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteAttachmentComment(@PathParam("issueIdOrKey") final String issueIdOrKey,
                                           @PathParam("attachmentId") final Long attachmentId) throws Exception {
        DvRestCreateUpdateAttachmentResponse resp = new DvRestCreateUpdateAttachmentResponse(true);

        try {
            // A null check type passes none of the type tests in the check, so, as with DELETE, it
            // requires read-write access and an attachment id and loads the attachment.
            AttachmentCheckData cd = checkUserIssueAttachment(resp, issueIdOrKey, attachmentId, null, null, null);
            if (cd == null)
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
            if (cd.va == null) //only if bug exists
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
            
            // The comment is set to null rather than an empty string, and the change is persisted
            // by save().
            cd.va.setComment(null);
            cd.va.setCommentedDate(UtilDateTime.nowTimestamp());
            cd.va.save();
            resp.addSuccess(cd.va);
        } catch (Exception e) {
            resp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            resp.wasSuccessful = false;
            LOG.error("Exception " + resp.errorMessage);
            return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }

        return Response.ok(resp).build();
    }
    
        
    // Copies an uploaded part into a new temporary file so the manager methods can take a File;
    // the name has the form dv-attachment-<random>.tmp.
    private File getFileFromFilePart(FilePart filePart) throws IOException {
        File file = File.createTempFile("dv-attachment-", ".tmp");
        // Marks the file for removal when the JVM exits, in case nothing else deletes it before
        // then.
        file.deleteOnExit();
        filePart.write(file);
        return file;
    }

    // Carries the result of a successful attachment check: the resolved issue, and the attachment
    // for single-item check types (null for CREATE, GET_ALL and DELETE_ALL).
    private class AttachmentCheckData {
        public Issue issue;
        public VaultFileAttachment va;
    }
    
    // Validates a request in a fixed order and stops at the first failure, which sets the message
    // and status on resp, clears wasSuccessful and returns null. The order is: login, the
    // Jira-attachment conversion setting, issue existence, access rights, attachment id, comment
    // and file inputs for updates, then the attachment lookup and its issue match.
    private AttachmentCheckData checkUserIssueAttachment(DvRestCreateUpdateAttachmentResponse resp, String issueIdOrKey, Long attachmentId, Collection<FilePart> fileParts, String comment,
                                                         ATTACH_CHECK_TYPE checkType) {
        AttachmentCheckData cd = new AttachmentCheckData();
        // A purely numeric value is read as an issue id, anything else as a case-insensitive key;
        // the lookup runs even for anonymous callers. A digit string too large for a long makes
        // parseLong throw, and the exception propagates to the calling endpoint.
        cd.issue = StringUtils.isNumeric(issueIdOrKey) ? issueManager.getIssueObject(Long.parseLong(issueIdOrKey)) : issueManager.getIssueByKeyIgnoreCase(issueIdOrKey);
        // The login test comes first, so an anonymous caller always gets 401, even for an issue
        // that does not exist.
        if (!jac.isLoggedInUser()) {
            resp.errorMessage = i18n.getText("documentvault.rest.mustBeLoggedIn");
            resp.httpStatus = HttpURLConnection.HTTP_UNAUTHORIZED;
        } else if (ao.getParameterBooleanValue("convertToJiraAttach")) {
            resp.errorMessage = StringUtils.replace(i18n.getText("documentvault.rest.convertToJiraAttachmentsNotYetSupported"), "{0}", (issueIdOrKey == null) ? "NULL" : issueIdOrKey);
            resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        } else if (cd.issue == null) {
            resp.errorMessage = StringUtils.replace(i18n.getText("documentvault.rest.invalidIssueKeyId"), "{0}", (issueIdOrKey == null) ? "NULL" : issueIdOrKey);
            resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        } else if (!GeneralUtils.canUserSeeDocumentVault(licenseUtil, grUtil, ao, ps, jac.getLoggedInUser(), cd.issue)
                || checkType != ATTACH_CHECK_TYPE.GET && checkType != ATTACH_CHECK_TYPE.GET_ALL
                && !grUtil.userCanAccessDocumentVault(cd.issue, jac.getLoggedInUser()).getReadWrite()) {
            resp.errorMessage = i18n.getText("documentvault.rest.userDoesNotHaveAccess");
            resp.httpStatus = HttpURLConnection.HTTP_UNAUTHORIZED;
        } else if (checkType != ATTACH_CHECK_TYPE.CREATE && checkType != ATTACH_CHECK_TYPE.GET_ALL && checkType != ATTACH_CHECK_TYPE.DELETE_ALL && attachmentId == null) {
            resp.errorMessage = i18n.getText("documentvault.rest.attachmentIdRequired");
            resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        } else if (checkType == ATTACH_CHECK_TYPE.UPDATE_COMMENT && StringUtils.isBlank(comment)) {
            resp.errorMessage = i18n.getText("documentvault.rest.noComment");
            resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        } else if (checkType == ATTACH_CHECK_TYPE.UPDATE_ATTACHMENT && fileParts.size()==0 && StringUtils.isBlank(comment)) {
            resp.errorMessage = i18n.getText("documentvault.rest.noFilesToAttachOrComment");
            resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        } else if (checkType == ATTACH_CHECK_TYPE.UPDATE_ATTACHMENT && fileParts.size() > 1) {
            resp.errorMessage = i18n.getText("documentvault.rest.onlyUpdate1File");
            resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        } else if (checkType == ATTACH_CHECK_TYPE.CREATE || checkType == ATTACH_CHECK_TYPE.GET_ALL || checkType == ATTACH_CHECK_TYPE.DELETE_ALL)
            return cd;
        else {
            // Only the single-item types reach this lookup, which is what makes cd.va non-null for
            // them.
            cd.va = ao.getVaultAttachment(attachmentId);
            if (cd.va == null) {
                resp.errorMessage = StringUtils.replace(StringUtils.replace(i18n.getText("documentvault.rest.attachmentForIssueAttachIdNotFound"), "{0}", issueIdOrKey), "{1}", attachmentId.toString());
                resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            } else if (StringUtils.isNumeric(issueIdOrKey) ? !issueIdOrKey.equals(Long.toString(cd.va.getIssueId())) : !issueIdOrKey.equalsIgnoreCase(cd.va.getIssueKey())) {
                resp.errorMessage = StringUtils.replace(StringUtils.replace(i18n.getText("documentvault.rest.attachmentForIssueAttachIdNotFound"), "{0}", issueIdOrKey), "{1}", attachmentId.toString());
                resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            } else {
                return cd;
            }
        }
        // Every failure branch reaches here with message and status set, so callers only need to
        // test for null.
        resp.wasSuccessful = false;
        return null;
    }
    
    
    // Creates a standalone vault comment on the issue; the CREATE check requires login, read-write
    // access, enabled standalone comments and a non-blank comment.
    @RequiresXsrfCheck
    @POST
    @Path("/{issueIdOrKey}/comments")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response addComment(@QueryParam("comment") String comment, @PathParam("issueIdOrKey") final String issueIdOrKey) throws Exception {
        DvRestCommentResponse resp = new DvRestCommentResponse(true);

        try {
            CommentCheckData cd = checkUserIssueComment(resp, issueIdOrKey, null, comment, COMMENT_CHECK_TYPE.CREATE);
            if (cd == null)
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
            
            // The author is the logged-in user's key and the creation time is now; the stored
            // entity is then copied into the response.
            cd.vc = ao.createVaultComment(cd.issue, jac.getLoggedInUser().getKey(), UtilDateTime.nowTimestamp(), comment);
            resp.setCommentDetails(cd.vc);
        } catch (Exception e) {
            resp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            resp.wasSuccessful = false;
            LOG.error("Exception " + resp.errorMessage);
            return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }

        return Response.ok(resp).build();
    }

    // Replaces the text of one vault comment after the check has loaded it and confirmed that it
    // belongs to the issue in the path; a blank comment gives 400.
    @RequiresXsrfCheck
    @PUT
    @Path("/{issueIdOrKey}/comments/{commentId}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response updateComment(@QueryParam("comment") String comment, @PathParam("issueIdOrKey") final String issueIdOrKey, @PathParam("commentId") final Long commentId) throws Exception {
        DvRestCommentResponse resp = new DvRestCommentResponse(true);

        try {
            CommentCheckData cd = checkUserIssueComment(resp, issueIdOrKey, commentId, comment, COMMENT_CHECK_TYPE.UPDATE);
            if (cd == null)
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
            
            cd.vc.setComment(comment);
            cd.vc.setUpdated(UtilDateTime.nowTimestamp());
            cd.vc.save();
            resp.setCommentDetails(cd.vc);
        } catch (Exception e) {
            resp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            resp.wasSuccessful = false;
            LOG.error("Exception " + resp.errorMessage);
            return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }

        return Response.ok(resp).build();
    }
    
    
    // Deletes one vault comment; the DELETE check needs read-write access and a comment id, but no
    // comment text.
    @RequiresXsrfCheck
    @DELETE
    @Path("/{issueIdOrKey}/comments/{commentId}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteComment(@PathParam("issueIdOrKey") final String issueIdOrKey, @PathParam("commentId") final Long commentId) throws Exception {
        DvRestCommentResponse resp = new DvRestCommentResponse(true);

        try {
            CommentCheckData cd = checkUserIssueComment(resp, issueIdOrKey, commentId, null, COMMENT_CHECK_TYPE.DELETE);
            if (cd == null)
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
            
            ao.deleteVaultComment(cd.vc);
        } catch (Exception e) {
            resp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            resp.wasSuccessful = false;
            LOG.error("Exception " + resp.errorMessage);
            return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }

        return Response.ok(resp).build();
    }
    
    // Deletes every standalone comment of the issue; the DELETE_ALL check needs read-write access
    // but no comment id.
    @RequiresXsrfCheck
    @DELETE
    @Path("/{issueIdOrKey}/comments")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response deleteComments(@PathParam("issueIdOrKey") final String issueIdOrKey) throws Exception {
        DvRestCommentResponse resp = new DvRestCommentResponse(true);

        try {
            CommentCheckData cd = checkUserIssueComment(resp, issueIdOrKey, null, null, COMMENT_CHECK_TYPE.DELETE_ALL);
            if (cd == null)
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
            
            // Comments are deleted in sequence; if one throws, those already deleted stay deleted
            // and the request answers 500.
            VaultComment[] vcs = ao.getVaultCommentsByIssue(cd.issue.getId());
            if (vcs != null && vcs.length > 0)
                for (VaultComment vc : vcs)
                    ao.deleteVaultComment(vc);
        } catch (Exception e) {
            resp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            resp.wasSuccessful = false;
            LOG.error("Exception " + resp.errorMessage);
            return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }

        return Response.ok(resp).build();
    }

    // Returns one vault comment; the GET check needs only view rights, a comment id, and a comment
    // that belongs to the issue in the path.
    @RequiresXsrfCheck
    @GET
    @Path("/{issueIdOrKey}/comments/{commentId}")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getComment(@PathParam("issueIdOrKey") final String issueIdOrKey, @PathParam("commentId") final Long commentId) throws Exception {
        DvRestCommentResponse resp = new DvRestCommentResponse(true);
        
        try {
            CommentCheckData cd = checkUserIssueComment(resp, issueIdOrKey, commentId, null, COMMENT_CHECK_TYPE.GET);
            if (cd == null)
                return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
            
            resp.setCommentDetails(cd.vc);
        } catch (Exception e) {
            resp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            resp.wasSuccessful = false;
            LOG.error("Exception " + resp.errorMessage);
            return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }

        return Response.ok(resp).build();
    }

    // Lists the standalone comments of the issue; on success the reply uses a separate list
    // response type, on failure the single-comment response carries the error.
    @RequiresXsrfCheck
    @GET
    @Path("/{issueIdOrKey}/comments")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces({MediaType.APPLICATION_JSON})
    public Response getComments(@PathParam("issueIdOrKey") final String issueIdOrKey) throws Exception {
        DvRestCommentResponse resp = new DvRestCommentResponse(true);

        try {
            CommentCheckData cd = checkUserIssueComment(resp, issueIdOrKey, null, null, COMMENT_CHECK_TYPE.GET_ALL);
            // The list response is returned only when the check succeeds; otherwise control falls
            // through to the error reply below.
            if (cd != null) {
                DvRestCommentsResponse resp2 = new DvRestCommentsResponse(true);
                resp2.setCommentDetails(ao.getVaultCommentsByIssue(cd.issue.getId()));
                return Response.ok(resp2).build();
            }
        } catch (Exception e) {
            resp.errorMessage = ExceptionUtil.getMessageAndStack(e);
            resp.wasSuccessful = false;
            LOG.error("Exception " + resp.errorMessage);
            return Response.ok(resp).status(HttpURLConnection.HTTP_INTERNAL_ERROR).build();
        }
        // Reached only after a failed check, which has set the message and status on resp.
        return Response.ok(resp).status((null == resp.httpStatus) ? HttpURLConnection.HTTP_BAD_REQUEST : resp.httpStatus.intValue()).build();
    }

    // Carries the result of a successful comment check: the resolved issue, and the comment for
    // single-item check types (null for CREATE, GET_ALL and DELETE_ALL).
    private class CommentCheckData {
        public Issue issue;
        public VaultComment vc;
    }

    // Selects which checks checkUserIssueComment applies: GET and GET_ALL need only view rights,
    // CREATE and the bulk types need no comment id, and only CREATE and UPDATE need comment text.
    static enum COMMENT_CHECK_TYPE {CREATE, DELETE, DELETE_ALL, UPDATE, GET, GET_ALL}
    
    // Runs the same ordered checks as the attachment check, without the conversion setting but
    // with the standalone-comments setting; the first failure sets message and status on resp,
    // clears wasSuccessful and returns null.
    private CommentCheckData checkUserIssueComment(DvRestCommentResponse resp, String issueIdOrKey, Long commentId, String comment, COMMENT_CHECK_TYPE checkType) {
        CommentCheckData cd = new CommentCheckData();
        cd.issue = StringUtils.isNumeric(issueIdOrKey) ? issueManager.getIssueObject(Long.parseLong(issueIdOrKey)) : issueManager.getIssueByKeyIgnoreCase(issueIdOrKey);
        if (!jac.isLoggedInUser()) {
            resp.errorMessage = i18n.getText("documentvault.rest.mustBeLoggedIn");
            resp.httpStatus = HttpURLConnection.HTTP_UNAUTHORIZED;
        } else if (cd.issue == null) {
            resp.errorMessage = StringUtils.replace(i18n.getText("documentvault.rest.invalidIssueKeyId"), "{0}", (issueIdOrKey == null) ? "NULL" : issueIdOrKey);
            resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        } else if (!GeneralUtils.canUserSeeDocumentVault(licenseUtil, grUtil, ao, ps, jac.getLoggedInUser(), cd.issue)
                || checkType != COMMENT_CHECK_TYPE.GET && checkType != COMMENT_CHECK_TYPE.GET_ALL
                && !grUtil.userCanAccessDocumentVault(cd.issue, jac.getLoggedInUser()).getReadWrite()) {
            resp.errorMessage = i18n.getText("documentvault.rest.userDoesNotHaveAccess");
            resp.httpStatus = HttpURLConnection.HTTP_UNAUTHORIZED;
        } else if (!ps.getPluginSettingAsBoolean("DocVault", "showStandaloneComments", true)) {
            resp.errorMessage = i18n.getText("documentvault.rest.commentsDisabled");
            resp.httpStatus = HttpURLConnection.HTTP_UNAUTHORIZED;
        } else if (checkType != COMMENT_CHECK_TYPE.CREATE && checkType != COMMENT_CHECK_TYPE.GET_ALL && checkType != COMMENT_CHECK_TYPE.DELETE_ALL && commentId == null) {
            resp.errorMessage = i18n.getText("documentvault.rest.commentIdRequired");
            resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        } else if (checkType != COMMENT_CHECK_TYPE.DELETE && checkType != COMMENT_CHECK_TYPE.GET && checkType != COMMENT_CHECK_TYPE.GET_ALL && checkType != COMMENT_CHECK_TYPE.DELETE_ALL && StringUtils.isBlank(comment)) {
            resp.errorMessage = i18n.getText("documentvault.rest.commentMissing");
            resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
        } else if (checkType == COMMENT_CHECK_TYPE.CREATE || checkType == COMMENT_CHECK_TYPE.GET_ALL || checkType == COMMENT_CHECK_TYPE.DELETE_ALL)
            return cd;
        else {
            cd.vc = ao.getVaultComment(commentId);
            if (cd.vc == null) {
                resp.errorMessage = StringUtils.replace(StringUtils.replace(i18n.getText("documentvault.rest.commentForIssueCommentIdNotFound"), "{0}", issueIdOrKey), "{1}", commentId.toString());
                resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            } else if (StringUtils.isNumeric(issueIdOrKey) ? !issueIdOrKey.equals(Long.toString(cd.vc.getIssueId())) : !issueIdOrKey.equalsIgnoreCase(cd.vc.getIssueKey())) {
                resp.errorMessage = StringUtils.replace(StringUtils.replace(i18n.getText("documentvault.rest.commentForIssueCommentIdNotFound"), "{0}", issueIdOrKey), "{1}", commentId.toString());
                resp.httpStatus = HttpURLConnection.HTTP_BAD_REQUEST;
            } else {
                return cd;
            }
        }
        resp.wasSuccessful = false;
        return null;
    }
    
    // Public lookup of a localized message by key through the helper obtained in the constructor;
    // addAttachment uses it for the file-type error message.
    public String getText(String key) {
        return i18n.getText(key);
    }
}
