/*
 * Decides read-write vault access from user-picker custom fields on an issue. The list of field
 * IDs comes from project-level settings when non-blank, otherwise from the global setting. Each
 * listed field's value on the issue is compared with the current user, and a match grants
 * read-write. Read-only is set false whenever a user is given, and userCanAccessDocumentVault
 * wraps the check, logging failures and rethrowing them unchecked.
 */
package com.alvavel.jira.documentvault.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VaultUserCfUtil {
    private static final Logger LOG = Logger.getLogger(VaultUserCfUtil.class);

    private final PluginSettings ps;
    private final CustomFieldManager cfm;

    public VaultUserCfUtil(PluginSettings ps) {
        this.ps = ps;
        this.cfm = ComponentAccessor.getCustomFieldManager();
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

    //If any user custom fields say the user has access to the Vault - the access will be given
    public Access isInScopeCustomFields(Issue issue, ApplicationUser remoteUser) {
        // A null user gets back this Access with no flag set by this method.
        Access uc = new Access();

        if (remoteUser != null) {

            // Field IDs from the settings are resolved through this map; checkAccess skips any ID
            // not found here.
            final List<CustomField> uCfs = this.cfm.getCustomFieldObjects();
            final Map<String, CustomField> cfMap = new HashMap<String, CustomField>();
            for (CustomField cf : uCfs) {
                cfMap.put(cf.getId(), cf);
            }

            // check project level settings for RW access
            String pRwAccess = ps.getPluginSetting("DocVault", Constants.getPsProjectUserCfRwAccess(issue.getProjectObject().getKey()), null);
            // A non-blank project value is final even when none of its fields hold the user; only
            // a blank or missing value falls back to the global setting.
            if (StringUtils.isNotBlank(pRwAccess)) {
                uc.setReadWrite(this.checkAccess(cfMap, pRwAccess, issue, remoteUser));
                uc.setReadOnly(false);
            } else {
                // Check global settings for RW access
                String gRwAccess = ps.getPluginSetting("DocVault", Constants.getPsGlobalUserCfRwAccess(), null);
                if (gRwAccess != null && checkAccess(cfMap,  gRwAccess, issue, remoteUser)) {
                    uc.setReadWrite(true);
                }
                uc.setReadOnly(false);
            }
        }
        return uc;
    }

    /**
     * A List value is taken as users and a single ApplicationUser as a one-item list; other values
     * and null contribute nothing. Entries from the setting are not trimmed. Users are compared
     * with equals, and every username seen is gathered for the info log. For example, fields
     * holding u1 and u2 with remoteUser u2 yield true and the list "u1, u2".
     */
    private boolean checkAccess(Map<String, CustomField> map, String access, Issue i, ApplicationUser remoteUser) {
        boolean hasAccess = false;

        StringBuilder str = new StringBuilder();
        if (access != null && !(Constants.NO_ACCESS.equals(access))) {
            for (String userCf : access.split(",")) {
                CustomField cf = map.get(userCf);
                Object obj = cf == null ? null : cf.getValue(i);
                List<ApplicationUser> cfUsers = null;

                if (obj instanceof List<?>) {
                    cfUsers = (List<ApplicationUser>) obj;
                } else if (obj instanceof ApplicationUser){
                    cfUsers = new ArrayList<ApplicationUser>();
                    cfUsers.add((ApplicationUser) obj);
                }

                if (cfUsers != null && cfUsers.size() > 0) {
                    for (ApplicationUser cfUser : cfUsers) {
                        str.append(str.length() == 0 ? cfUser.getUsername() : ", " + cfUser.getUsername());
                        if (remoteUser.equals(cfUser)) {
                            hasAccess = true;
                        }
                    }
                }
            }
        } else {
            hasAccess = false;
        }
        // remoteUser must be non-null here; isInScopeCustomFields calls this only inside its non-null
        // branch.
        LOG.info("hasAccess = " + hasAccess + " - Remote User = " + remoteUser.getUsername() + ", list = " + str.toString());

        return hasAccess;
    }
}
