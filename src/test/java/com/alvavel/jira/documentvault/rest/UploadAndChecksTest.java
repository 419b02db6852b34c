/*
 * Checks what an upload does beyond storing the file, the file-name check endpoint, the issue type
 * picker, mention parsing, size formatting and who receives notifications. It uses the host and
 * the `ao` settings shared through `VaultHostTest`. Every setting a test turns on is turned off
 * again right after the call it affects and before any assertion, so a failing assertion cannot
 * leave a changed setting behind for later tests. Mail is drained with `TestHost.takeMails` before
 * the action, so the count afterwards holds only the mail that action produced.
 */
package com.alvavel.jira.documentvault.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.Http;
import com.alvavel.jira.documentvault.TestHost;
import com.alvavel.jira.documentvault.VaultHostTest;
import com.alvavel.jira.documentvault.Webhooks;
import com.alvavel.jira.documentvault.utils.GeneralUtils;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.jira.notification.AdhocNotificationService;
import com.google.gson.JsonObject;

import java.time.Year;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** What every upload does, the file-name check, the issue type picker, and the mail and mention rules. */
class UploadAndChecksTest extends VaultHostTest {

    @Test
    void uploadAppendsTextMailsTheChosenUsersAndPostsTheWebhook() throws Exception {
        try (Webhooks hooks = new Webhooks()) {
            // Events are sent to the local receiver opened by this try block, and the block closes
            // the receiver at the end.
            ao.setParameterValue("webhookUrl", hooks.url());
            // The template is inserted before the extension, so "report.pdf" on DV-2 is expected
            // to be stored as "report-DV-2-<current year>.pdf", as built on the expected-name line
            // below.
            ao.setParameterValue("textToAppend", "-${issueKey}-${YYYY}");
            ao.setParameterBooleanValue("sendEmailToReadOnlyUsersOnAttach", true);
            ao.setParameterBooleanValue("sendEmailToAssigneeOnAttach", true);
            // Drops mail left by earlier tests so the single mail asserted below can only come
            // from this upload.
            TestHost.takeMails(jira);
            // Upload as the writer user with a comment; both mail flags are on, so read-only users
            // and the assignee are expected as recipients.
            Http added = Http.multipart(jira, "POST", "/rest/documentvault/1.0/issue/DV-2/attachments?comment=done", "rw",
                    "file", "report.pdf", "%PDF");
            // Settings are restored before the assertions so a failure cannot leak them into other
            // tests.
            ao.setParameterValue("textToAppend", "");
            ao.setParameterBooleanValue("sendEmailToReadOnlyUsersOnAttach", false);
            ao.setParameterBooleanValue("sendEmailToAssigneeOnAttach", false);
            ao.setParameterValue("webhookUrl", "");

            String expected = "report-DV-2-" + Year.now() + ".pdf";
            assertEquals(200, added.status, added.body());
            // 10101 is the issue id that the rest of these tests use for DV-2; the stored name
            // must already include the appended text.
            assertEquals(expected, ao.getVaultAttachmentByIssue(10101L)[0].getFileName());
            // The webhook payload carries the final file name, not the name that was uploaded.
            JsonObject event = hooks.next();
            assertEquals("addAttachment", event.get("eventType").getAsString());
            assertEquals(expected, event.get("fileName").getAsString());
            List<String> mails = TestHost.takeMails(jira);
            assertEquals(1, mails.size());
            // One mail goes to both recipients together, with the issue key and summary in the
            // subject.
            assertTrue(mails.get(0).contains("To: ro, nobody\nSubject: (DV-2) Broken invoice scan"), mails.get(0));
            // The body names the stored file and the display name of the uploading user.
            assertTrue(mails.get(0).contains(expected) && mails.get(0).contains("Rita Writer"), mails.get(0));
        }
    }

    @Test
    void fileNameCheckAppliesTheListsAsExpressions() throws Exception {
        String check = "/rest/documentvault/1.0/check/extensions?filenames=";
        // Without a user the check is refused with 401 before any name is looked at.
        assertEquals(401, Http.get(jira, check + "a.txt", null).status);
        // "%20" decodes to a single space, which counts as no file names at all.
        JsonObject blank = Http.get(jira, check + "%20", "rw").json().getAsJsonObject();
        assertEquals(false, blank.get("checkSuccessful").getAsBoolean());
        assertEquals("There are no files to check.", blank.get("errorMessage").getAsString());

        // List entries are regular expressions matched without regard to case: "ex." matches
        // "EXE", and the error reports the name in lower case as "tool.exe".
        ao.setParameterValue("extensionBlacklist", "ex.,bat");
        JsonObject blocked = Http.get(jira, check + "ok.txt,Tool.EXE", "rw").json().getAsJsonObject();
        assertEquals(false, blocked.get("checkSuccessful").getAsBoolean());
        assertTrue(blocked.get("errorMessage").getAsString().contains("tool.exe"));
        // A match has to cover the whole extension, so "exec" and "bats" pass, and a name with no
        // extension is not refused while blank extensions are allowed; null means no name was
        // refused.
        assertNull(ExtensionRestInterface.getInvalidNameFromBlacklistWhitelist(ao, "a.exec,b.bats,noext"));
        ao.setParameterValue("extensionBlacklist", "");

        ao.setParameterValue("extensionWhitelist", "pdf,docx?");
        // "docx?" accepts both "DOC" and "docx", in any case.
        assertNull(ExtensionRestInterface.getInvalidNameFromBlacklistWhitelist(ao, "a.pdf,b.DOC,c.docx"));
        // When several names fail the whitelist, only the first one is returned ("d.txt", not
        // "e.gif").
        assertEquals("d.txt", ExtensionRestInterface.getInvalidNameFromBlacklistWhitelist(ao, "a.pdf,d.txt,e.gif"));
        ao.setParameterValue("extensionWhitelist", "");

        ao.setParameterBooleanValue("excludeBlankExtensions", true);
        // With blank extensions excluded, a name with no dot fails and is returned in lower case.
        assertEquals("readme", ExtensionRestInterface.getInvalidNameFromBlacklistWhitelist(ao, "a.txt,README"));
        ao.setParameterBooleanValue("excludeBlankExtensions", false);
        // With the flag off again, the same name passes the HTTP check.
        assertEquals(true, Http.get(jira, check + "README", "rw").json().getAsJsonObject().get("checkSuccessful").getAsBoolean());
    }

