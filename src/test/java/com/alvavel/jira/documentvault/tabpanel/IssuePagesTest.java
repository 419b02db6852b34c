/*
 * Renders Jira's issue, customer portal and project pages and checks which vault panels, tabs and
 * styles appear for each user and setting. `setUp` adds an access group "TOGGLE" for
 * jira-administrators, a vault PDF and a Jira attachment to DV-1. `defaults` runs after every test
 * and resets the settings a test may change, so each test starts in panel mode, with Jira
 * attachments shown and activation off. Settings under "DocVault" are read and written through
 * `ps`.
 */
package com.alvavel.jira.documentvault.tabpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.Http;
import com.alvavel.jira.documentvault.TestHost;
import com.alvavel.jira.documentvault.VaultHostTest;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jira's issue, portal and project pages with the plug-in's panels and tabs. */
class IssuePagesTest extends VaultHostTest {
    /**
     * Plugin settings component, set once in setUp and used both to change and to reset
     * per-project and global values.
     */
    private static PluginSettings ps;

    @BeforeAll
    static void setUp() throws Exception {
        ps = jira.getComponent(PluginSettings.class);
        ao.createVaultAccessGroup("TOGGLE", "jira-administrators");
        TestHost.upload(jira, "DV-1", "plan.pdf", "%PDF");
        Http.multipart(jira, "POST", "/rest/api/2/issue/DV-1/attachments", "rw", "file", "jira.txt", "j");
    }

    @AfterEach
    void defaults() {
        ao.setParameterValue("visibilityOnIssueTab", "ATTACH");
        ao.setParameterValue("jiraAttachmentMode", "SHOW_ATTACHMENTS");
        ao.setParameterBooleanValue("activateInProjects", false);
        ao.setParameterBooleanValue("toggleVisibilityOnIssueTab", false);
        ps.setPluginSettings("DocVault", "showNoAccessPanel", false);
        ps.setPluginSettings("DocVault", "noAccessMessage", "");
        ps.setPluginSettings("DocVault", Constants.getPsActiveKey("DV"), false);
    }

    /**
     * Returns only the body; status checks call `Http.get` directly.
     */
    private static String page(String path, String user) throws Exception {
        return Http.get(jira, path, user).body();
    }

    @Test
    void vaultPanelOnTheIssuePageAndTheNoAccessPanel() throws Exception {
        String writer = page("/browse/DV-1", "rw");
        assertTrue(writer.contains("id=\"document-vault-panel\"") && writer.contains("plan.pdf") && writer.contains("Upload files"), writer);
        // The page carries the token both as a meta tag and in the vault markup.
        assertTrue(writer.contains("<meta name=\"atlassian-token\"") && writer.contains("dv-atl-token"), writer);
        String reader = page("/browse/DV-1", "ro");
        assertTrue(reader.contains("plan.pdf") && !reader.contains("Upload files"), reader);
        String outsider = page("/browse/DV-1", "nobody");
        // By default a user without access sees neither the file nor a no-access panel.
        assertFalse(outsider.contains("plan.pdf") || outsider.contains("dv-no-access"), outsider);

        ps.setPluginSettings("DocVault", "showNoAccessPanel", true);
        assertTrue(page("/browse/DV-1", "nobody").contains("This issue has Document Vault files, but you do not have access"));
        // The custom text fills the three placeholders; for DV-1 as set up here it reads "1 files,
        // 1 in the vault, 0 in Jira".
        ps.setPluginSettings("DocVault", "noAccessMessage", "$totalAttachments files, $dvAttachments in the vault, $jiraAttachments in Jira");
        assertTrue(page("/browse/DV-1", "nobody").contains("1 files, 1 in the vault, 0 in Jira"));
        // Users who have access never get the no-access panel.
        assertFalse(page("/browse/DV-1", "rw").contains("dv-no-access"));
        assertEquals(302, Http.get(jira, "/browse/DV-1", null).status);
    }

