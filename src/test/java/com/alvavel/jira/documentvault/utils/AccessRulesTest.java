/*
 * Checks who may see or change an issue's vault by asking
 * VaultAccessUtil.userCanAccessDocumentVault for a user looked up by key and reading two flags:
 * getReadWrite for writing and getHasAccess for seeing. Each test changes plugin settings under
 * "DocVault" or ao parameters between checks, so the same call gives different answers as the
 * rules change. The static fixtures are fetched once and shared by every test. Each test then
 * relies on globalOnly having blanked the keys it sets.
 */
package com.alvavel.jira.documentvault.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.Http;
import com.alvavel.jira.documentvault.TestHost;
import com.alvavel.jira.documentvault.VaultHostTest;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.pluginproperties.util.PluginSettings;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Who may see and change the vault of an issue: groups, roles, user and group fields, toggle, activation. */
class AccessRulesTest extends VaultHostTest {
    /**
     * Set once in setUp and read by every test, so no test may reassign them.
     */
    private static PluginSettings ps;
    private static VaultAccessUtil access;
    private static Issue dv1;
    private static Issue dv2;
    private static Issue oth1;

    /**
     * Runs once before all tests; the components and the issues DV-1, DV-2 and OTH-1 come from the
     * host `jira` inherited from VaultHostTest.
     */
    @BeforeAll
    static void setUp() throws Exception {
        ps = jira.getComponent(PluginSettings.class);
        access = jira.getComponent(VaultAccessUtil.class);
        dv1 = TestHost.issue(jira, "DV-1");
        dv2 = TestHost.issue(jira, "DV-2");
        oth1 = TestHost.issue(jira, "OTH-1");
    }

    @AfterEach
    void globalOnly() {
        // Writes an empty value to the eight keys the tests set and turns both reporter and
        // creator flags off. The activation and issue-type keys and the TOGGLE group from the last
        // test are not in this list.
        for (String key : new String[] {Constants.getPsProjectLevelAccess("DV"), Constants.getPsProjectLevelRoAccess("DV"),
            Constants.getPsGlobalRwAccess(), Constants.getPsGlobalRoAccess(), Constants.getPsProjectRwAccess("DV"),
            Constants.getPsGlobalUserCfRwAccess(), Constants.getPsGlobalGroupCfRwAccess(), Constants.getPsGlobalToggleRoleAccess()}) {
            ps.setPluginSettings("DocVault", key, "");
        }
        ao.setParameterBooleanValue("includeUserThatIsIssueReporter", false);
        ao.setParameterBooleanValue("includeUserThatIsIssueCreator", false);
    }

    private static ApplicationUser user(String key) {
        return jira.getDirectory().getUserByKey(key);
    }

    /**
     * Asks access anew on each call, so a setting changed just before is already in force.
     */
    private static boolean writes(Issue issue, String key) {
        return access.userCanAccessDocumentVault(issue, user(key)).getReadWrite();
    }

    private static boolean sees(Issue issue, String key) {
        return access.userCanAccessDocumentVault(issue, user(key)).getHasAccess();
    }

    @Test
    void projectGroupsOverrideTheGlobalOnes() {
        // With only the host's global setup, "rw" writes, "ro" reads only and "nobody" has no
        // access on DV-1.
        assertTrue(writes(dv1, "rw") && sees(dv1, "ro") && !writes(dv1, "ro") && !sees(dv1, "nobody"));
        ps.setPluginSettings("DocVault", Constants.getPsProjectLevelAccess("DV"), "vault-ro");
        ps.setPluginSettings("DocVault", Constants.getPsProjectLevelRoAccess("DV"), "-1");
        // After the project keys name "vault-ro" for write and "-1" for read-only, "ro" writes and
        // "rw" cannot even see DV-1, so the project lists replace the global groups instead of
        // adding to them.
        assertTrue(writes(dv1, "ro") && !sees(dv1, "rw"));
        // OTH-1 still follows the global groups, so the override holds only for DV.
        assertTrue(writes(oth1, "rw"));
    }

    @Test
    void reporterAndCreatorMayBeIncluded() {
        assertFalse(sees(dv2, "padmin"));
        ao.setParameterBooleanValue("includeUserThatIsIssueReporter", true);
        // The reporter flag gives padmin write on DV-2 but nothing on DV-1, so it depends on each
        // issue's own reporter.
        assertTrue(writes(dv2, "padmin") && !sees(dv1, "padmin"));
        ao.setParameterBooleanValue("includeUserThatIsIssueReporter", false);
        ao.setParameterBooleanValue("includeUserThatIsIssueCreator", true);
        assertTrue(writes(dv2, "padmin"));
        // With the creator flag on, isOtherAccessSet reports true.
        assertTrue(access.isOtherAccessSet());
    }

