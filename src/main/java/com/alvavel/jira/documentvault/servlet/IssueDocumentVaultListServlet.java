/*
 * Renders an issue's document vault list as an HTML fragment from a Velocity template, for a
 * logged-in user on a licensed instance who has vault access. doGet checks the license, the user
 * and access through shouldDownload. It then builds a fresh copy of the servlet that holds the
 * issue id and issue, so that one request's issue lives on that copy rather than on the servlet
 * object. getVelocityParams passes that copy to the template as both "action" and "provider". The
 * template then calls back the public helpers, such as getIssueDocumentDetails,
 * getIssueCommentDetails and getNoAccessText, which read the copy's issue fields.
 */
package com.alvavel.jira.documentvault.servlet;

import com.atlassian.gzipfilter.org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.http.JiraHttpUtils;
import com.atlassian.jira.util.mime.MimeManager;
import com.atlassian.seraph.util.RedirectUtils;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultComment;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.tabpanel.IssueCommentDetails;
import com.alvavel.jira.documentvault.tabpanel.IssueDocumentDetails;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.types.JiraAttachmentFunctionality;
import com.alvavel.jira.documentvault.utils.ExceptionUtil;
import com.alvavel.jira.documentvault.utils.GroupRoleAccess;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.RendererUtils;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import webwork.config.Configuration;

public class IssueDocumentVaultListServlet extends HttpServlet {
    
    private static final Logger LOG = Logger.getLogger(IssueDocumentVaultListServlet.class);
    /**
     * Default list template; TEMPLATE_SD is used instead whenever the request carries a non-blank
     * isSd parameter.
     */
    private static final String TEMPLATE = "/templates/com.alvavel.jira.documentvault/tabpanels/issue-document-vault-list.vm";
    private static final String TEMPLATE_SD = "/templates/com.alvavel.jira.documentvault/tabpanels/issue-document-vault-list-sd.vm";

    /**
     * Logged-in users are forwarded to this page by redirectForSecurityBreach; anyone else is sent
     * to the login URL.
     */
    private static final String SECURE_VIEWS_SECURITYBREACH_JSP = "/secure/views/securitybreach.jsp";
    
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final DateTimeFormatter dateTimeFormatter;
    private final LicenseUtil licenseUtil;
    private final AoService aoService;
    private final MimeManager mimeManager;
    private final IssueManager issueManager;
    private final AttachmentManager attachmentManager;
    private final VaultAccessUtil grUtil;
    private final PluginSettings ps;
    private final RendererUtils ru;
    
    /**
     * Stays 0 with issue null until doGet's per-request copy or setIssue fills both; isEditable
     * and rendererText use issue directly, so it must be set before the template runs.
     */
    private long issueId = 0;
    private Issue issue = null;
    private final JiraAuthenticationContext jac;

