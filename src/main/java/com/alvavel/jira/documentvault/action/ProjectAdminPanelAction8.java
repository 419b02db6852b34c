/*
 * Backs the project-administration page for the document vault. For a POST, execute saves the
 * posted form into DocVault plugin settings keyed by project; for other methods it loads those
 * settings into fields the template reads. Issue types are stored as a comma list of ids but shown
 * as names, and group, role and custom field access lists are stored as comma-joined strings. The
 * project must be set through setProjectKey before execute, doValidation or any getter that reads
 * the project key. When the licence check fails nothing is loaded or saved, yet execute still
 * returns success.
 */
package com.alvavel.jira.documentvault.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.types.Constants;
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

/**
 * Action for the Document Vault panel in the project administration.
 */
public class ProjectAdminPanelAction8 extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;
    private final AoService ao;
    private final JiraAuthenticationContext jac;
    private final ProjectManager projectManager;
    private final LicenseUtil licenseUtil;
    private final ConstantsManager constantsManager;
    private final PluginSettings ps;
    private final ProjectRoleManager prm;

    /**
     * Set by setProjectKey; every read of project assumes that lookup has already happened.
     */
    private Project project;
    private boolean activatedForThisProject;
    /**
     * True when access levels are overridden. On POST it comes from the checkbox and decides what
     * updateProjectGroups and the role settings store; on GET it is derived from whether either
     * stored group setting is non-blank.
     */
    private boolean overrideAccessLevel;
    private List<String> vaultReadWriteGroups = new ArrayList<>();
    private List<String> vaultReadOnlyGroups = new ArrayList<>();

    private List<String> issueTypeList = new ArrayList<>();

    private Collection<IssueType> allIssueTypes;

    public ProjectAdminPanelAction8(final PluginSettings ps, final AoService ao, final JiraAuthenticationContext jac,
	    final LicenseUtil velocityUtil, final ProjectRoleManager prm) {
	super();
	this.ps = ps;
	this.ao = ao;
	this.projectManager = ComponentAccessor.getProjectManager();
	this.jac = jac;
	this.licenseUtil = velocityUtil;
	this.constantsManager = ComponentAccessor.getConstantsManager();
	this.prm = prm;
    }

    @RequiresXsrfCheck
    public String execute() throws Exception {
	HttpServletRequest req = ServletActionContext.getRequest();

	// Both checks run before the licence check, so they apply to licensed and unlicensed requests
	// alike.
	PermissionUtils.validateForLoggedIn();
	PermissionUtils.validateNonGetParametersAtlToken(req);

	if (this.licenseUtil.isLicensed()) {

	    if ("POST".equalsIgnoreCase(req.getMethod())) {
		// Saving requires project admin rights on this project, checked here in addition to
		// doValidation.
		PermissionUtils.validateIsProjectAdmin(this.project.getId());

		// Read parameters & process/store as necessary
		this.activatedForThisProject = Boolean.parseBoolean(req.getParameter("activatedForThisProject"));

		this.allIssueTypes = this.constantsManager.getAllIssueTypeObjects();

		// The picker posts issue type names, so types are indexed by name here to turn each name
		// into its id.
		Map<String, IssueType> typeMap = new HashMap<>();
		for (IssueType it : this.allIssueTypes) {
		    typeMap.put(it.getName(), it);
		}

		String[] issueTypeNames = req.getParameterValues("dv_issueTypePicker");
		StringBuilder itsList = new StringBuilder();
		this.issueTypeList = new ArrayList<>();
		// Unknown names are skipped. For example, picking "Bug" and "Task" with ids 1 and 3 stores
		// "1,3", while the list kept for redisplay holds the names.
		if (issueTypeNames != null && issueTypeNames.length > 0) {
		    for (String name : issueTypeNames) {
			IssueType it = typeMap.get(name);
			if (it != null) {
			    if (itsList.length() > 0) {
				itsList.append(",");
			    }
			    itsList.append(it.getId());
			    this.issueTypeList.add(it.getName());
			}
		    }
		}

		// Must be set before updateProjectGroups runs below, because that method reads the flag to
		// choose between storing the groups and storing null.
		this.overrideAccessLevel = "on".equalsIgnoreCase(req.getParameter("dv_overrideAccess"));

		this.ps.setPluginSettings("DocVault", Constants.getPsActiveKey(this.project.getKey()),
			this.activatedForThisProject);
		this.ps.setPluginSettings("DocVault", Constants.getPsIssueTypeKey(this.project.getKey()),
			itsList.toString());
		// The posted group names are also added to the field lists, so the page can redisplay them
		// after saving.
		updateProjectGroups(req.getParameterValues("dv_groupAccessPicker"),
			Constants.getPsProjectLevelAccess(this.project.getKey()), this.vaultReadWriteGroups);
		updateProjectGroups(req.getParameterValues("dv_groupReadOnlyPicker"),
			Constants.getPsProjectLevelRoAccess(this.project.getKey()), this.vaultReadOnlyGroups);

		String[] rwRoles = req.getParameterValues("dv_readWriteRoles");
		// Roles are stored as null when access is not overridden; with the override on, selecting
		// no roles also gives null, since StringUtils.join returns null for a null array.
		this.ps.setPluginSettings("DocVault", Constants.getPsProjectRwAccess(this.project.getKey()),
			!this.overrideAccessLevel ? null : StringUtils.join(rwRoles, ','));

		String[] roRoles = req.getParameterValues("dv_readOnlyRoles");
		this.ps.setPluginSettings("DocVault", Constants.getPsProjectRoAccess(this.project.getKey()),
			!this.overrideAccessLevel ? null : StringUtils.join(roRoles, ','));

		// Custom field access is stored whatever the override flag says, unlike the group and role
		// settings.
		String[] rwUserCf = req.getParameterValues("dv_readWriteUserCf");
		this.ps.setPluginSettings("DocVault", Constants.getPsProjectUserCfRwAccess(this.project.getKey()),
			StringUtils.join(rwUserCf, ','));

		String[] rwGroupCf = req.getParameterValues("dv_readWriteGroupCf");
		this.ps.setPluginSettings("DocVault", Constants.getPsProjectGroupCfRwAccess(this.project.getKey()),
			StringUtils.join(rwGroupCf, ','));

	    } else {

		// Process GETs (display)

		this.allIssueTypes = this.constantsManager.getAllIssueTypeObjects();
		// Stored settings hold ids, so the GET path indexes types by id, the reverse of the POST
		// path.
		Map<String, IssueType> typeMap = new HashMap<>();
		for (IssueType it : this.allIssueTypes) {
		    typeMap.put(it.getId(), it);
		}

		this.activatedForThisProject = this.ps.getPluginSettingAsBoolean("DocVault",
			Constants.getPsActiveKey(this.project.getKey()), false);
		String issueTypeString = this.ps.getPluginSetting("DocVault",
			Constants.getPsIssueTypeKey(this.project.getKey()), "");

		this.issueTypeList = new ArrayList<>();
		// Ids of issue types that no longer exist are left out of the displayed list.
		for (String it : StringUtils.split(issueTypeString, ",")) {
		    if (StringUtils.isNotBlank(it)) {
			IssueType itObj = typeMap.get(it);
			if (itObj != null) {
			    String name = itObj.getName();
			    this.issueTypeList.add(name);
			}
		    }
		}

		this.vaultReadWriteGroups.clear();
		String access = this.ps.getPluginSetting("DocVault",
			Constants.getPsProjectLevelAccess(this.project.getKey()), null);
		// The override shows as on when either the read-write or the read-only group setting is
		// non-blank.
		this.overrideAccessLevel = StringUtils.isNotBlank(access);

		// The NO_ACCESS marker means an override with no group selected, so it yields an empty
		// list rather than a group named after the marker.
		if (access != null && this.overrideAccessLevel && !Constants.NO_ACCESS.equals(access)) {
		    String[] aGroups = access.split(",");
		    this.vaultReadWriteGroups = Arrays.asList(aGroups);
		}

		this.vaultReadOnlyGroups.clear();
		access = this.ps.getPluginSetting("DocVault",
			Constants.getPsProjectLevelRoAccess(this.project.getKey()), null);
		// Non-short-circuit OR: the read-write result is kept, and the read-only setting can only
		// switch the flag on.
		this.overrideAccessLevel = this.overrideAccessLevel | StringUtils.isNotBlank(access);
		if (access != null && this.overrideAccessLevel && !Constants.NO_ACCESS.equals(access)) {
		    String[] aGroups = access.split(",");
		    this.vaultReadOnlyGroups = Arrays.asList(aGroups);
		}

	    }
	    // Stores the project under the attribute key named for Jira's project configuration
	    // request cache, so code reading that cache finds this project.
	    req.setAttribute(
		    "com.atlassian.jira.projectconfig.util.ServletRequestProjectConfigRequestCache:project",
		    this.project);

	}
	return "success";
    }

    @Override
    protected void doValidation() {
	// Non-admins get an error message and a 401 status; execute repeats the admin check for POSTs.
	if (!PermissionUtils.isProjectAdmin(this.project.getId())) {
	    addErrorMessage("Unauthorized ");
	    HttpServletResponse resp = ServletActionContext.getResponse();
	    resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

    }

    /**
     * Stores the selected groups under the given setting; "-1" when access is overridden but no group is selected,
     * null when access is not overridden.
     *
     */
    private void updateProjectGroups(final String[] groups, final String settingsName,
	    final List<String> groupList) {

	// Three outcomes: null when access is not overridden, NO_ACCESS when it is overridden with
	// nothing selected, and otherwise the non-blank names comma-joined. For example, {"dev", " ",
	// "qa"} stores "dev,qa" and adds both names to groupList. An array of only blank names also
	// leaves null.
	String groupString = null;
	if (this.overrideAccessLevel) {
	    if (groups == null || groups.length == 0) {
		groupString = Constants.NO_ACCESS;
	    } else {

		for (String group : groups) {
		    if (StringUtils.isNotBlank(group)) {
			groupList.add(group);
			if (groupString == null) {
			    groupString = group;
			} else {
			    groupString += ("," + group);
			}
		    }
		}

	    }
	}

	this.ps.setPluginSettings("DocVault", settingsName, groupString);
    }

    public List<ProjectRole> getProjectRoles() {
	Collection<ProjectRole> roleColl = this.prm.getProjectRoles();
	// Reuses the manager's collection when it is already a List and copies it otherwise.
	List<ProjectRole> roles = roleColl instanceof List ? (List<ProjectRole>) roleColl
		: new ArrayList<>(roleColl);
	return roles;
    }

    public Set<Long> getReadWriteRoles() {
	Set<Long> results = new HashSet<>();
	// When no roles are stored, StringUtils.split returns null and the set stays empty. For
	// example, "10002,10003" gives {10002, 10003}. A non-numeric entry makes Long.parseLong throw
	// NumberFormatException.
	String roles = this.ps.getPluginSetting("DocVault", Constants.getPsProjectRwAccess(this.getProjectKey()),
		null);
	String[] roleArr = StringUtils.split(roles, ',');
	if (roleArr != null && roleArr.length > 0) {
	    for (String role : roleArr) {
		results.add(Long.parseLong(role));
	    }
	}
	return results;
    }

    public Set<Long> getReadOnlyRoles() {
	// Same parsing as getReadWriteRoles, applied to the read-only role setting.
	Set<Long> results = new HashSet<>();
	String roles = this.ps.getPluginSetting("DocVault", Constants.getPsProjectRoAccess(this.getProjectKey()),
		null);
	String[] roleArr = StringUtils.split(roles, ',');
	if (roleArr != null && roleArr.length > 0) {
	    for (String role : roleArr) {
		results.add(Long.parseLong(role));
	    }
	}
	return results;
    }

    public List<CustomField> getGroupCustomFields() {
	List<CustomField> cfs = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
	List<CustomField> result = new ArrayList<>();
	for (CustomField cf : cfs) {
	    CustomFieldType<?, ?> cft = cf.getCustomFieldType();
	    // A field qualifies when its type key is in the group key set declared on
	    // AdminPanelAction8.
	    if (AdminPanelAction8.CF_GROUP_KEYS.contains(cft.getKey())) {
		result.add(cf);
	    }
	}
	return result;
    }

    public List<CustomField> getUserCustomFields() {
	List<CustomField> cfs = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
	List<CustomField> result = new ArrayList<>();
	for (CustomField cf : cfs) {
	    CustomFieldType<?, ?> cft = cf.getCustomFieldType();
	    // Same filter as getGroupCustomFields, using the user key set instead.
	    if (AdminPanelAction8.CF_USER_KEYS.contains(cft.getKey())) {
		result.add(cf);
	    }
	}
	return result;
    }

    public Set<String> getRWUserCfs() {
	Set<String> results = new HashSet<>();
	// Returns the stored custom field identifiers as raw strings, without checking that the fields
	// still exist.
	String cfs = this.ps.getPluginSetting("DocVault",
		Constants.getPsProjectUserCfRwAccess(this.getProjectKey()), null);
	String[] cfArr = StringUtils.split(cfs, ',');
	if (cfArr != null && cfArr.length > 0) {
	    for (String cf : cfArr) {
		results.add(cf);
	    }
	}
	return results;
    }

    public Set<String> getRWGroupCfs() {
	Set<String> results = new HashSet<>();
	// Same as getRWUserCfs, applied to the group custom field setting.
	String cfs = this.ps.getPluginSetting("DocVault",
		Constants.getPsProjectGroupCfRwAccess(this.getProjectKey()), null);
	String[] cfArr = StringUtils.split(cfs, ',');
	if (cfArr != null && cfArr.length > 0) {
	    for (String cf : cfArr) {
		results.add(cf);
	    }
	}
	return results;
    }

    /**
     * @return the vaultReadWriteGroups
     */
    public List<String> getVaultReadWriteGroups() {
	return this.vaultReadWriteGroups;
    }

    /**
     * @return the vaultReadOnlyGroups
     */
    public List<String> getVaultReadOnlyGroups() {
	return this.vaultReadOnlyGroups;
    }

    /**
     * @return the issueTypeList
     */
    public List<String> getIssueTypeList() {
	return this.issueTypeList;
    }

    public boolean isActivateOnProjectOn() {
	// A global switch read from the AO service, not a per-project setting.
	return this.ao.getParameterBooleanValue("activateInProjects");
    }

    /**
     * @return the activatedForThisProject
     */
    public boolean getActivatedForThisProject() {
	return this.activatedForThisProject;
    }

    public void setProjectKey(final String projectKey) {
	// Looks the project up by its current key; execute, doValidation and the setting getters all
	// dereference the result.
	this.project = this.projectManager.getProjectByCurrentKey(projectKey);
    }

    public String getProjectKey() {
	return this.project.getKey();
    }

    public boolean isLicensed() {
	return this.licenseUtil.isLicensed();
    }

    public String getText(final String key) {
	// Resolves the key through the logged-in user's i18n helper.
	return this.jac.getI18nHelper().getText(key);
    }

    public boolean isOverrideAccessLevel() {
	return this.overrideAccessLevel;
    }

    public void setOverrideAccessLevel(final boolean overrideAccessLevel) {
	this.overrideAccessLevel = overrideAccessLevel;
    }

}