    @Test
    void vaultTabAndNoAccessTabNeverBoth() throws Exception {
        // In tab mode the tab replaces the panel, and the no-access tab is only for users without
        // access.
        ao.setParameterValue("visibilityOnIssueTab", "TAB");
        ps.setPluginSettings("DocVault", "showNoAccessPanel", true);
        String writer = page("/browse/DV-1", "rw");
        assertTrue(writer.contains("id=\"document-vault-tab\"") && writer.contains("plan.pdf"), writer);
        assertFalse(writer.contains("document-vault-no-access-tab") || writer.contains("id=\"document-vault-panel\""), writer);
        // Takes the first download link after the tab's id; DOTALL lets the lazy match cross
        // lines.
        Matcher download = Pattern.compile("id=\"document-vault-tab\".*?href=\"([^\"]*/download\\?[^\"]*)\"", Pattern.DOTALL).matcher(writer);
        // The date must be rendered, not left as the template variable, in the form dd/Mon/yy.
        assertTrue(download.find() && !writer.contains("$dateFormatter") && writer.matches("(?s).*<td>\\d\\d/\\w{3}/\\d\\d .*"), writer);
        // The href is absolute, so the base URL is cut off and "&amp;" unescaped before fetching.
        assertEquals("%PDF", page(download.group(1).replace("&amp;", "&").substring(jira.getBaseUrl().length()), "rw"));
        String outsider = page("/browse/DV-1", "nobody");
        assertTrue(outsider.contains("id=\"document-vault-no-access-tab\"") && outsider.contains("dv-no-access"), outsider);
        assertFalse(outsider.contains("id=\"document-vault-tab\""), outsider);
    }

    @Test
    void jiraAttachmentsAreHiddenPerMode() throws Exception {
        // SHOW_ATTACHMENTS leaves Jira's attachment module visible.
        assertFalse(page("/browse/DV-1", "rw").contains("#attachmentmodule { display: none; }"));
        ao.setParameterValue("jiraAttachmentMode", "TURN_OFF_ATTACHMENTS");
        String off = page("/browse/DV-1", "rw");
        assertTrue(off.contains("#attachmentmodule { display: none; }") && off.contains(".comment-attachments { display: none; }"), off);
        // Allowing comment attachments shows them again for rw, but not for a user without vault
        // access.
        ao.setParameterBooleanValue("allowCommentAttach", true);
        assertFalse(page("/browse/DV-1", "rw").contains(".comment-attachments { display: none; }"));
        assertTrue(page("/browse/DV-1", "nobody").contains(".comment-attachments { display: none; }"));
        ao.setParameterBooleanValue("allowCommentAttach", false);
        // With activation on and DV not activated, the hiding styles are not added.
        ao.setParameterBooleanValue("activateInProjects", true);
        assertFalse(page("/browse/DV-1", "rw").contains("#attachmentmodule { display: none; }"));
    }

    @Test
    void customerPortalPanels() throws Exception {
        // The portal page uses the "dv-sd" markup and, as on the issue page, offers uploads only
        // to writers.
        String reader = page("/servicedesk/customer/portal/1/DV-1", "ro");
        assertTrue(reader.contains("dv-sd") && reader.contains("plan.pdf") && !reader.contains("Upload files"), reader);
        assertTrue(page("/servicedesk/customer/portal/1/DV-1", "rw").contains("Upload files"));
        ps.setPluginSettings("DocVault", "showNoAccessPanel", true);
        String outsider = page("/servicedesk/customer/portal/1/DV-1", "nobody");
        assertTrue(outsider.contains("dv-no-access") && !outsider.contains("plan.pdf"), outsider);
    }

    @Test
    void projectDocumentsPageListsTheFilters() throws Exception {
        // An extra file whose author value is "ghost"; it is deleted right after the page renders
        // so other tests do not see it.
        VaultFileAttachment left = ao.getVaultAttachment(TestHost.upload(jira, "DV-1", "left.txt", "l"));
        left.setAuthor("ghost");
        left.save();
        String documents = page("/projects/DV", "ro");
        ao.deleteVaultAttachment(left);
        // The author value "ghost" appears as its own option text, next to the display names of
        // real authors.
        assertTrue(documents.contains(">ghost</option>"), documents);
        assertTrue(documents.contains("<option>Open</option>") && documents.contains(">Rita Writer</option>")
                && documents.contains("<option>application/pdf</option>") && documents.contains("project-results"), documents);
        // Without access, or in an unactivated project, the documents section is missing
        // altogether.
        assertFalse(page("/projects/DV", "nobody").contains("dv-project-documents"));
        ao.setParameterBooleanValue("activateInProjects", true);
        assertFalse(page("/projects/DV", "ro").contains("dv-project-documents"));
    }

