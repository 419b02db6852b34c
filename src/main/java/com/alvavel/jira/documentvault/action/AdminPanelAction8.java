/*
 * Backs a Jira admin settings page for the vault. Each run of execute checks login, the XSRF token
 * and admin rights, then loads the stored attachment mode. On a POST it writes each submitted form
 * field either to the AO parameter store or to plugin settings under "DocVault". Group pickers are
 * synced against stored VaultGroup rows by updateGroupsForScope, while role and custom-field
 * choices are saved as comma-joined strings. The getters read the same keys back for the page, so
 * a key written in execute must match the key its getter reads.
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.GroupScopes;
import com.alvavel.jira.documentvault.ao.VaultGroup;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.types.JiraAttachmentFunctionality;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.PermissionUtils;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import webwork.action.ServletActionContext;

public class AdminPanelAction8 extends JiraWebActionSupport {

    private static final String ON = "on";
	private static final long serialVersionUID = 1L;
	
	/**
	 * Custom field type keys whose fields may be offered as read-write user sources;
	 * getUserCustomFields keeps only fields whose type key is in this set.
	 */
	public static final Set<String> CF_USER_KEYS =new HashSet<String>(Arrays.asList("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker",
	  		"com.atlassian.jira.plugin.system.customfieldtypes:userpicker",
	  		"com.atlassian.servicedesk:sd-request-participants"
	  		));
	/**
	 * Group picker type keys; getGroupCustomFields filters all custom fields against this set the
	 * same way.
	 */
	public static final Set<String> CF_GROUP_KEYS =new HashSet<String>(Arrays.asList("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker",
	  		"com.atlassian.jira.plugin.system.customfieldtypes:grouppicker"
	  		));

	private final ProjectRoleManager prm;
    private final AoService ao;
    private final PluginSettings ps;
    private final LicenseUtil licenseUtil;
    
    /**
     * Set only inside execute: first from "jiraAttachmentMode" (default SHOW_ATTACHMENTS), then
     * from the submitted mode on POST. The three attachment-mode getters compare against it, so
     * all three return false until execute has run.
     */
    private JiraAttachmentFunctionality jiraAttachmentFunctionality;

    public AdminPanelAction8(AoService ao, LicenseUtil licenseUtil, ProjectRoleManager prm, PluginSettings ps) {
    	this.ao=ao;
    	this.licenseUtil=licenseUtil;
    	this.prm=prm;
    	this.ps=ps;
    }

    @RequiresXsrfCheck
	@Override
	public String execute() throws Exception {
		// The login, non-GET token and admin checks run before the stored mode is read and before
		// any write, so whatever they do on failure happens first.
		HttpServletRequest req = ServletActionContext.getRequest();
        PermissionUtils.validateForLoggedIn();
        PermissionUtils.validateNonGetParametersAtlToken(req);
        PermissionUtils.validateIsJiraAdmin();
        // Loaded on GET too, so the page shows the saved mode; on POST it is the baseline the
        // submitted mode is compared with.
        jiraAttachmentFunctionality=JiraAttachmentFunctionality.valueOf(ao.getParameterValue("jiraAttachmentMode", "SHOW_ATTACHMENTS"));

        // Only a POST changes anything; a GET falls straight through to "success" and the page
        // renders the current values through the getters.
        if("POST".equalsIgnoreCase(req.getMethod())) {
	        String[] aGroups=req.getParameterValues("dv_groupAccessPicker");
	        // Each call makes the stored groups of one scope equal the picker's selection. An
	        // empty picker sends no parameter, so the array is null and every stored group of that
	        // scope is deleted.
	        updateGroupsForScope(aGroups,GroupScopes.READ_WRITE);

	        String[] roGroups=req.getParameterValues("dv_groupReadOnlyPicker");
	        updateGroupsForScope(roGroups,GroupScopes.READ_ONLY);

	        String[] rwRoles=req.getParameterValues("dv_readWriteRoles");
	        // StringUtils.join returns null for a null array, so clearing all roles stores null.
	        // Selecting roles 10002 and 10003 stores "10002,10003", which getReadWriteRoles splits
	        // back into two Long values.
	        ps.setPluginSettings("DocVault",Constants.getPsGlobalRwAccess(),StringUtils.join(rwRoles,','));
	        
	        String[] roRoles=req.getParameterValues("dv_readOnlyRoles");
	        ps.setPluginSettings("DocVault",Constants.getPsGlobalRoAccess(),StringUtils.join(roRoles,','));
	        
	        String[] rwUserCf=req.getParameterValues("dv_readWriteUserCf");
	        ps.setPluginSettings("DocVault",Constants.getPsGlobalUserCfRwAccess(),StringUtils.join(rwUserCf,','));

	        String[] rwGroupCf=req.getParameterValues("dv_readWriteGroupCf");
	        ps.setPluginSettings("DocVault",Constants.getPsGlobalGroupCfRwAccess(),StringUtils.join(rwGroupCf,','));

            // A checked HTML checkbox submits "on" and an unchecked one submits nothing, so a
            // missing parameter reads as false.
            boolean showStandaloneComments="on".equalsIgnoreCase(req.getParameter("dv_showStandaloneComments"));
            ps.setPluginSettings("DocVault","showStandaloneComments",showStandaloneComments);

            boolean showNoAccessPanel="on".equalsIgnoreCase(req.getParameter("dv_showNoAccessPanel"));
            ps.setPluginSettings("DocVault","showNoAccessPanel",showNoAccessPanel);

            String noAccessMessage=req.getParameter("dv_noAccessMessage");
            ps.setPluginSettings("DocVault","noAccessMessage",noAccessMessage);

	        boolean userIsReporter="on".equalsIgnoreCase(req.getParameter("dv_issueReporter"));
	        boolean userIsAssignee="on".equalsIgnoreCase(req.getParameter("dv_issueAssignee"));
	        boolean userIsCreator="on".equalsIgnoreCase(req.getParameter("dv_issueCreator"));

	        boolean activateInProjects="on".equalsIgnoreCase(req.getParameter("dv_activateInProjects"));

			boolean sendEmailToReadWriteOnAttach="on".equalsIgnoreCase(req.getParameter("dv_sendEmailToReadWriteUsersOnAttach"));
			boolean sendEmailToReadOnlyOnAttach="on".equalsIgnoreCase(req.getParameter("dv_sendEmailToReadOnlyUsersOnAttach"));
			boolean sendEmailToAssigneeOnAttach="on".equalsIgnoreCase(req.getParameter("dv_sendEmailToAssigneeOnAttach"));
	        String issueVisibility=req.getParameter("dv_visibilityOnIssue");

	        ao.setParameterBooleanValue("includeUserThatIsIssueReporter", userIsReporter);
	        ao.setParameterBooleanValue("includeUserThatIsIssueAssignee", userIsAssignee);
	        ao.setParameterBooleanValue("includeUserThatIsIssueCreator", userIsCreator);

	        ao.setParameterBooleanValue("activateInProjects", activateInProjects);

	        ao.setParameterBooleanValue("sendEmailToReadWriteUsersOnAttach", sendEmailToReadWriteOnAttach);
	        ao.setParameterBooleanValue("sendEmailToReadOnlyUsersOnAttach", sendEmailToReadOnlyOnAttach);
	        ao.setParameterBooleanValue("sendEmailToAssigneeOnAttach", sendEmailToAssigneeOnAttach);

	        // Passes "ATTACH", the same value getVisibilityOnIssue falls back to when nothing is
	        // stored.
	        ao.setParameterValue("visibilityOnIssueTab", issueVisibility, "ATTACH");

	        String jiraAttachments=req.getParameter("dv_JIRAAttachments");
	        // The submitted mode name is parsed into the enum. It is written only when it differs
	        // from the loaded mode, and the field is updated so the rendered page shows the new
	        // mode.
	        JiraAttachmentFunctionality jaf=JiraAttachmentFunctionality.valueOf(jiraAttachments);
	        if(jiraAttachmentFunctionality.equals(jaf)==false) {
				jiraAttachmentFunctionality=jaf;
		        ao.setParameterValue("jiraAttachmentMode", jaf.toString(), "SHOW_ATTACHMENTS");
			}

	        // convertToJiraAttach is kept only in MERGE_ATTACHMENTS_WITH_DV mode; any other mode
	        // resets it to false even when the box was ticked.
	        if(jaf==JiraAttachmentFunctionality.MERGE_ATTACHMENTS_WITH_DV) {
		        boolean convert="on".equalsIgnoreCase(req.getParameter("dv_convertToJiraAttach"));
		        ao.setParameterBooleanValue("convertToJiraAttach", convert);
	        } else {
	        	ao.setParameterBooleanValue("convertToJiraAttach", false);
	        }

	        boolean allowCommentAttach="on".equalsIgnoreCase(req.getParameter("dv_allowCommentAttach"));
	        // Comment attachments are forced off in SHOW_ATTACHMENTS mode, whatever the checkbox
	        // says.
	        if(jaf==null || "SHOW_ATTACHMENTS".equals(jaf.toString())) allowCommentAttach=false;
	        ao.setParameterBooleanValue("allowCommentAttach", allowCommentAttach);

	        // Both lists are normalised by cleanList before saving, e.g. " PDF,,Exe " becomes
	        // "pdf,exe".
	        String blacklist=cleanList(req.getParameter("blacklist"));
	        String whitelist=cleanList(req.getParameter("whitelist"));
	        ao.setParameterValue("extensionBlacklist", blacklist);
	        ao.setParameterValue("extensionWhitelist", whitelist);

	        boolean exclBlankExts="on".equalsIgnoreCase(req.getParameter("dv_exclBlankExtns"));
	        ao.setParameterBooleanValue("excludeBlankExtensions", exclBlankExts);
	        
	        // Trims surrounding whitespace from the URL; a missing parameter stays null.
	        String webhookUrl=StringUtils.strip(req.getParameter("webhookUrl"));
	        ao.setParameterValue("webhookUrl", webhookUrl);
	        
	        String toggleDisplay=req.getParameter("dv_toggleDisplay");
	        // Unlike the checkboxes above, this compares against "true", so the form must send
	        // "true" to enable the toggle.
	        ao.setParameterBooleanValue("toggleVisibilityOnIssueTab", "true".equalsIgnoreCase(toggleDisplay));
	        
	        String tfField=req.getParameter("dv_toggleField");
	        ao.setParameterValue("toggleField", tfField);
	        
	        String[] tfGroups=req.getParameterValues("dv_toggleFieldGroups");
	        updateGroupsForScope(tfGroups,GroupScopes.TOGGLE);
	        
	        String[] toggleRoles=req.getParameterValues("dv_toggleFieldRoles");
	        ps.setPluginSettings("DocVault",Constants.getPsGlobalToggleRoleAccess(),StringUtils.join(toggleRoles,','));
            
            // Blank or whitespace-only text is stored as null, and getTextToAppend then falls back
            // to "".
            String textToAppend=StringUtils.stripToNull(req.getParameter("textToAppend"));
            ao.setParameterValue("textToAppend", textToAppend);
        }
		return "success";
	}

	@Override
    protected void doValidation() {
        // Runs separately from the admin checks in execute: a caller who is not a system admin
        // gets an error message and a 401 status on the response.
        if (!PermissionUtils.isJiraSystemAdmin()) {
            addErrorMessage("Unauthorized ");
            HttpServletResponse resp = ServletActionContext.getResponse();
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * Replaces the "~D~" placeholder in the text with "${".
     */
    public String addInVelocityVars(String text) {
    	// Example: "Hello ~D~user}" becomes "Hello ${user}". A null text returns null.
    	return StringUtils.replace(text, "~D~", "${");
    }

	/**
	 * Scans every custom field and keeps those whose type key is this plugin's display-field type,
	 * in the manager's order.
	 */
	public List<CustomField> getValidCustomFields() {
    	List<CustomField> dvCfs=new ArrayList<CustomField>();
    	
    	List<CustomField> allCfs=ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
    	for(CustomField cf:allCfs) {
    		if("com.alvavel.jira.documentvault:document-vault-display-field".equals(cf.getCustomFieldType().getKey())) dvCfs.add(cf);
    	}
    	
		return dvCfs;
	}

    /**
     * Syncs one scope. Stored rows are indexed by group name; each submitted name found in the
     * index is removed (kept), each name not found is created, and whatever is left is deleted.
     * Example: stored {a, b} with submitted {b, c} creates c and deletes a.
     */
    private void updateGroupsForScope(String[] aGroups,GroupScopes groupScope)  {
		String scope=groupScope.toString();
    	VaultGroup[] vags=ao.getVaultAccessGroups(scope);
    	Map<String,VaultGroup> vagNames=new HashMap<String, VaultGroup>();
    	List<String> vagsToAdd=new ArrayList<String>();
    	for(VaultGroup vag:vags) {
    		vagNames.put(vag.getAccessGroup(),vag);
    	}
    	if(aGroups!=null) {
	    	for(String group:aGroups) {
	    		// remove returns the stored row when the name already exists; removing it keeps it
	    		// out of the deletion pass below.
	    		if(vagNames.remove(group)==null) {
	    			vagsToAdd.add(group);
	    		}
	    	}
	    	for(String vag:vagsToAdd) {
	    		ao.createVaultAccessGroup(scope,vag);
	    	}
    	}
    	// all that remains in vagNames should be deleted
    	for(VaultGroup toDel:vagNames.values()) {
    		ao.deleteVaultAccessGroup(toDel);
    	}
	}
    
    public String cleanList(String list) {
    	// remove extra commas 
    	list=StringUtils.join(StringUtils.stripAll(StringUtils.split(list,',')),',');
    	return list == null ? list : list.toLowerCase();
	}
    
    public boolean isLicensed() {
    	return licenseUtil.isLicensed();
    }
    
    public List<ProjectRole> getProjectRoles() {
    	Collection<ProjectRole> roleColl=prm.getProjectRoles();
    	// Reuses the manager's collection when it is already a List; otherwise copies it into an
    	// ArrayList.
    	List<ProjectRole> roles=(roleColl instanceof List<?> ? (List<ProjectRole>) roleColl : new ArrayList<ProjectRole>(roleColl));
    	return roles;
    }

	public List<String> getVaultReadWriteGroups() {
    	return getVaultGroups(GroupScopes.READ_WRITE.toString());
	}
	
	public List<String> getVaultToggleGroups() {
    	return getVaultGroups(GroupScopes.TOGGLE.toString());
	}
	
	public Set<Long> getVaultToggleRoles() {
        Set<Long> results = new HashSet<>();
        // Same parsing as the read-write and read-only role getters. An unset setting gives an
        // empty set, and each comma-separated token is parsed as a Long role ID, e.g.
        // "10002,10003" gives {10002, 10003}.
        String roles=ps.getPluginSetting("DocVault",Constants.getPsGlobalToggleRoleAccess(),null);
        String[] roleArr=StringUtils.split(roles,',');
        if(roleArr!=null && roleArr.length>0) {
            for(String role:roleArr) {
            	results.add(Long.parseLong(role));
            }
        }
    	return results;
	}

	public List<String> getVaultReadOnlyGroups() {
    	return getVaultGroups(GroupScopes.READ_ONLY.toString());
	}
	
	/**
	 * Returns the group names stored for the scope, in the order the store returns them.
	 */
	public List<String> getVaultGroups(String scope) {
    	VaultGroup[] vags=ao.getVaultAccessGroups(scope);
    	List<String> results = new ArrayList<String>();
    	for(VaultGroup vag:vags) {
    		results.add(vag.getAccessGroup());
    	}
    	return results;
	}

	public List<CustomField> getGroupCustomFields() {
		List<CustomField> cfs=ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
    	List<CustomField> result=new ArrayList<CustomField>();
    	for(CustomField cf:cfs) {
    		CustomFieldType<?, ?> cft=cf.getCustomFieldType();
    		if(CF_GROUP_KEYS.contains(cft.getKey())) {
    			result.add(cf);
    		}
    	}
		return result;
	}
	
	public List<CustomField> getUserCustomFields() {
		List<CustomField> cfs=ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
    	List<CustomField> result=new ArrayList<CustomField>();
    	for(CustomField cf:cfs) {
    		CustomFieldType<?, ?> cft=cf.getCustomFieldType();
    		if(CF_USER_KEYS.contains(cft.getKey())) {
    			result.add(cf);
    		}
    	}
		return result;
	}

	public Set<Long> getReadWriteRoles() {
    	Set<Long> results = new HashSet<>();
        String roles=ps.getPluginSetting("DocVault",Constants.getPsGlobalRwAccess(),null);
        String[] roleArr=StringUtils.split(roles,',');
        if(roleArr!=null && roleArr.length>0) {
            for(String role:roleArr) {
            	results.add(Long.parseLong(role));
            }
        }
    	return results;
    }	
	
	public Set<Long> getReadOnlyRoles() {
    	Set<Long> results = new HashSet<>();
        String roles=ps.getPluginSetting("DocVault",Constants.getPsGlobalRoAccess(),null);
        String[] roleArr=StringUtils.split(roles,',');
        if(roleArr!=null && roleArr.length>0) {
            for(String role:roleArr) {
            	results.add(Long.parseLong(role));
            }
        }
    	return results;
    }
	
	public Set<String> getRWUserCfs() {
    	Set<String> results = new HashSet<>();
        // Custom field IDs are kept as strings, unlike role IDs, which are parsed to Long.
        String cfs=ps.getPluginSetting("DocVault",Constants.getPsGlobalUserCfRwAccess(),null);
        String[] cfArr=StringUtils.split(cfs,',');
        if(cfArr!=null && cfArr.length>0) {
            for(String cf:cfArr) {
            	results.add(cf);
            }
        }
    	return results;
    }
	
    public Set<String> getRWGroupCfs() {
    	Set<String> results = new HashSet<>();
        String cfs=ps.getPluginSetting("DocVault",Constants.getPsGlobalGroupCfRwAccess(),null);
        String[] cfArr=StringUtils.split(cfs,',');
        if(cfArr!=null && cfArr.length>0) {
            for(String cf:cfArr) {
            	results.add(cf);
            }
        }
    	return results;
    }
    

	public boolean isConvertToJiraAttach() {
		return ao.getParameterBooleanValue("convertToJiraAttach");
	}
	
	public String getBlacklist() {
		// Returns "" when no list has been saved; cleanList stores lowercase comma-separated
		// extensions.
		return ao.getParameterValue("extensionBlacklist", "");
	}
	
	public String getWhitelist() {
		return ao.getParameterValue("extensionWhitelist", "");
	}

	public boolean isExcludeBlankExtensions() {
		return ao.getParameterBooleanValue("excludeBlankExtensions");
	}
	
	public String getWebhookUrl() {
		return ao.getParameterValue("webhookUrl","");
	}
	
	public String getTextToAppend() {
		return ao.getParameterValue("textToAppend","");
	}

	public boolean isAllowCommentAttach() {
		return ao.getParameterBooleanValue("allowCommentAttach");
	}

	public boolean isIncludeUserIssueReporter() {
		return ao.getParameterBooleanValue("includeUserThatIsIssueReporter");
	}

	public boolean isIncludeUserIssueAssignee() {
		return ao.getParameterBooleanValue("includeUserThatIsIssueAssignee");
	}

	public boolean isIncludeUserIssueCreator() {
		return ao.getParameterBooleanValue("includeUserThatIsIssueCreator");
	}

	public boolean isActivateInProjects() {
		return ao.getParameterBooleanValue("activateInProjects");
	}
	
	public boolean isSendEmailToReadWriteUsersOnAttach() {
		return ao.getParameterBooleanValue("sendEmailToReadWriteUsersOnAttach");
	}
	
	public boolean isSendEmailToReadOnlyUsersOnAttach() {
		return ao.getParameterBooleanValue("sendEmailToReadOnlyUsersOnAttach");
	}
	
	public boolean isSendEmailToAssigneeOnAttach() {
		return ao.getParameterBooleanValue("sendEmailToAssigneeOnAttach");
	}

	public String getVisibilityOnIssue() {
		return ao.getParameterValue("visibilityOnIssueTab", "ATTACH");
	}
	
	public boolean isToggleDisplay() {
		return ao.getParameterBooleanValue("toggleVisibilityOnIssueTab");
	}
	
	public String getToggleField() {
		return ao.getParameterValue("toggleField","");
	}
	
	public boolean isMergeAttachmentsInDv() {
		// These three mode getters read the field set in execute rather than the store.
		return JiraAttachmentFunctionality.MERGE_ATTACHMENTS_WITH_DV.equals(jiraAttachmentFunctionality);
	}
	
	public boolean isTurnOffAttachments() {
		return JiraAttachmentFunctionality.TURN_OFF_ATTACHMENTS.equals(jiraAttachmentFunctionality);
	}
	
	public boolean isShowAttachments() {
		return JiraAttachmentFunctionality.SHOW_ATTACHMENTS.equals(jiraAttachmentFunctionality);
	}

	public boolean isShowStandaloneComments() {
		// Defaults to true when unset, while showNoAccessPanel defaults to false.
		return ps.getPluginSettingAsBoolean("DocVault","showStandaloneComments", true);
	}

	public boolean isShowNoAccessPanel() {
		return ps.getPluginSettingAsBoolean("DocVault","showNoAccessPanel", false);
	}

	public String getNoAccessMessage() {
		return ps.getPluginSetting("DocVault","noAccessMessage", "");
	}
}