    public IssueDocumentVaultListServlet(AoService aoService, TemplateRenderer renderer, 
    		UserManager userManager, DateTimeFormatter dateTimeFormatter, 
    		LicenseUtil licenseUtil, IssueManager issueManager, 
    		AttachmentManager attachmentManager, JiraAuthenticationContext jac, 
    		VaultAccessUtil grUtil, PluginSettings ps, RendererUtils ru) {
        this.renderer = renderer;
        this.userManager = userManager;
        this.dateTimeFormatter = dateTimeFormatter;
        this.licenseUtil = licenseUtil;
        this.aoService = aoService;
        this.issueManager = issueManager;
        // Unlike the other collaborators, MimeManager is fetched from ComponentAccessor, not
        // passed into the constructor.
        this.mimeManager = ComponentAccessor.getComponent(MimeManager.class);
        this.attachmentManager = attachmentManager;
        this.jac = jac;
        this.grUtil = grUtil;
        this.ps = ps;
        this.ru = ru;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The license is checked before anything else, so an unlicensed instance only gets the
        // localized message written at the end of this method.
        if (licenseUtil.isLicensed()) {
            String issueIdStr = req.getParameter("issueId");
            ApplicationUser user = jac.getLoggedInUser();
            // Returns before the issueId parameter is parsed, so anonymous callers never reach the
            // issue lookup.
            if (user == null) {
            	redirectForSecurityBreach(req, resp);
            	return;
            }
            // Only blankness is tested, so isSd=false still selects the service desk template.
            boolean isSd = StringUtils.isNotBlank(req.getParameter("isSd"));
            
            // A missing issueId makes getParameter return null, and a non-numeric one also fails
            // here; both throw NumberFormatException before any output is written.
            long requestIssueId = Long.parseLong(issueIdStr);
    	    Issue requestIssue = issueManager.getIssueObject(requestIssueId);
            if (shouldDownload(jac.getLoggedInUser(), requestIssue)) {
            	// This copy shares every collaborator with this servlet but gets its own issueId
            	// and issue, which the template helpers read while rendering.
            	IssueDocumentVaultListServlet view = new IssueDocumentVaultListServlet(aoService, renderer,
            			userManager, dateTimeFormatter, licenseUtil, issueManager,
            			attachmentManager, jac, grUtil, ps, ru);
            	view.issueId = requestIssueId;
            	view.issue = requestIssue;
            	try {
					// A RenderingException is only logged, so part of the template may already
					// have been written to the response.
					renderer.render(isSd?TEMPLATE_SD:TEMPLATE, view.getVelocityParams(), resp.getWriter());
				} catch (RenderingException e) {
					LOG.error(e.getMessage(), e);
					e.printStackTrace();
				}
            }
            else {
            	// The refusal is written as an inline HTML fragment; no error status is set here.
            	resp.getWriter().append("<div style='color:red'>You are not authorised to do this!</div>"); 
            }
        } else {
            resp.getWriter().append("<div style='color:red'>" + getText("documentvault.licenseIsNoLongerValid") + "</div>");
        }
    }
    
	/**
	 * Uses the admin-configured noAccessMessage when one is set and otherwise the localized
	 * default. A configured message is rendered as a Velocity fragment that can use
	 * $totalAttachments, $dvAttachments and $jiraAttachments.
	 */
	public String getNoAccessText() {
		String nam = ps.getPluginSetting("DocVault", "noAccessMessage", "");
		if (StringUtils.isBlank(nam))
		{
			return getText("documentvault.noAccessMessage");
		}
		else
		{
		    int dvDocs = 0;
		    int jiraDocs = 0;
		    int totalAttachments = 0;
        	// Example: in merge mode with 3 vault files and 2 Jira attachments, total is 5, dv 3
        	// and jira 2. Outside merge mode the list holds only vault files, so jira stays 0.
        	List<IssueDocumentDetails> docs = getIssueDocumentDetails();
        	if (docs != null && docs.size() > 0)
        	{
		        // return total nos. of DV attachments and JIRA attachments to velocity template
		        totalAttachments = docs.size();
		        for(IssueDocumentDetails doc : docs)
		        {
		            if (doc.isDvAttachment())
		            {
		                ++dvDocs;
		            }
		            else
		            {
		                ++jiraDocs;
		            }
		        }
        	}
	        
	        Map<String, Object> map = new HashMap<String, Object>();
	        map.put("totalAttachments", totalAttachments);
	        map.put("dvAttachments", dvDocs);
	        map.put("jiraAttachments", jiraDocs);
	        
			// If rendering fails, the exception text is shown in place of the message rather than
			// propagated.
			try {
				nam = renderVelocityString(map, nam);
			} catch (Exception e) {
				nam = ExceptionUtil.getMessage(e);
			}
			
			return nam;

		}
	}
	
	/**
	 * Returns "" for blank template text and also when rendering throws; the failure is only
	 * logged.
	 */
	public String renderVelocityString(Map<String, Object> map, String vmText) {
		String msg = "";
		if (StringUtils.isNotBlank(vmText)) {
			try {
				msg = renderer.renderFragment(vmText, map);
			} catch (Exception e) {
				LOG.error(ExceptionUtil.getMessageAndStack(e));
				e.printStackTrace();
			}
		}

		return msg;		
	}	    
    
