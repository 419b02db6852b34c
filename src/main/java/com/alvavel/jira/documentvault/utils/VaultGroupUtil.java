/*
 * Decides vault access from Jira group membership, with optional read-write access for the issue's
 * reporter, assignee or creator. Group lists come from per-project plugin settings when either the
 * project's read-write or read-only list is non-blank. Otherwise they come from the vault groups
 * stored through AoService, each tagged with a scope. isInScopeGroups yields separate read-write
 * and read-only flags, isInAnyVaultDocumentGroup reduces the same lookup to one boolean, and
 * userCanAccessDocumentVault adds the issue-role flags read from AoService parameters.
 */
package com.alvavel.jira.documentvault.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.GroupScopes;
import com.alvavel.jira.documentvault.ao.VaultGroup;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VaultGroupUtil {
    private static final Logger LOG = Logger.getLogger(VaultGroupUtil.class);

    private final AoService ao;
    private final GroupManager groupManager;
    private final PluginSettings ps;

    public VaultGroupUtil(AoService ao, GroupManager groupManager, PluginSettings ps) {
        this.ao = ao;
        this.groupManager = groupManager;
        this.ps = ps;
    }

    /**
     * Issue roles can only raise access to read-write; the read-only flag from the group check is
     * kept as it is. The creator is tested only after reporter and assignee have failed, and each
     * role counts only when its flag is switched on.
     */
    public Access userCanAccessDocumentVault(Issue issue, ApplicationUser remoteUser) {
        Access ga = new Access();
        try {
            ga = isInScopeGroups(issue.getProjectObject(), remoteUser);

            if (!ga.getReadWrite() && issue != null) {
                final boolean includeReporter = isIncludeIssueReporter();
                final boolean includeAssignee = isIncludeIssueAssignee();
                final boolean includeCreator = isIncludeIssueCreator();

                final ApplicationUser rep = issue.getReporter();
                final ApplicationUser ass = issue.getAssignee();
                final ApplicationUser cre = issue.getCreator();
                ga.setReadWrite(((includeReporter && rep != null && rep.equals(remoteUser)) || (ass != null && includeAssignee && ass.equals(remoteUser))));
                if (!ga.getReadWrite() && includeCreator && cre != null) {
                    ga.setReadWrite(cre != null && cre.equals(remoteUser));
                }
            }
        } catch (Exception e) {
            // Any failure, including one from a settings or AO lookup, is logged and rethrown
            // unchecked, so callers never get a partial result.
            LOG.error(e);
            throw new RuntimeException(e);
        }

        return ga;
    }

    /**
     * Lower-cases the key before asking ApplicationUsers for the user.
     */
    protected ApplicationUser lookupUserByKey(final String key) {
        return ApplicationUsers.byKey(StringUtils.lowerCase(key));
    }

    public boolean isIncludeIssueReporter() {
        return this.ao.getParameterBooleanValue("includeUserThatIsIssueReporter");
    }

    public boolean isIncludeIssueAssignee() {
        return this.ao.getParameterBooleanValue("includeUserThatIsIssueAssignee");
    }

    public boolean isIncludeIssueCreator() {
        return this.ao.getParameterBooleanValue("includeUserThatIsIssueCreator");
    }

    /**
     * Reads the three parameters from AoService on each call and returns true when at least one
     * issue-role flag is on.
     */
    public boolean isOtherAccessSet() {
        final boolean includeReporter = isIncludeIssueReporter();
        final boolean includeAssignee = isIncludeIssueAssignee();
        final boolean includeCreator = isIncludeIssueCreator();
        return includeReporter || includeAssignee || includeCreator;
    }

    public boolean isInAnyVaultDocumentGroup(Project project, ApplicationUser remoteUser) {
        boolean hasAccess = false;

        if (remoteUser != null) {
            final Collection<String> groupNames = this.groupManager.getGroupNamesForUser(remoteUser.getUsername());

            final Set<String> groupMap = new HashSet<String>();
            for (String group : groupNames) {
                groupMap.add(group);
            }

            // check project level settings for RW access
            String pRwAccess = ps.getPluginSetting("DocVault", Constants.getPsProjectLevelAccess(project.getKey()), null);
            // check project level settings for RO access
            String pRoAccess = ps.getPluginSetting("DocVault", Constants.getPsProjectLevelRoAccess(project.getKey()), null);
            // Project settings win when either list is non-blank. A user in either the read-write
            // or the read-only list counts, and a null list counts as no match.
            if (StringUtils.isNotBlank(pRwAccess) || StringUtils.isNotBlank(pRoAccess)) {
                hasAccess = (this.checkProjectAccess(groupMap, pRwAccess) || this.checkProjectAccess(groupMap, pRoAccess));
            } else {
                // Without project settings, membership in any stored vault group counts, whatever
                // scope the group carries.
                final VaultGroup[] groups = this.ao.getAllVaultAccessGroups();

                if (groups != null) {
                    for (VaultGroup vag : groups) {
                        if (groupMap.contains(vag.getAccessGroup())) {
                            hasAccess = true;
                        }
                    }
                }
            }
        }
        return hasAccess;
    }

    public Access isInScopeGroups(Project project, ApplicationUser remoteUser) {
        Access ga = new Access();
        if (remoteUser != null) {

            final Collection<String> groupNames = this.groupManager.getGroupNamesForUser(remoteUser.getUsername());

            final Set<String> groupMap = new HashSet<String>();
            for (String group : groupNames) {
                groupMap.add(group);
            }

            // check project level settings for RW access
            String pRwAccess = ps.getPluginSetting("DocVault", Constants.getPsProjectLevelAccess(project.getKey()), null);
            // check project level settings for RO access
            String pRoAccess = ps.getPluginSetting("DocVault", Constants.getPsProjectLevelRoAccess(project.getKey()), null);
            // Both flags are set from the project lists. For example, pRwAccess=dev-team with
            // pRoAccess=null gives dev-team members read-write and everyone else nothing, with no
            // fallback to the stored groups.
            if (StringUtils.isNotBlank(pRwAccess) || StringUtils.isNotBlank(pRoAccess)) {
                ga.setReadWrite(this.checkProjectAccess(groupMap, pRwAccess));
                ga.setReadOnly(this.checkProjectAccess(groupMap, pRoAccess));
            } else {
                final VaultGroup[] groups = this.ao.getAllVaultAccessGroups();

                if (groups != null) {
                    for (VaultGroup vag : groups) {
                        if (groupMap.contains(vag.getAccessGroup())) {
                            // Only the READ_WRITE and READ_ONLY scopes set a flag; a matched group
                            // with any other scope is ignored. A user in several groups can end up
                            // with both flags.
                            if (GroupScopes.READ_WRITE.toString().equals(vag.getGroupScope())) {
                                ga.setReadWrite(true);
                            } else if (GroupScopes.READ_ONLY.toString().equals(vag.getGroupScope())) {
                                ga.setReadOnly(true);
                            }
                        }
                    }
                }
            }
        }
        return ga;
    }

    /**
     * Splits on commas without trimming, so entries must equal group names exactly. Null or the
     * NO_ACCESS marker means no group qualifies.
     */
    private boolean checkProjectAccess(Set<String> groupMap, String access) {
        boolean hasAccess = false;

        if (access != null && !(Constants.NO_ACCESS.equals(access))) {
            for (String group : access.split(",")) {
                if (groupMap.contains(group)) {
                    hasAccess = true;
                }
            }
        } else {
            hasAccess = false;
        }

        return hasAccess;
    }
}