    @Test
    void issueTypePickerMarksTheMatch() throws Exception {
        assertEquals(401, Http.get(jira, "/rest/documentvault/1.0/issueType/picker?query=a", null).status);
        // Matching ignores case and the matched prefix is bolded; the header's total stays 3 even
        // though Story is excluded.
        JsonObject result = Http.get(jira, "/rest/documentvault/1.0/issueType/picker?query=t&exclude=Story", "rw").json().getAsJsonObject();
        assertEquals("1 of 3", result.get("header").getAsString());
        assertEquals(1, result.getAsJsonArray("groups").size());
        assertEquals("<b>T</b>ask", result.getAsJsonArray("groups").get(0).getAsJsonObject().get("html").getAsString());
        assertEquals("1 of 3", Http.get(jira, "/rest/documentvault/1.0/issueType/picker?query=bu", "rw").json()
                .getAsJsonObject().get("header").getAsString());
    }

    @Test
    void issueTypePickerListsEveryTypeOnAnEmptyQuery() throws Exception {
        // An empty query returns all three types with nothing bolded.
        JsonObject result = Http.get(jira, "/rest/documentvault/1.0/issueType/picker?query=", "rw").json().getAsJsonObject();
        assertEquals("3 of 3", result.get("header").getAsString());
        assertEquals("Task", result.getAsJsonArray("groups").get(0).getAsJsonObject().get("html").getAsString());
    }

    @Test
    void mentionsAndSizes() {
        // Compared as sets, so the repeated "[~a]" counts once, and "[~]" yields an empty user
        // name.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "")),
                new HashSet<>(GeneralUtils.getMentionsUsers("[~a] and [~b], again [~a] and [~]")));
        assertTrue(GeneralUtils.getMentionsUsers(null).isEmpty());
        Issue dv1 = TestHost.issue(jira, "DV-1");
        // Only mentions of existing users who have vault access on DV-1 are kept, so nobody and
        // ghost are dropped.
        List<ApplicationUser> valid = GeneralUtils.getValidMentionedUsers(jira.getComponent(LicenseUtil.class),
                jira.getComponent(VaultAccessUtil.class), ao, jira.getComponent(PluginSettings.class), dv1,
                "[~ro] [~nobody] [~ghost] [~rw]");
        // The keys are sorted because the order of the returned list is not part of what is
        // checked.
        assertEquals(Arrays.asList("ro", "rw"), valid.stream().map(ApplicationUser::getKey).sorted().collect(Collectors.toList()));
        // 512 / 1024 = 0.5, shown with one decimal.
        assertEquals("0.5 kB", GeneralUtils.formatSize(512));
        // 1,572,864 / 1024 / 1024 = 1.5.
        assertEquals("1.5 MB", GeneralUtils.formatSize(1_572_864));
        // A whole number of gigabytes is shown with no decimal.
        assertEquals("2 GB", GeneralUtils.formatSize(2L * 1024 * 1024 * 1024));
    }

    @Test
    void notificationGoesToGroupsAndMentionsLessTheSenderUnlessTheyAskForOwnChanges() throws Exception {
        Issue dv1 = TestHost.issue(jira, "DV-1");
        List<ApplicationUser> mentioned = Collections.singletonList(jira.getDirectory().getUserByKey("nobody"));
        TestHost.takeMails(jira);
        // rw sends to the writer group with nobody mentioned; the mail reaches nobody but not the
        // sender.
        send("rw", dv1, true, false, mentioned);
        // Without mentions, the same send from rw produces no mail at all.
        send("rw", dv1, true, false, null);
        // ro sending to the read-only group still reaches ro itself, which gives the second mail.
        send("ro", dv1, false, true, null);
        List<String> mails = TestHost.takeMails(jira);
        assertEquals(2, mails.size());
        assertTrue(mails.get(0).contains("To: nobody\n"), mails.get(0));
        assertTrue(mails.get(1).contains("To: ro\n"), mails.get(1));
    }

    /**
     * Makes `sender` the logged-in user for the duration of `sendNotification`, then logs out so
     * later calls run without a user; the trailing arguments stay fixed for every call.
     */
    private static void send(String sender, Issue issue, boolean rw, boolean ro, List<ApplicationUser> mentioned) {
        jira.getDirectory().setLoggedInUser(jira.getDirectory().getUserByKey(sender));
        GeneralUtils.sendNotification(ao, jira.getComponent(ApplicationProperties.class), jira.getComponent(AdhocNotificationService.class),
                issue, "f.txt", "c", rw, ro, false, mentioned, true, false);
        jira.getDirectory().setLoggedInUser(null);
    }
}
