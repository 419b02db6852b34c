/*
 * Combines separate access checks for a document vault tied to Jira issues and projects:
 * configured groups, project roles, user-picker custom fields and group-picker custom fields. The
 * constructor builds one helper of each kind from the shared plugin settings, Active Objects
 * service and Jira managers. The access methods pass the same issue or project and user to those
 * helpers, then pack the per-source results into a GroupRoleAccess or OR them together. The
 * issue-role flag getters delegate to the group helper, and a separate toggle check matches the
 * user against TOGGLE-scoped vault groups and then against global toggle role IDs.
 */
package com.alvavel.jira.documentvault.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.GroupScopes;
import com.alvavel.jira.documentvault.ao.VaultGroup;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class VaultAccessUtil {
    private final VaultGroupUtil gu;
    private final VaultRoleUtil ru;
    private final VaultUserCfUtil vuc;
    private final VaultGroupCfUtil vug;
    private final GroupManager groupManager;
    private final AoService ao;
    private final PluginSettings ps;
    private final ProjectRoleManager prm;

    /**
     * The two custom-field helpers take only the settings and fetch their Jira managers from
     * ComponentAccessor when they are constructed, so building this class needs the Jira component
     * registry to be ready. The group and role helpers reuse the managers passed in here.
     */
    public VaultAccessUtil(AoService ao, GroupManager groupManager, PluginSettings ps, ProjectRoleManager prm) {
        this.ru = new VaultRoleUtil(ps, prm);
        this.gu = new VaultGroupUtil(ao, groupManager, ps);
        this.vuc = new VaultUserCfUtil(ps);
        this.vug = new VaultGroupCfUtil(ps);
        this.groupManager = groupManager;
        this.ao = ao;
        this.ps = ps;
        this.prm = prm;
    }

    /**
     * All four sources are evaluated with no short-circuit, so a helper that throws aborts the
     * whole call. Callers read the four results separately from the returned object.
     */
    public GroupRoleAccess userCanAccessDocumentVault(Issue issue, ApplicationUser remoteUser) {
        return new GroupRoleAccess(gu.userCanAccessDocumentVault(issue, remoteUser),
                ru.userCanAccessDocumentVault(issue, remoteUser),
                vuc.userCanAccessDocumentVault(issue, remoteUser),
                vug.userCanAccessDocumentVault(issue, remoteUser));
    }

    /**
     * Evaluates left to right and stops at the first true: groups, then roles, then user custom
     * fields. Group custom fields are not consulted here.
     */
    public boolean isInAnyVaultDocumentGroupOrRole(Project project, ApplicationUser remoteUser) {
        return gu.isInAnyVaultDocumentGroup(project, remoteUser) || ru.isInAnyVaultDocumentRole(project, remoteUser) ||
                vuc.isInAnyVaultDocumentUserCf(project, remoteUser);
    }

    public GroupRoleAccess isInScopeGroupsOrRoles(Issue issue, ApplicationUser remoteUser) {
        return new GroupRoleAccess(gu.isInScopeGroups(issue.getProjectObject(), remoteUser),
                ru.isInScopeRoles(issue.getProjectObject(), remoteUser),
                vuc.isInScopeCustomFields(issue, remoteUser),
                vug.isInScopeCustomFields(issue, remoteUser));
    }

    /**
     * Custom-field access is read from field values on an issue, so with only a project those two
     * slots are passed as null.
     */
    public GroupRoleAccess isInScopeGroupsOrRoles(Project project, ApplicationUser remoteUser) {
        return new GroupRoleAccess(gu.isInScopeGroups(project, remoteUser),
                ru.isInScopeRoles(project, remoteUser),
                null,
                null);
    }

    public boolean isOtherAccessSet() {
        return gu.isOtherAccessSet();
    }

    public boolean isIncludeIssueReporter() {
        return gu.isIncludeIssueReporter();
    }

    public boolean isIncludeIssueAssignee() {
        return gu.isIncludeIssueAssignee();
    }

    public boolean isIncludeIssueCreator() {
        return gu.isIncludeIssueCreator();
    }

    /**
     * Returns false for a null user. Group names are matched exactly against groups stored under
     * the TOGGLE scope. Only when none of them matches are the user's role IDs in this project
     * compared with the comma-separated global toggle role setting; for example, a setting of
     * 10002,10005 with roles {10005} grants access.
     */
    public boolean isInToggleAccessGroup(Project project, ApplicationUser user) {
        boolean hasAccess = false;
        if (user != null) {
            final Collection<String> groupNames = this.groupManager.getGroupNamesForUser(user.getUsername());

            final Set<String> groupMap = new HashSet<String>();
            for (String group : groupNames) {
                groupMap.add(group);
            }

            final VaultGroup[] groups = this.ao.getVaultAccessGroups(GroupScopes.TOGGLE.toString());

            if (groups != null) {
                for (VaultGroup ag : groups) {
                    if (groupMap.contains(ag.getAccessGroup())) {
                        hasAccess = true;
                    }
                }
            }

            if (!hasAccess) {
                Collection<ProjectRole> uRoles = prm.getProjectRoles(user, project);
                final Set<String> roleMap = new HashSet<String>();
                for (Iterator<ProjectRole> iter = uRoles.iterator(); iter.hasNext(); ) {
                    roleMap.add(iter.next().getId().toString());
                }

                // Check global settings for role access
                String gTogRoleAccess = ps.getPluginSetting("DocVault", Constants.getPsGlobalToggleRoleAccess(), null);
                if (gTogRoleAccess != null && new VaultRoleUtil(ps, prm).checkAccess(roleMap, gTogRoleAccess)) {
                    hasAccess = true;
                }
            }
        }
        return hasAccess;
    }
}