    @Test
    void toggleFieldNarrowsAccessToTheToggleGroups() throws Exception {
        // With the toggle field turned on, setting its value narrows access to the toggle groups;
        // the global write access value is set for this test and cleared at its end.
        ao.setParameterBooleanValue("toggleVisibilityOnIssueTab", true);
        ao.setParameterValue("toggleField", "customfield_10100");
        ps.setPluginSettings("DocVault", Constants.getPsGlobalRwAccess(), "10002");
        Http set = Http.form(jira, "POST", "/rest/api/2/issue/DV-1/field", "admin", "fieldId", "customfield_10100", "value", "yes");
        assertEquals("yes", set.json().getAsJsonObject().get("value").getAsString());
        // Once the field is "yes", rw loses the vault both on the page and through REST.
        assertFalse(page("/browse/DV-1", "rw").contains("plan.pdf"));
        assertEquals(401, Http.get(jira, "/rest/documentvault/1.0/issue/DV-1/attachments", "rw").status);
        String admin = page("/browse/DV-1", "admin");
        // admin still sees it through the TOGGLE group's jira-administrators membership.
        assertTrue(admin.contains("plan.pdf"), admin);

        ao.setParameterValue("visibilityOnIssueTab", "TAB");
        assertFalse(page("/browse/DV-1", "rw").contains("id=\"document-vault-tab\""));
        assertTrue(page("/browse/DV-1", "admin").contains("id=\"document-vault-tab\""));

        // A value of "no" gives rw access again.
        Http.form(jira, "POST", "/rest/api/2/issue/DV-1/field", "admin", "fieldId", "customfield_10100", "value", "no");
        assertTrue(page("/browse/DV-1", "rw").contains("plan.pdf"));
        Http.form(jira, "POST", "/rest/api/2/issue/DV-1/field", "admin", "fieldId", "customfield_10101", "value", "nobody");
        // After switching to a field whose value is "nobody", access is not narrowed on either the
        // issue or the portal page.
        ao.setParameterValue("toggleField", "customfield_10101");
        assertTrue(page("/browse/DV-1", "rw").contains("plan.pdf"));
        assertTrue(page("/servicedesk/customer/portal/1/DV-1", "rw").contains("plan.pdf"));
        ps.setPluginSettings("DocVault", Constants.getPsGlobalRwAccess(), "");
    }

    @Test
    void activationLimitsTheVaultToActivatedProjectsAndTypes() throws Exception {
        ao.setParameterBooleanValue("activateInProjects", true);
        // With activation on, the panel appears only once DV itself is activated.
        assertFalse(page("/browse/DV-1", "rw").contains("id=\"document-vault-panel\""));
        ps.setPluginSettings("DocVault", Constants.getPsActiveKey("DV"), true);
        assertTrue(page("/browse/DV-1", "rw").contains("id=\"document-vault-panel\""));
        // An issue type list limits the panel to those types: DV-2's type is listed, DV-1's is
        // not.
        ps.setPluginSettings("DocVault", Constants.getPsIssueTypeKey("DV"), "10001");
        assertFalse(page("/browse/DV-1", "rw").contains("id=\"document-vault-panel\""));
        assertTrue(page("/browse/DV-2", "rw").contains("id=\"document-vault-panel\""));
        ps.setPluginSettings("DocVault", Constants.getPsIssueTypeKey("DV"), "");
        // OTH was never activated, so it gets no panel.
        assertFalse(page("/browse/OTH-1", "rw").contains("id=\"document-vault-panel\""));
    }
}
