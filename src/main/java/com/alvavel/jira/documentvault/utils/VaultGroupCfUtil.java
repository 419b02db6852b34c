/*
 * Decides read-write vault access from group-picker custom fields on an issue.
 * isInScopeCustomFields takes the field-ID list configured for the issue's project, or the global
 * list when the project value is blank. It reads each listed field's value on the issue and grants
 * read-write when any group in it is one of the user's groups. Read-only is always set false for a
 * non-null user, and userCanAccessDocumentVault wraps the check, logging failures and rethrowing
 * them as RuntimeException.
 */
package com.alvavel.jira.documentvault.utils;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VaultGroupCfUtil {
    private static final Logger LOG = Logger.getLogger(VaultGroupCfUtil.class);

    private final PluginSettings ps;
    private final CustomFieldManager cfm;
    private final GroupManager gm;

    public VaultGroupCfUtil(PluginSettings ps) {
        this.ps = ps;
        this.cfm = ComponentAccessor.getCustomFieldManager();
        this.gm = ComponentAccessor.getGroupManager();
    }

    public Access userCanAccessDocumentVault(Issue issue, ApplicationUser remoteUser) {
        Access uc = new Access();
        try {
            uc = isInScopeCustomFields(issue, remoteUser);
        } catch (Exception e) {
            LOG.error(e);
            throw new RuntimeException(e);
        }

        return uc;
    }

    public boolean isInAnyVaultDocumentUserCf(Project project, ApplicationUser remoteUser) {
        boolean hasAccess = false;
        return hasAccess;
    }

    //If any group custom fields say the user has access to the Vault - the access will be given
    public Access isInScopeCustomFields(Issue issue, ApplicationUser remoteUser) {
        // A null user gets back this fresh Access with no flag set by this method.
        Access uc = new Access();

        if (remoteUser != null) {

            // Indexes every custom field by ID so the comma-separated IDs from the settings can be
            // resolved; checkAccess skips any ID with no matching field.
            final List<CustomField> uCfs = this.cfm.getCustomFieldObjects();
            final Map<String, CustomField> cfMap = new HashMap<String, CustomField>();
            for (CustomField cf : uCfs) {
                cfMap.put(cf.getId(), cf);
            }

            Collection<String> usersGroups = this.gm.getGroupNamesForUser(remoteUser.getUsername());
            final Set<String> usersGroupsMap = new HashSet<String>();
            for (String group : usersGroups) {
                usersGroupsMap.add(group);
            }

            // check project level settings for RW access
            String pRwAccess = ps.getPluginSetting("DocVault", Constants.getPsProjectGroupCfRwAccess(issue.getProjectObject().getKey()), null);
            // A non-blank project value overrides the global one entirely, even when it resolves
            // to no access. A blank or missing value falls through to the global setting.
            if (StringUtils.isNotBlank(pRwAccess)) {
                uc.setReadWrite(this.checkAccess(cfMap, usersGroupsMap, pRwAccess, issue));
                uc.setReadOnly(false);
            } else {
                // Check global settings for RW access
                String gRwAccess = ps.getPluginSetting("DocVault", Constants.getPsGlobalGroupCfRwAccess(), null);
                if (gRwAccess != null && checkAccess(cfMap, usersGroupsMap, gRwAccess, issue)) {
                    uc.setReadWrite(true);
                }

                uc.setReadOnly(false);
            }
        }
        return uc;
    }

    /**
     * Splits the setting on commas without trimming, so each entry must equal a field ID exactly.
     * A List value is read as groups and a single Group as a one-item list; anything else, null
     * included, is ignored. Every group name is collected for the info log, and access is granted
     * when any name matches one of the user's groups. Null or the NO_ACCESS marker grants nothing.
     */
    private boolean checkAccess(Map<String, CustomField> map, Set<String> usersGroupsMap, String access, Issue i) {
        boolean hasAccess = false;

        StringBuilder str = new StringBuilder();
        if (access != null && !(Constants.NO_ACCESS.equals(access))) {
            for (String userCf : access.split(",")) {
                CustomField cf = map.get(userCf);
                Object obj = cf == null ? null : cf.getValue(i);
                List<Group> cfGroups = null;

                if (obj instanceof List<?>) {
                    cfGroups = (List<Group>) obj;
                } else if (obj instanceof com.atlassian.crowd.embedded.api.Group) {
                    cfGroups = Arrays.asList((Group) obj);
                }

                if (cfGroups != null && cfGroups.size() > 0) {
                    for (Group cfGroup : cfGroups) {
                        str.append(str.length() == 0 ? cfGroup.getName() : ", " + cfGroup.getName());
                        if (usersGroupsMap.contains(cfGroup.getName())) {
                            hasAccess = true;
                        }
                    }
                }
            }
        } else {
            hasAccess = false;
        }

        LOG.info("hasAccess = " + hasAccess + " - User groups = " + usersGroupsMap.toString() + ", CF Groups = " + str.toString());

        return hasAccess;
    }
}
