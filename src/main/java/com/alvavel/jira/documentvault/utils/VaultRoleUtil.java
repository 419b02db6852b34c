/*
 * Decides vault access from the user's project roles, matched by role ID against comma-separated
 * ID lists in plugin settings. The project-level read-write and read-only lists apply when either
 * is non-blank; otherwise the global pair is used. isInScopeRoles returns the two flags
 * separately, and isInAnyVaultDocumentRole returns whether either list matched. checkAccess is
 * public so the toggle check in VaultAccessUtil can reuse the same matching.
 */
package com.alvavel.jira.documentvault.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VaultRoleUtil {
    private static final Logger LOG = Logger.getLogger(VaultRoleUtil.class);

    private final PluginSettings ps;
    private final ProjectRoleManager prm;

    public VaultRoleUtil(PluginSettings ps, ProjectRoleManager prm) {
        this.ps = ps;
        this.prm = prm;
    }

    /**
     * Only the issue's project matters, because roles are looked up per project. Failures are
     * logged and rethrown as RuntimeException.
     */
    public Access userCanAccessDocumentVault(Issue issue, ApplicationUser remoteUser) {
        Access ga = new Access();
        try {
            ga = isInScopeRoles(issue.getProjectObject(), remoteUser);

        } catch (Exception e) {
            LOG.error(e);
            throw new RuntimeException(e);
        }

        return ga;
    }


    /**
     * Uses the same settings lookup as isInScopeRoles, reduced to one boolean.
     */
    public boolean isInAnyVaultDocumentRole(Project project, ApplicationUser remoteUser) {
        boolean hasAccess = false;

        if (remoteUser != null) {
            // Role IDs are turned into strings so they compare directly with the entries split
            // from the settings; for example, a role with ID 10002 matches the entry 10002.
            Collection<ProjectRole> uRoles = prm.getProjectRoles(remoteUser, project);
            final Set<String> roleMap = new HashSet<String>();
            for (Iterator<ProjectRole> iter = uRoles.iterator(); iter.hasNext(); ) {
                roleMap.add(iter.next().getId().toString());
            }

            // check project level settings for RW access
            String pRwAccess = ps.getPluginSetting("DocVault", Constants.getPsProjectRwAccess(project.getKey()), null);
            // check project level settings for RO access
            String pRoAccess = ps.getPluginSetting("DocVault", Constants.getPsProjectRoAccess(project.getKey()), null);
            // A non-blank project list replaces both global lists, even if it names no role the
            // user has.
            if (StringUtils.isNotBlank(pRwAccess) || StringUtils.isNotBlank(pRoAccess)) {
                hasAccess = (this.checkAccess(roleMap, pRwAccess) || this.checkAccess(roleMap, pRoAccess));
            } else {
                // Check global settings for RW access
                String gRwAccess = ps.getPluginSetting("DocVault", Constants.getPsGlobalRwAccess(), null);
                // Check global settings for RO access
                String gRoAccess = ps.getPluginSetting("DocVault", Constants.getPsGlobalRoAccess(), null);
                if (gRwAccess != null && checkAccess(roleMap, gRwAccess)) {
                    hasAccess = true;
                }

                if (gRoAccess != null && checkAccess(roleMap, gRoAccess)) {
                    hasAccess = true;
                }
            }
        }

        return hasAccess;
    }

    public Access isInScopeRoles(Project project, ApplicationUser remoteUser) {
        Access ra = new Access();
        if (remoteUser != null) {
            Collection<ProjectRole> uRoles = prm.getProjectRoles(remoteUser, project);
            final Set<String> roleMap = new HashSet<String>();
            for (Iterator<ProjectRole> iter = uRoles.iterator(); iter.hasNext(); ) {
                roleMap.add(iter.next().getId().toString());
            }

            // check project level settings for RW access
            String pRwAccess = ps.getPluginSetting("DocVault", Constants.getPsProjectRwAccess(project.getKey()), null);
            // check project level settings for RO access
            String pRoAccess = ps.getPluginSetting("DocVault", Constants.getPsProjectRoAccess(project.getKey()), null);
            // If only one project list is set, the other flag stays false because checkAccess
            // returns false for null; it does not fall back to the global list.
            if (StringUtils.isNotBlank(pRwAccess) || StringUtils.isNotBlank(pRoAccess)) {
                ra.setReadWrite(this.checkAccess(roleMap, pRwAccess));
                ra.setReadOnly(this.checkAccess(roleMap, pRoAccess));
            } else {
                // Check global settings for RW access
                String gRwAccess = ps.getPluginSetting("DocVault", Constants.getPsGlobalRwAccess(), null);
                // Check global settings for RO access
                String gRoAccess = ps.getPluginSetting("DocVault", Constants.getPsGlobalRoAccess(), null);
                // The two global lists are independent, so a role present in both yields
                // read-write and read-only together.
                if (gRwAccess != null && checkAccess(roleMap, gRwAccess)) {
                    ra.setReadWrite(true);
                }

                if (gRoAccess != null && checkAccess(roleMap, gRoAccess)) {
                    ra.setReadOnly(true);
                }
            }
        }
        return ra;
    }

    /**
     * Returns true when any comma-separated entry is in the set. Entries are not trimmed, so the
     * setting 10002, 10003 does not match 10003 because of the leading space. Null or the
     * NO_ACCESS marker returns false.
     */
    public boolean checkAccess(Set<String> map, String access) {
        boolean hasAccess = false;

        if (access != null && !(Constants.NO_ACCESS.equals(access))) {
            for (String group : access.split(",")) {
                if (map.contains(group)) {
                    hasAccess = true;
                }
            }
        } else {
            hasAccess = false;
        }

        return hasAccess;
    }
}
