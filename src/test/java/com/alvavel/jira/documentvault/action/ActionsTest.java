/*
 * Drives the plug-in's WebWork actions over HTTP on the shared vault host: the global and project
 * settings pages, the getting-started page, the file upload form and the comment form. All tests
 * share one host and its seeded issues, so several of them restore settings or delete what they
 * created to leave the state the others expect. Form posts carry an atl_token that TestHost.token
 * generates for a chosen user. Uploads go through attach, which appends a token for user rw. Audit
 * rows are read straight from ActiveObjects to check which change types were recorded.
 */
package com.alvavel.jira.documentvault.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.Http;
import com.alvavel.jira.documentvault.TestHost;
import com.alvavel.jira.documentvault.VaultHostTest;
import com.alvavel.jira.documentvault.ao.VaultComment;
import com.alvavel.jira.documentvault.ao.VaultCommentAuditHistory;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.ao.VaultFileAuditHistory;
import com.alvavel.jira.documentvault.ao.VaultGroup;
import com.alvavel.jira.documentvault.components.DocumentVaultManager;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.pluginproperties.util.PluginSettings;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in's WebWork actions: settings pages, getting started, the upload and comment forms. */
class ActionsTest extends VaultHostTest {
    private static PluginSettings ps;

    @BeforeAll
    static void setUp() throws Exception {
        ps = jira.getComponent(PluginSettings.class);
    }

    private static String[] audits(int fileId) {
        // Returns the audit types recorded for one vault file, ordered by ascending row ID.
        return Arrays.stream(jira.getComponent(ActiveObjects.class).find(VaultFileAuditHistory.class,
                Query.select().where("VFA_ID = ?", fileId).order("ID asc"))).map(VaultFileAuditHistory::getAuditType).toArray(String[]::new);
    }

    private static Http attach(String... parts) throws Exception {
        // Copies the caller's name, file name, content triples into an array three slots longer.
        // For example, 6 parts become 9, and slots 6, 7 and 8 become atl_token, null and the
        // token. The null file name makes the token a plain field.
        String[] all = Arrays.copyOf(parts, parts.length + 3);
        all[parts.length] = "atl_token";
        // The token is generated for rw, the same user the request authenticates as.
        all[parts.length + 2] = TestHost.token(jira, "rw");
        return Http.multipart(jira, "POST", "/secure/DvAttachFile.jspa", "rw", all);
    }