    /**
     * Access needs a license, a user, a vault grant on the issue, and a visibilityOnIssueTab
     * setting of ATTACH or TAB, which defaults to ATTACH. Any other value denies access. After
     * that, the vault must also be active for the issue's project key and issue type.
     */
    private boolean shouldDownload(ApplicationUser user, Issue issue) {
        if (licenseUtil.isLicensed() && 
        		user != null && 
        		grUtil.userCanAccessDocumentVault(issue, user).getHasAccess() &&
        		("ATTACH".equals(aoService.getParameterValue("visibilityOnIssueTab", "ATTACH")) || 
        		"TAB".equals(aoService.getParameterValue("visibilityOnIssueTab", "ATTACH")))) {
        	return Constants.isActiveForProjectValid(ps, aoService, issue.getProjectObject().getKey(), issue.getIssueType().getId());
        } else {
            return false;
        }
    }
    
    /**
     * Reads the logged-in user again from ComponentAccessor's authentication context, not from the
     * injected jac, to choose between forwarding and a login redirect.
     */
    private void redirectForSecurityBreach(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    	JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        if(authenticationContext.getLoggedInUser()!= null){
            RequestDispatcher rd = httpServletRequest.getRequestDispatcher(SECURE_VIEWS_SECURITYBREACH_JSP);
            JiraHttpUtils.setNoCacheHeaders(httpServletResponse);
            rd.forward(httpServletRequest, httpServletResponse);
        } else {
            httpServletResponse.sendRedirect(RedirectUtils.getLoginUrl(httpServletRequest));
        }
    }

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
	}
	
    //This is to help the Velocity template render attachment details.
    public List<IssueDocumentDetails> getIssueDocumentDetails(){
    	return getIssueDocumentDetails(this.issueId);
    }
    
    //This is to help the Velocity template render attachment details.
    public List<IssueDocumentDetails> getIssueDocumentDetails(long issueId){
        List<IssueDocumentDetails> issueDocumentDetails = new ArrayList<>();
        for (VaultFileAttachment vfa : aoService.getVaultAttachmentByIssue(issueId)) {
            issueDocumentDetails.add(new IssueDocumentDetails(vfa, mimeManager, userManager));
        }
        // In merge mode the JIRA attachments are listed together with the DV attachments, sorted by file name.
        JiraAttachmentFunctionality jaf = JiraAttachmentFunctionality.valueOf(aoService.getParameterValue("jiraAttachmentMode", JiraAttachmentFunctionality.SHOW_ATTACHMENTS.toString()));
        if(JiraAttachmentFunctionality.MERGE_ATTACHMENTS_WITH_DV.equals(jaf)){
            // Reloads the issue only when no issue is cached or the cached one belongs to another
            // id, so calls with an explicit issueId still read the right attachments.
            if (issue == null || issue.getId() != issueId)
            	issue = issueManager.getIssueObject(issueId);
            List<Attachment> jAttachments = attachmentManager.getAttachments(issue);
            for (Attachment attachment : jAttachments) {
                issueDocumentDetails.add(new IssueDocumentDetails(attachment, mimeManager, userManager));
            }
            // Null file names sort first, then names compare case-insensitively. Example: "b.txt",
            // null, "A.pdf" becomes null, "A.pdf", "b.txt".
            Collections.sort(issueDocumentDetails, new Comparator<IssueDocumentDetails>() {
                @Override
                public int compare(IssueDocumentDetails o1, IssueDocumentDetails o2) {
                    return o1.getFileName() == null && o2.getFileName() == null ? 0 :
                            o1.getFileName() == null ? -1 :
                                    o2.getFileName() == null ? 1 :
                                            o1.getFileName().compareToIgnoreCase(o2.getFileName());
                }
            });
        }
        return issueDocumentDetails;
    }

    //This is to help the Velocity template to render null date fields
    public boolean isDateSet(Date date){
        return date != null;
    }
    
    /**
     * Null text yields "", so the template can pass missing comment bodies directly; other text is
     * rendered in the context of the current issue.
     */
    public String rendererText(String text) {
    	return text == null?"":ru.renderBody(text, issue);
    }
    
    //This is to help the Velocity template render issue comment details.
    public List<IssueCommentDetails> getIssueCommentDetails(){
    	// Reads comments for the issueId set on this instance, which is 0 unless doGet's copy or
    	// setIssue filled it.
    	return getIssueCommentDetails(this.issueId);
    }
    
    //This is to help the Velocity template render issue comment details.
    public List<IssueCommentDetails> getIssueCommentDetails(long issueId){
        List<IssueCommentDetails> issueCommentDetails = new ArrayList<IssueCommentDetails>();
        for (VaultComment vc : aoService.getVaultCommentsByIssue(issueId)) {
            issueCommentDetails.add(new IssueCommentDetails(vc, userManager));
        }
        return issueCommentDetails;
    }

    //URL Encoder to help the Velocity template
    public String encode(String toEncode) throws UnsupportedEncodingException {
        // Uses form encoding, so spaces become "+": "my file.pdf" becomes "my+file.pdf".
        return URLEncoder.encode(toEncode, "UTF-8");
    }

    //This is to help the Velocity template escape Javascript.
    public String encodeJs(String toEncode) {
       // Escapes quotes, backslashes and control characters, so a value can sit inside a
       // JavaScript string literal in the template.
       return StringEscapeUtils.escapeJavaScript(toEncode);
    }

    protected Map<String, Object> getVelocityParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        // The same instance is exposed under two names, so templates can call the public helpers
        // through either $action or $provider.
        params.put("action", this);
        params.put("provider", this);
        params.put("dateFormatter", dateTimeFormatter);
        // The base URL comes from application properties, so links built in the template follow
        // the instance's configured address.
        params.put("baseurl", ComponentAccessor.getApplicationProperties().getString("jira.baseurl"));
        GroupRoleAccess access = grUtil.userCanAccessDocumentVault(issue, jac.getLoggedInUser());
        params.put("readWrite", access.getReadWrite());
        params.put("readWriteSd", access.getReadWrite()?true:grUtil.userCanAccessDocumentVault(issue, jac.getLoggedInUser()).getReadWrite());
        // Standalone comments are shown unless the plugin setting turns them off, because the
        // default is true.
        params.put("showStandaloneComments", ps.getPluginSettingAsBoolean("DocVault", "showStandaloneComments", true));
        return params;
    }
    
    public boolean isEditable() {
        // Depends on issue having been set; on a servlet object that never got an issue this
        // throws NullPointerException.
        return issue.isEditable();
    }
    
    public String getUserAvatarUrl(String userKey) {
    	ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userKey);
        // The user is resolved by key and passed both as the viewer and as the avatar owner.
        return ComponentAccessor.getAvatarService().getAvatarAbsoluteURL(user, user, Avatar.Size.SMALL).toASCIIString();
    }
    
    /**
     * Accept key, or name. Return ""/name
     */
    public String getUsername(String keyName) {
    	if (keyName == null)
    		return "";
    	// The value is tried first as a username, then as a user key; "" is returned only when
    	// neither lookup finds a user.
    	ApplicationUser user = UserUtils.getUser(keyName);
    	if (user == null) {
    		user = ApplicationUsers.byKey(keyName);
    		if (user == null)
    			return "";
    	}
    	return user.getUsername();
    }

    /**
     * Accept key, or name. Return ""/displayName
     */
    public String getDisplayName(String keyName) {
    	if (keyName == null)
    		return "";
    	// Same name-then-key lookup as getUsername, but returns the display name.
    	ApplicationUser user = UserUtils.getUser(keyName);
    	if (user == null) {
    		user = ApplicationUsers.byKey(keyName);
    		if (user == null)
    			return "";
    	}
    	return user.getDisplayName();
    }
    
    public void setIssue(Issue issue){
    	// Sets issue and issueId together so the no-argument helpers stay consistent; a null issue
    	// throws here.
    	this.issue = issue;
    	this.issueId = issue.getId();
    }
       
    public Issue getIssue(){
    	return this.issue;
    }
    
    public long getIssueId() {
    	return issueId;
    }
    
    public String getLanguage() {
    	// The language comes from the logged-in user's locale in the authentication context.
    	return this.jac.getLocale().getLanguage();
    }
    
    public String getText(String key) {
    	// Resolves keys with the current user's i18n helper, so messages follow that user's
    	// language.
    	return this.jac.getI18nHelper().getText(key);
    }
    
    public Long getMaxAttachmentSize() {
    	// Long.valueOf throws NumberFormatException when webwork.multipart.maxSize is not a plain
    	// number.
    	return Long.valueOf(Configuration.getString("webwork.multipart.maxSize"));
    }
}
