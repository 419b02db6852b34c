/*
 * Builds the plugin-settings keys the vault stores under the DocVault namespace, and decides
 * whether the vault is active for a project and issue type. Global keys are a fixed prefix plus a
 * name. Project keys put the project key between a prefix and a suffix. isActiveForProjectValid
 * combines the activateInProjects parameter from AoService with per-project settings read from
 * PluginSettings.
 */
package com.alvavel.jira.documentvault.types;

import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import org.apache.commons.lang3.StringUtils;

public class Constants {

    public static final String DV = "DocVault";
    public static final String PS_GLOBAL_PREFIX = "Global_";
    public static final String PS_PROJECT_PREFIX = "Project_";
    public static final String PS_PROJ_PREFIX = "PROJ_";
    public static final String PS_PROJ_POSTFIX_ACTIVATE = "_Active";
    public static final String PS_PROJ_POSTFIX_ISSUE_TYPES = "_IssueTypes";
    public static final String PS_PROJ_LEVEL_ACCESS = "_Access";
    public static final String PS_PROJ_LEVEL_RO_ACCESS = "_RO_Access";
    public static final String PS_RO_ACCESS = "RO_Access";
    public static final String PS_RW_ACCESS = "RW_Access";
    public static final String PS_TOGGLE_ROLE_ACCESS = "Toggle_Role_Access";
    public static final String PS_RW_USER_CF_ACCESS = "RW_UserCF_Access";
    public static final String PS_RW_GROUP_CF_ACCESS = "RW_GroupCF_Access";
    public static final String NO_ACCESS = "-1";

    /**
     * Wraps the key between "PROJ_" and a suffix; key "ABC" gives "PROJ_ABC_Active", and the next
     * three methods differ only in the suffix.
     */
    public static String getPsActiveKey(String key) {
        return PS_PROJ_PREFIX + key + PS_PROJ_POSTFIX_ACTIVATE;
    }

    public static String getPsIssueTypeKey(String key) {
        return PS_PROJ_PREFIX + key + PS_PROJ_POSTFIX_ISSUE_TYPES;
    }

    public static String getPsProjectLevelAccess(String key) {
        return PS_PROJ_PREFIX + key + PS_PROJ_LEVEL_ACCESS;
    }

    public static String getPsProjectLevelRoAccess(String key) {
        return PS_PROJ_PREFIX + key + PS_PROJ_LEVEL_RO_ACCESS;
    }

    public static String getPsGlobalRwAccess() {
        return PS_GLOBAL_PREFIX + PS_RW_ACCESS;
    }

    public static String getPsGlobalToggleRoleAccess() {
        return PS_GLOBAL_PREFIX + PS_TOGGLE_ROLE_ACCESS;
    }

    public static String getPsGlobalUserCfRwAccess() {
        return PS_GLOBAL_PREFIX + PS_RW_USER_CF_ACCESS;
    }

    public static String getPsGlobalGroupCfRwAccess() {
        return PS_GLOBAL_PREFIX + PS_RW_GROUP_CF_ACCESS;
    }

    public static String getPsGlobalRoAccess() {
        return PS_GLOBAL_PREFIX + PS_RO_ACCESS;
    }

    /**
     * No separator follows the key here: key "ABC" gives "Project_ABCRW_Access", and the next
     * three methods join the key the same way.
     */
    public static String getPsProjectRwAccess(String key) {
        return PS_PROJECT_PREFIX + key + PS_RW_ACCESS;
    }

    public static String getPsProjectUserCfRwAccess(String key) {
        return PS_PROJECT_PREFIX + key + PS_RW_USER_CF_ACCESS;
    }

    public static String getPsProjectGroupCfRwAccess(String key) {
        return PS_PROJECT_PREFIX + key + PS_RW_GROUP_CF_ACCESS;
    }

    public static String getPsProjectRoAccess(String key) {
        return PS_PROJECT_PREFIX + key + PS_RO_ACCESS;
    }

    /**
     * Returns true when per-project activation is off. It also returns true when the project is
     * switched on and no issue types are configured, issueTypeId is blank, or issueTypeId matches
     * one listed type. Otherwise it returns false.
     */
    public static boolean isActiveForProjectValid(PluginSettings ps, AoService ao, String projKey, String issueTypeId) {
        boolean adminByProject = ao.getParameterBooleanValue("activateInProjects");
        if (adminByProject) {
            // A project with no stored activation setting counts as inactive.
            boolean psValue = ps.getPluginSettingAsBoolean(Constants.DV, Constants.getPsActiveKey(projKey), false);
            if (psValue) {
                String issueTypes = ps.getPluginSetting(Constants.DV, Constants.getPsIssueTypeKey(projKey), "");
                if (StringUtils.isBlank(issueTypes) || StringUtils.isBlank(issueTypeId)) {
                    return true;
                } else {
                    // The list is split on commas and compared exactly, without trimming: stored
                    // "1, 2" splits into "1" and " 2", so issue type "2" does not match.
                    String[] types = issueTypes.split(",");
                    for (String type : types) {
                        if (issueTypeId.equals(type)) {
                            return true;
                        }
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }
}