    @Test
    void globalSettingsPageShowsAndSavesEverySetting() throws Exception {
        // A vault writer who is not an administrator gets 401 on the global page.
        assertEquals(401, Http.get(jira, "/secure/DocumentVaultAdmin.jspa", "rw").status);
        String page = Http.get(jira, "/secure/DocumentVaultAdmin.jspa", "admin").body();
        assertTrue(page.contains("value=\"vault-rw\"") && page.contains("Vault users") && page.contains("Show Document Vault"), page);

        // Posts every setting at once; a repeated name sends several values for one picker. Some
        // values carry oddities that the assertions below check: an empty entry and mixed case in
        // the blacklist, and surrounding spaces on the webhook URL.
        Http saved = Http.form(jira, "POST", "/secure/DocumentVaultAdmin.jspa", "admin", "atl_token", TestHost.token(jira, "admin"),
                "dv_groupAccessPicker", "vault-rw", "dv_groupAccessPicker", "writers", "dv_groupReadOnlyPicker", "vault-ro",
                "dv_readWriteRoles", "10001", "dv_readOnlyRoles", "10000", "dv_readOnlyRoles", "10002",
                "dv_readWriteUserCf", "customfield_10101", "dv_readWriteGroupCf", "customfield_10102",
                "dv_showStandaloneComments", "on", "dv_showNoAccessPanel", "on", "dv_noAccessMessage", "Ask $totalAttachments",
                "dv_issueReporter", "on", "dv_activateInProjects", "on", "dv_sendEmailToAssigneeOnAttach", "on",
                "dv_visibilityOnIssue", "TAB", "dv_JIRAAttachments", "MERGE_ATTACHMENTS_WITH_DV", "dv_convertToJiraAttach", "on",
                "dv_allowCommentAttach", "on", "blacklist", "EXE,, Bat ", "whitelist", "", "dv_exclBlankExtns", "on",
                "webhookUrl", " http://127.0.0.1:9/Hook?to=a,b ", "dv_toggleDisplay", "true", "dv_toggleField", "customfield_10100",
                "dv_toggleFieldGroups", "jira-administrators", "dv_toggleFieldRoles", "10002", "textToAppend", "-${issueKey}");
        assertEquals(200, saved.status, saved.body());
        // Compared as sets, so the order in which groups come back does not matter.
        assertEquals(new HashSet<>(Arrays.asList("vault-rw", "writers")),
                new HashSet<>(Arrays.asList(Arrays.stream(ao.getVaultAccessGroups("READ_WRITE")).map(g -> g.getAccessGroup()).toArray())));
        assertEquals("vault-ro", ao.getVaultAccessGroups("READ_ONLY")[0].getAccessGroup());
        assertEquals("jira-administrators", ao.getVaultAccessGroups("TOGGLE")[0].getAccessGroup());
        // Role ids are stored in the order posted, joined by commas: 10000 then 10002 gives
        // 10000,10002.
        assertEquals("10000,10002", ps.getPluginSetting("DocVault", Constants.getPsGlobalRoAccess(), null));
        assertEquals("10001", ps.getPluginSetting("DocVault", Constants.getPsGlobalRwAccess(), null));
        assertEquals("customfield_10101", ps.getPluginSetting("DocVault", Constants.getPsGlobalUserCfRwAccess(), null));
        assertEquals("10002", ps.getPluginSetting("DocVault", Constants.getPsGlobalToggleRoleAccess(), null));
        // The blacklist is lower-cased and trimmed, and empty entries are dropped, so "EXE,, Bat "
        // becomes exe,bat.
        assertEquals("exe,bat", ao.getParameterValue("extensionBlacklist", null));
        // The surrounding spaces are removed, but the case, the query and the comma inside the URL
        // are kept.
        assertEquals("http://127.0.0.1:9/Hook?to=a,b", ao.getParameterValue("webhookUrl", null));
        assertEquals("TAB", ao.getParameterValue("visibilityOnIssueTab", null));
        assertEquals("MERGE_ATTACHMENTS_WITH_DV", ao.getParameterValue("jiraAttachmentMode", null));
        // includeUserThatIsIssueCreator was not posted, so it must read false while the posted
        // boxes read true.
        assertTrue(ao.getParameterBooleanValue("convertToJiraAttach") && ao.getParameterBooleanValue("includeUserThatIsIssueReporter")
                && ao.getParameterBooleanValue("toggleVisibilityOnIssueTab") && !ao.getParameterBooleanValue("includeUserThatIsIssueCreator"));
        assertEquals("customfield_10100", ao.getParameterValue("toggleField", null));
        assertEquals("-${issueKey}", ao.getParameterValue("textToAppend", null));
        assertEquals("Ask $totalAttachments", ps.getPluginSetting("DocVault", "noAccessMessage", null));

        // A second save with fewer fields shows that fields left out clear their stored values:
        // only writers stays in READ_WRITE and no READ_ONLY group remains. Both boxes were posted
        // as on, yet with mode SHOW_ATTACHMENTS and visibility ATTACH they must read false.
        Http.form(jira, "POST", "/secure/DocumentVaultAdmin.jspa", "admin", "atl_token", TestHost.token(jira, "admin"),
                "dv_groupAccessPicker", "writers", "dv_JIRAAttachments", "SHOW_ATTACHMENTS", "dv_convertToJiraAttach", "on",
                "dv_allowCommentAttach", "on", "dv_visibilityOnIssue", "ATTACH");
        assertEquals(1, ao.getVaultAccessGroups("READ_WRITE").length);
        assertEquals(0, ao.getVaultAccessGroups("READ_ONLY").length);
        assertTrue(!ao.getParameterBooleanValue("convertToJiraAttach") && !ao.getParameterBooleanValue("allowCommentAttach"));
        assertEquals("ATTACH", ao.getParameterValue("visibilityOnIssueTab", "ATTACH"));
        // Puts vault-rw back as a writer group and turns activateInProjects off again for the
        // other tests on this host.
        ao.createVaultAccessGroup("READ_WRITE", "vault-rw");
        ao.setParameterBooleanValue("activateInProjects", false);
    }