    @Test
    void rolesGrantPerProjectWithProjectOverride() {
        ps.setPluginSettings("DocVault", Constants.getPsGlobalRwAccess(), "10001");
        ps.setPluginSettings("DocVault", Constants.getPsGlobalRoAccess(), "10000");
        // Global role 10001 gives "rw" write and role 10000 gives "nobody" read on DV-1. padmin
        // still sees nothing on OTH-1, so role membership is checked per project.
        assertTrue(writes(dv1, "rw") && sees(dv1, "nobody") && !writes(dv1, "nobody"));
        assertFalse(sees(oth1, "padmin"));
        ps.setPluginSettings("DocVault", Constants.getPsProjectRwAccess("DV"), "10002");
        // The project's write role replaces both global role lists on DV: padmin gains write and
        // "nobody" loses even read.
        assertTrue(writes(dv1, "padmin") && !sees(dv1, "nobody"));
    }

    @Test
    void userAndGroupFieldsGrantWriteOnTheirIssues() throws Exception {
        // Field values are set over REST as admin and are not undone by globalOnly. They grant
        // nothing until a key names the field, as the next assertion shows.
        Http.form(jira, "POST", "/rest/api/2/issue/DV-1/field", "admin", "fieldId", "customfield_10101", "value", "nobody");
        Http.form(jira, "POST", "/rest/api/2/issue/DV-2/field", "admin", "fieldId", "customfield_10102", "value", "jira-software-users");
        assertFalse(sees(dv1, "nobody") || sees(dv2, "nobody"));
        ps.setPluginSettings("DocVault", Constants.getPsGlobalUserCfRwAccess(), "customfield_10101");
        // The user field grants write only where it holds that user: DV-1 but not DV-2.
        assertTrue(writes(dv1, "nobody") && !sees(dv2, "nobody"));
        ps.setPluginSettings("DocVault", Constants.getPsGlobalGroupCfRwAccess(), "customfield_10102");
        // The group field grants write to each member of the group it holds. OTH-1 holds neither
        // value.
        assertTrue(writes(dv2, "nobody") && writes(dv2, "padmin") && !sees(oth1, "nobody"));
    }

    @Test
    void toggleAccessByGroupOrRoleAndActivationByProjectAndType() {
        assertFalse(access.isInToggleAccessGroup(dv1.getProjectObject(), user("padmin")));
        ps.setPluginSettings("DocVault", Constants.getPsGlobalToggleRoleAccess(), "10002");
        // Role 10002 puts padmin in the toggle group only for the DV project, not for OTH.
        assertTrue(access.isInToggleAccessGroup(dv1.getProjectObject(), user("padmin")));
        assertFalse(access.isInToggleAccessGroup(oth1.getProjectObject(), user("padmin")));
        // A TOGGLE group entry grants toggle access in every project, here shown for "ro" in OTH.
        ao.createVaultAccessGroup("TOGGLE", "vault-ro");
        assertTrue(access.isInToggleAccessGroup(oth1.getProjectObject(), user("ro")));

        ao.setParameterBooleanValue("activateInProjects", true);
        ps.setPluginSettings("DocVault", Constants.getPsActiveKey("DV"), true);
        ps.setPluginSettings("DocVault", Constants.getPsIssueTypeKey("DV"), "10001,10002");
        // With DV active and types 10001 and 10002 listed, type 10002 and a null type are both
        // valid. Type 10000 is refused, and OTH is refused because it was never activated.
        assertTrue(Constants.isActiveForProjectValid(ps, ao, "DV", "10002") && Constants.isActiveForProjectValid(ps, ao, "DV", null));
        assertFalse(Constants.isActiveForProjectValid(ps, ao, "DV", "10000") || Constants.isActiveForProjectValid(ps, ao, "OTH", "10000"));
        // DV-1 is refused and DV-2 shown for the same user, so the issue's own type decides once
        // activation is on.
        assertFalse(GeneralUtils.canUserSeeDocumentVault(jira.getComponent(LicenseUtil.class), access, ao, ps, user("rw"), dv1));
        assertTrue(GeneralUtils.canUserSeeDocumentVault(jira.getComponent(LicenseUtil.class), access, ao, ps, user("rw"), dv2));
        ao.setParameterBooleanValue("activateInProjects", false);
        // With activation off and a null user, the result is false.
        assertFalse(GeneralUtils.canUserSeeDocumentVault(jira.getComponent(LicenseUtil.class), access, ao, ps, null, dv1));
    }
}