    @Test
    void globalSettingsPageSavedAsServedSendsNoBlankGroup() throws Exception {
        // Records every scope's groups first, so a post of the page exactly as served can be shown
        // to leave them unchanged and add no blank group.
        String[] scopes = {"READ_WRITE", "READ_ONLY", "TOGGLE"};
        List<List<String>> before = Arrays.stream(scopes).map(ActionsTest::groups).collect(Collectors.toList());
        Http.form(jira, "POST", "/secure/DocumentVaultAdmin.jspa", "admin",
                Http.formFields(Http.get(jira, "/secure/DocumentVaultAdmin.jspa", "admin").body()).toArray(new String[0]));
        assertEquals(before, Arrays.stream(scopes).map(ActionsTest::groups).collect(Collectors.toList()));

        // Query parameters pre-fill the pickers: writers goes into the read-write picker, and the
        // other two get empty values that must not become empty groups.
        String added = Http.get(jira, "/secure/DocumentVaultAdmin.jspa?dv_groupAccessPicker=writers&dv_groupReadOnlyPicker=&dv_toggleFieldGroups=", "admin").body();
        Http.form(jira, "POST", "/secure/DocumentVaultAdmin.jspa", "admin", Http.formFields(added).toArray(new String[0]));
        List<String> readWrite = groups("READ_WRITE");
        // writers is removed before the assertions run, so the shared host is restored even if one
        // of them fails.
        Arrays.stream(ao.getVaultAccessGroups("READ_WRITE")).filter(g -> g.getAccessGroup().equals("writers")).forEach(ao::deleteVaultAccessGroup);
        assertTrue(readWrite.contains("writers") && readWrite.containsAll(before.get(0)) && !readWrite.contains(""), readWrite.toString());
        // The read-only and toggle scopes must be exactly as they were before.
        assertEquals(before.subList(1, 3), Arrays.stream(scopes).skip(1).map(ActionsTest::groups).collect(Collectors.toList()));
    }

    private static List<String> groups(String scope) {
        // Sorted, so two lists compare equal by content whatever order the query returns.
        return Arrays.stream(ao.getVaultAccessGroups(scope)).map(VaultGroup::getAccessGroup).sorted().collect(Collectors.toList());
    }

    @Test
    void projectSettingsPageStoresUnderTheProjectKeys() throws Exception {
        // The project page answers user padmin and names the project in its text.
        assertTrue(Http.get(jira, "/secure/DocumentVaultProjectAdmin.jspa?projectKey=DV", "padmin").body().contains("settings of DV"));
        // rw may write the vault but is refused the project settings with 401.
        Http refused = Http.form(jira, "POST", "/secure/DocumentVaultProjectAdmin.jspa", "rw", "projectKey", "DV",
                "atl_token", TestHost.token(jira, "rw"), "activatedForThisProject", "true");
        assertEquals(401, refused.status);

        // Posts issue types by name, including one blank entry. The stored value checked below is
        // 10001,10000 for Bug then Task, with the blank dropped.
        Http.form(jira, "POST", "/secure/DocumentVaultProjectAdmin.jspa", "padmin", "projectKey", "DV", "atl_token", TestHost.token(jira, "padmin"),
                "activatedForThisProject", "true", "dv_issueTypePicker", "Bug", "dv_issueTypePicker", "Task", "dv_issueTypePicker", "",
                "dv_groupAccessPicker", "vault-rw", "dv_readWriteRoles", "10001");
        String page = Http.get(jira, "/secure/DocumentVaultProjectAdmin.jspa?projectKey=DV", "padmin").body();
        assertTrue(page.contains("value=\"Bug\"") && page.contains("value=\"Task\"") && page.contains("name=\"activatedForThisProject\" value=\"true\" checked"), page);
        assertEquals("10001,10000", ps.getPluginSetting("DocVault", Constants.getPsIssueTypeKey("DV"), null));
        // Without dv_overrideAccess, the posted group and role are not stored at project level.
        assertNull(ps.getPluginSetting("DocVault", Constants.getPsProjectLevelAccess("DV"), null));
        assertNull(ps.getPluginSetting("DocVault", Constants.getPsProjectRwAccess("DV"), null));

        Http.form(jira, "POST", "/secure/DocumentVaultProjectAdmin.jspa", "padmin", "projectKey", "DV", "atl_token", TestHost.token(jira, "padmin"),
                "dv_overrideAccess", "on", "dv_groupReadOnlyPicker", "vault-ro", "dv_groupReadOnlyPicker", "", "dv_readOnlyRoles", "10000");
        // With the override on, the level key must hold -1 and the read-only group and role are
        // stored. The blank read-only entry is dropped.
        assertEquals("-1", ps.getPluginSetting("DocVault", Constants.getPsProjectLevelAccess("DV"), null));
        assertEquals("vault-ro", ps.getPluginSetting("DocVault", Constants.getPsProjectLevelRoAccess("DV"), null));
        assertEquals("10000", ps.getPluginSetting("DocVault", Constants.getPsProjectRoAccess("DV"), null));
        assertTrue(Http.get(jira, "/secure/DocumentVaultProjectAdmin.jspa?projectKey=DV", "padmin").body().contains("value=\"vault-ro\""));
        // Clears the override keys so the other tests find no project-level access for DV.
        ps.setPluginSettings("DocVault", Constants.getPsProjectLevelAccess("DV"), "");
        ps.setPluginSettings("DocVault", Constants.getPsProjectLevelRoAccess("DV"), "");
    }

    @Test
    void gettingStartedPage() throws Exception {
        assertTrue(Http.get(jira, "/secure/DocumentVaultGettingStarted.jspa", "admin").body().contains("DocumentVaultAdmin.jspa"));
        // The getting-started action refuses POST with 405 on this Jira 9 host.
        assertEquals(405, Http.send(jira, "POST", "/secure/DocumentVaultGettingStarted.jspa", "admin", null, null).status);
    }

    @Test
    void uploadFormUploadsUpdatesEditsAndDeletes() throws Exception {
        // One UPLOAD sends two files with a shared comment to issue id 10101.
        Http uploaded = attach("issueId", null, "10101", "action", null, "UPLOAD", "comment", null, "two",
                "file1", "one.txt", "1", "file2", "two.txt", "22");
        assertEquals(200, uploaded.status, uploaded.body());
        VaultFileAttachment[] files = ao.getVaultAttachmentByIssue(10101L);
        assertEquals(2, files.length);
        int one = files[0].getID();

        // Two UPDATEs of the same file. The first keeps the comment "two" and changes only the
        // content; the second changes both. They are recorded as FILE_CHANGE and then
        // COMMENT_AND_FILE_CHANGE.
        attach("issueId", null, "10101", "action", null, "UPDATE", "type", null, "DV", "id", null, "" + one, "comment", null, "two",
                "file", "one.txt", "111");
        attach("issueId", null, "10101", "action", null, "UPDATE", "type", null, "DV", "id", null, "" + one, "comment", null, "changed",
                "file", "one.txt", "1111");
        // EDIT changes only the comment and is recorded as COMMENTED_CHANGE.
        attach("issueId", null, "10101", "action", null, "EDIT", "id", null, "" + one, "comment", null, "edited");
        assertEquals("edited", ao.getVaultAttachment(one).getComment());
        attach("issueId", null, "10101", "action", null, "DELETE", "type", null, "DV", "id", null, "" + one);
        assertNull(ao.getVaultAttachment(one));
        // Each of the four actions adds exactly one row, in order; the initial upload adds none
        // for this file.
        assertEquals(Arrays.asList("FILE_CHANGE", "COMMENT_AND_FILE_CHANGE", "COMMENTED_CHANGE", "FILE_DELETED"), Arrays.asList(audits(one)));

        // Creates a Jira attachment on DV-2 through the core REST API and reads back its id.
        long jiraId = Http.multipart(jira, "POST", "/rest/api/2/issue/DV-2/attachments", "rw", "file", "j.txt", "jira")
                .json().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
        // UPDATE with type J replaces that Jira attachment with a vault file: DV-2 keeps no Jira
        // attachment, and j2.txt appears in the vault.
        attach("issueId", null, "10101", "action", null, "UPDATE", "type", null, "J", "id", null, "" + jiraId, "file", "j2.txt", "vault now");
        assertTrue(jira.getIssueStore().getAttachments(TestHost.issue(jira, "DV-2")).isEmpty());
        assertTrue(Arrays.stream(ao.getVaultAttachmentByIssue(10101L)).anyMatch(f -> f.getFileName().equals("j2.txt")));

        // An UPLOAD without a file part answers with a message in the page body.
        String noFile = attach("issueId", null, "10101", "action", null, "UPLOAD", "comment", null, "x").body();
        assertTrue(noFile.contains("Please choose a file to attach."), noFile);
        // 10,485,761 bytes is one more than 10 * 1024 * 1024 = 10,485,760, so the upload is
        // rejected and the message names 10 MB.
        String tooBig = attach("issueId", null, "10101", "action", null, "UPLOAD", "file", "big.bin", "x".repeat(10_485_761)).body();
        assertTrue(tooBig.contains("The file is too large") && tooBig.contains("10 MB"), tooBig);

        // With convertToJiraAttach on, the upload becomes a Jira attachment of DV-2. The flag is
        // reset immediately, and get(0) works because the earlier UPDATE left DV-2 with no other
        // Jira attachment.
        ao.setParameterBooleanValue("convertToJiraAttach", true);
        attach("issueId", null, "10101", "action", null, "UPLOAD", "file", "to-jira.txt", "j");
        ao.setParameterBooleanValue("convertToJiraAttach", false);
        assertEquals("to-jira.txt", jira.getIssueStore().getAttachments(TestHost.issue(jira, "DV-2")).get(0).getFilename());
    }

    @Test
    void uploadFormChangesOnlyFilesOfItsIssueForWritersWithTheirOwnToken() throws Exception {
        // A file on DV-1, issue id 10100, is the target of every attempt below, and all of them
        // must leave it untouched.
        int other = TestHost.upload(jira, "DV-1", "other.txt", "other");
        // These three requests name issue 10101 but pass the id of another issue's file, so they
        // must change nothing.
        attach("issueId", null, "10101", "action", null, "EDIT", "id", null, "" + other, "comment", null, "hijacked");
        attach("issueId", null, "10101", "action", null, "UPDATE", "type", null, "DV", "id", null, "" + other, "file", "other.txt", "overwritten");
        attach("issueId", null, "10101", "action", null, "DELETE", "type", null, "DV", "id", null, "" + other);
        // User ro may only read, so its DELETE must have no effect.
        Http.multipart(jira, "POST", "/secure/DvAttachFile.jspa", "ro", "issueId", null, "10100", "action", null, "DELETE",
                "type", null, "DV", "id", null, "" + other, "atl_token", null, TestHost.token(jira, "ro"));
        // rw sends a token generated for admin, which must not be accepted for rw.
        Http.multipart(jira, "POST", "/secure/DvAttachFile.jspa", "rw", "issueId", null, "10100", "action", null, "DELETE",
                "type", null, "DV", "id", null, "" + other, "atl_token", null, TestHost.token(jira, "admin"));
        VaultFileAttachment kept = ao.getVaultAttachment(other);
        // The file counts as unchanged if it still exists with no comment and its original five
        // bytes, "other".
        assertTrue(kept != null && kept.getComment() == null && kept.getFileSize() == 5, kept == null ? "deleted" : kept.getComment());

        long jiraId = Http.multipart(jira, "POST", "/rest/api/2/issue/OTH-1/attachments", "rw", "file", "kept.txt", "jira")
                .json().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
        // Creates a plain file where OTH-1's vault directory would go, so converting the Jira
        // attachment into a vault file cannot write there.
        File vaultDir = new File(jira.getComponent(DocumentVaultManager.class).getAttachmentDirectory("OTH", "OTH-1"));
        vaultDir.getParentFile().mkdirs();
        assertTrue(vaultDir.createNewFile());
        try {
            Http failed = attach("issueId", null, "10102", "action", null, "UPDATE", "type", null, "J", "id", null, "" + jiraId, "file", "j3.txt", "vault");
            // The failure must show as dv-error in the page, and the Jira attachment must remain,
            // so nothing is lost when the vault write fails.
            assertTrue(failed.body().contains("dv-error"), failed.body());
            assertEquals(1, jira.getIssueStore().getAttachments(TestHost.issue(jira, "OTH-1")).size());
        } finally {
            // Removes the blocking file even if an assertion fails, so the directory can be
            // created later.
            vaultDir.delete();
        }
    }

    @Test
    void commentFormChangesOnlyCommentsOfItsIssueForWriters() throws Exception {
        // Adds a standalone comment to DV-1 through REST, passing its text as a query parameter.
        Http.send(jira, "POST", "/rest/documentvault/1.0/issue/DV-1/comments?comment=kept", "rw", null, null);
        VaultComment comment = ao.getVaultCommentsByIssue(10100L)[0];
        // These two requests name issue 10102 with a comment that belongs to 10100, so neither may
        // edit or delete it.
        Http.form(jira, "POST", "/secure/DvComment.jspa", "rw", "atl_token", TestHost.token(jira, "rw"), "issueId", "10102", "action", "EDIT",
                "id", "" + comment.getID(), "comment", "hijacked");
        Http.form(jira, "POST", "/secure/DvComment.jspa", "rw", "atl_token", TestHost.token(jira, "rw"), "issueId", "10102", "action", "DELETE",
                "id", "" + comment.getID());
        // User ro may only read, so its DELETE must be refused.
        Http.form(jira, "POST", "/secure/DvComment.jspa", "ro", "atl_token", TestHost.token(jira, "ro"), "issueId", "10100", "action", "DELETE",
                "id", "" + comment.getID());
        // An EDIT without an id would add a new comment, so user nobody must be refused.
        Http.form(jira, "POST", "/secure/DvComment.jspa", "nobody", "atl_token", TestHost.token(jira, "nobody"), "issueId", "10100", "action", "EDIT",
                "comment", "added");
        // The text is unchanged and 10100 still has exactly the one comment.
        assertEquals("kept", ao.getVaultComment(comment.getID()).getComment());
        assertEquals(1, ao.getVaultCommentsByIssue(10100L).length);
        // Removes the comment so the other tests find no standalone comment on this issue.
        ao.deleteVaultComment(comment);
    }

    @Test
    void commentFormAddsUpdatesAndDeletes() throws Exception {
        String token = TestHost.token(jira, "rw");
        // An EDIT without an id creates a comment; the same action with an id updates that
        // comment.
        Http.form(jira, "POST", "/secure/DvComment.jspa", "rw", "atl_token", token, "issueId", "10102", "action", "EDIT", "comment", "new");
        // Takes the first comment, assuming this is the only standalone comment on issue 10102.
        VaultComment comment = ao.getVaultCommentsByIssue(10102L)[0];
        Http.form(jira, "POST", "/secure/DvComment.jspa", "rw", "atl_token", token, "issueId", "10102", "action", "EDIT",
                "id", "" + comment.getID(), "comment", "better");
        assertEquals("better", ao.getVaultComment(comment.getID()).getComment());
        Http.form(jira, "POST", "/secure/DvComment.jspa", "rw", "atl_token", token, "issueId", "10102", "action", "DELETE", "id", "" + comment.getID());
        assertNull(ao.getVaultComment(comment.getID()));
        // Rows are ordered by ID: the first is the update and the second the delete, so creating
        // the comment added no audit row before them.
        VaultCommentAuditHistory[] rows = jira.getComponent(ActiveObjects.class).find(VaultCommentAuditHistory.class,
                Query.select().where("VC_ID = ?", (long) comment.getID()).order("ID asc"));
        assertEquals("COMMENT_UPDATED", rows[0].getAuditType());
        assertEquals("COMMENT_DELETED", rows[1].getAuditType());
    }
}
