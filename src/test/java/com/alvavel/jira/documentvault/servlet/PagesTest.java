/*
 * Renders the plug-in's servlet pages and dialogs and checks their HTML, downloads, ZIP export,
 * search, CSV reports and JSON export. `setUp` builds one shared fixture that every test reads
 * through static ids: two vault files named report.txt on DV-1 (issue 10100), the first with a
 * comment that mentions ro, scan.png on DV-2, one Jira attachment on DV-1 and one standalone vault
 * comment. Settings that are switched for a single request are switched back right after it.
 */
package com.alvavel.jira.documentvault.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.Http;
import com.alvavel.jira.documentvault.TestHost;
import com.alvavel.jira.documentvault.VaultHostTest;
import com.alvavel.jira.documentvault.ao.VaultAudit;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The plug-in's servlets and dialogs: lists, downloads, search, reports and export. */
class PagesTest extends VaultHostTest {
    private static final String SERVLET = "/plugins/servlet/documentvault/";
    /**
     * Id of the first report.txt, whose comment is "about [~ro]".
     */
    private static int report;
    /**
     * Id of the second file, which is also named report.txt.
     */
    private static int notes;
    /**
     * Id of the attachment stored by Jira itself, used to check the download-jira and merge paths.
     */
    private static long jiraFile;

    @BeforeAll
    static void setUp() throws Exception {
        // The percent-encoded comment travels after the issue key in the upload path and decodes
        // to "about [~ro]".
        report = TestHost.upload(jira, "DV-1?comment=about%20%5B%7Ero%5D", "report.txt", "report body");
        notes = TestHost.upload(jira, "DV-1", "report.txt", "second report");
        TestHost.upload(jira, "DV-2", "scan.png", "png");
        // Jira's own attachment endpoint returns an array; the id of its only element is kept.
        jiraFile = Http.multipart(jira, "POST", "/rest/api/2/issue/DV-1/attachments", "rw", "file", "jira.txt", "from jira")
                .json().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
        Http.send(jira, "POST", "/rest/documentvault/1.0/issue/DV-1/comments?comment=standalone%20note", "rw", null, null);
    }

    @Test
    void dialogsServeFormsThatPostAsServed() throws Exception {
        String token = TestHost.token(jira, "rw");
        // The dialog is requested with a token so that its form carries that token as a field.
        String dialog = Http.get(jira, "/rest/documentvault/1.0/issue/attachments/dialog?issueId=10102&type=DV&action=UPLOAD&atl_token=" + token, "rw").body();
        List<String> parts = new ArrayList<>();
        List<String> fields = Http.formFields(dialog);
        // `formFields` gives names and values alternately; each pair is turned into a multipart
        // part with a null file name, so it is sent as a plain field.
        for (int i = 0; i < fields.size(); i += 2) {
            parts.addAll(Arrays.asList(fields.get(i), null, fields.get(i + 1)));
        }
        parts.addAll(List.of("file", "dialog.txt", "from the dialog"));
        // The form's action attribute is where the dialog itself would post.
        Matcher action = Pattern.compile("<form[^>]* action=\"([^\"]*)\"").matcher(dialog);
        assertTrue(fields.contains(token) && action.find(), dialog);
        Http posted = Http.multipart(jira, "POST", action.group(1), "rw", parts.toArray(new String[0]));
        assertEquals(200, posted.status, posted.body());
        // The upload posted from the dialog lands on issue 10102.
        assertEquals("dialog.txt", ao.getVaultAttachmentByIssue(10102L)[0].getFileName());
        assertTrue(Http.get(jira, "/rest/documentvault/1.0/issue/comments/dialog?issueId=10102&action=EDIT&atl_token=" + token, "rw").body()
                .contains("name=\"atl_token\" value=\"" + token + "\""));

        String upload = Http.get(jira, "/rest/documentvault/1.0/issue/attachments/dialog?issueId=10100&action=UPDATE&type=DV&attId=" + report, "rw").body();
        assertTrue(upload.contains("name=\"file\"") && upload.contains("report.txt") && upload.contains("about [~ro]"), upload);
        // "report body" is 11 bytes, which is 11 / 1024 ≈ 0.01 kB, so either format is accepted.
        assertTrue(upload.contains("11 bytes") || upload.contains("0.01 kB"), upload);
        // The only comment record on DV-1 is the standalone note created in setUp.
        int comment = ao.getVaultCommentsByIssue(10100L)[0].getID();
        String edit = Http.get(jira, "/rest/documentvault/1.0/issue/comments/dialog?issueId=10100&action=EDIT&commId=" + comment, "rw").body();
        assertTrue(edit.contains("standalone note") && edit.contains("DvComment.jspa"), edit);
    }

    @Test
    void issueListShowsFilesAndCommentsToThoseWithAccess() throws Exception {
        String list = Http.get(jira, SERVLET + "issue-list?issueId=10100", "ro").body();
        // Link parameters are HTML-escaped, so "&" shows as "&amp;".
        assertTrue(list.contains("download?issueId=10100&amp;attId=" + report), list);
        assertTrue(list.contains("Rita Writer") && list.contains("about [~ro]") && list.contains("standalone note"), list);
        assertFalse(list.contains("Upload files"), list);
        // In SHOW_ATTACHMENTS mode the vault list leaves Jira's own attachments out, and read-only
        // users get no upload button.
        assertFalse(list.contains("jira.txt"), list);
        assertTrue(Http.get(jira, SERVLET + "issue-list?issueId=10100", "rw").body().contains("Upload files"));
        // isSd=1 switches to the customer portal markup marked by "dv-sd".
        assertTrue(Http.get(jira, SERVLET + "issue-list?issueId=10100&isSd=1", "ro").body().contains("dv-sd"));

        ao.setParameterValue("jiraAttachmentMode", "MERGE_ATTACHMENTS_WITH_DV");
        String merged = Http.get(jira, SERVLET + "issue-list?issueId=10100", "ro").body();
        ao.setParameterValue("jiraAttachmentMode", "SHOW_ATTACHMENTS");
        // Merge mode lists the Jira attachment too, linked through download-jira.
        assertTrue(merged.contains("download-jira?issueId=10100&amp;attId=" + jiraFile), merged);

        assertTrue(Http.get(jira, SERVLET + "issue-list?issueId=10100", "nobody").body().contains("You are not authorised"));
        Http anonymous = Http.get(jira, SERVLET + "issue-list?issueId=10100", null);
        // An anonymous request is redirected to the login page rather than shown the refusal text.
        assertEquals(302, anonymous.status);
        assertTrue(anonymous.response.headers().firstValue("Location").get().contains("/login.jsp"));
    }

    @Test
    void downloadsAreAudited() throws Exception {
        int before = ao.getVaultAuditEqualOrAfter("DV", new Date(0)).length;
        Http file = Http.get(jira, SERVLET + "download?issueId=10100&attId=" + report, "ro");
        assertEquals("report body", file.body());
        assertTrue(file.response.headers().firstValue("Content-Disposition").get().contains("report.txt"));
        // Asking for the file under another issue id gives the refusal page instead of the file.
        assertTrue(Http.get(jira, SERVLET + "download?issueId=10101&attId=" + report, "ro").body().contains("You are not authorised"));

        assertEquals("from jira", Http.get(jira, SERVLET + "download-jira?issueId=10100&attId=" + jiraFile, "ro").body());
        VaultAudit[] audits = ao.getVaultAuditEqualOrAfter("DV", new Date(0));
        // Exactly two new audit rows: one for the vault download and one for the Jira download;
        // the refused request adds none.
        assertEquals(before + 2, audits.length);
        // The most recent row is the Jira download, flagged as not being a vault attachment.
        assertEquals(false, audits[audits.length - 1].getIsVaultAttachment());

        VaultFileAttachment keyless = ao.getVaultAttachment(notes);
        // With the stored project key blanked, the download is still served; the key is put back
        // before the assertion.
        keyless.setProjectKey("");
        keyless.save();
        Http second = Http.get(jira, SERVLET + "download?issueId=10100&attId=" + notes, "ro");
        keyless.setProjectKey("DV");
        keyless.save();
        assertEquals("second report", second.body());
    }

    @Test
    void zipHoldsEveryFileUnderUniqueNames() throws Exception {
        int before = ao.getVaultAuditEqualOrAfter("DV", new Date(0)).length;
        ao.setParameterValue("jiraAttachmentMode", "MERGE_ATTACHMENTS_WITH_DV");
        // Merge mode makes the Jira attachment part of the ZIP as well.
        Http zip = Http.get(jira, SERVLET + "download-zip?issueId=10100", "ro");
        ao.setParameterValue("jiraAttachmentMode", "SHOW_ATTACHMENTS");
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // The second "report.txt" gets ".1" appended so that entry names stay unique; DV-2's file
        // is not included.
        assertEquals(List.of("report.txt", "report.txt.1", "jira.txt"), names);
        // One audit row is written for each of the three entries.
        assertEquals(before + 3, ao.getVaultAuditEqualOrAfter("DV", new Date(0)).length);
        assertTrue(Http.get(jira, SERVLET + "download-zip?issueId=10100", "nobody").body().contains("You are not authorised"));
    }

    @Test
    void projectSearchFiltersOrdersAndPages() throws Exception {
        String all = Http.get(jira, SERVLET + "project-results?projectKey=DV&issueStatus=All&perPage=10&orderBy=nameA", "rw").body();
        // nameA sorts by file name ascending and covers the files of every issue in the project.
        assertTrue(all.indexOf("report.txt") < all.indexOf("scan.png") && all.contains("DV-2"), all);
        String descending = Http.get(jira, SERVLET + "project-results?projectKey=DV&issueStatus=All&perPage=10&orderBy=nameD", "rw").body();
        assertTrue(descending.indexOf("scan.png") < descending.indexOf("report.txt"), descending);
        String images = Http.get(jira, SERVLET + "project-results?projectKey=DV&issueStatus=All&perPage=10&mimeType=image/png", "rw").body();
        assertTrue(images.contains("scan.png") && !images.contains("report.txt"), images);
        String byStatus = Http.get(jira, SERVLET + "project-results?projectKey=DV&perPage=10&issueStatus=In%20Progress", "rw").body();
        assertTrue(byStatus.contains("scan.png") && !byStatus.contains("report.txt"), byStatus);
        // Given the "created=a3m" filter, none of the freshly uploaded files is listed.
        String old = Http.get(jira, SERVLET + "project-results?projectKey=DV&issueStatus=All&perPage=10&created=a3m", "rw").body();
        assertTrue(old.contains("No files found"), old);

        // With two files per page and name order, page one holds both report.txt files, so a next
        // link is expected.
        String first = Http.get(jira, SERVLET + "project-results?projectKey=DV&issueStatus=All&perPage=2&orderBy=nameA&action=Search", "rw").body();
        Matcher next = Pattern.compile("class=\"dv-next\" href=\"([^\"]*)\"").matcher(first);
        assertTrue(next.find(), first);
        // The next link's href is appended to the servlet path after unescaping "&amp;".
        String second = Http.get(jira, SERVLET + "project-results" + next.group(1).replace("&amp;", "&"), "rw").body();
        assertTrue(second.contains("dv-previous") && !second.contains("dv-next") && second.contains("scan.png") && !second.contains("report.txt"), second);

        ao.setParameterBooleanValue("includeUserThatIsIssueAssignee", true);
        // With the assignee option on, a user with no other access sees only the file on the issue
        // assigned to them.
        String assignee = Http.get(jira, SERVLET + "project-results?projectKey=DV&issueStatus=All&perPage=10", "nobody").body();
        ao.setParameterBooleanValue("includeUserThatIsIssueAssignee", false);
        assertTrue(assignee.contains("scan.png") && !assignee.contains("report.txt"), assignee);
    }

    @Test
    void reportsAndExportAreForAdmins() throws Exception {
        Http audit = Http.get(jira, SERVLET + "audit-report?projectKey=OTH", "admin");
        // A project with no audit rows still gets the CSV header followed by a no-data line.
        assertTrue(audit.body().startsWith("Project Key,Issue Key,File Name") && audit.body().contains("No data in the last month"), audit.body());
        Http.get(jira, SERVLET + "download?issueId=10100&attId=" + notes, "ro");
        // A file name containing a comma must come out quoted in the CSV, as the "a,b.txt" check
        // below expects.
        ao.createVaultAudit(null, 1L, "a,b.txt", 10100L, "DV-1", 10000L, "DV", "ro", new Date());
        String dvAudit = Http.get(jira, SERVLET + "audit-report?projectKey=DV", "padmin").body();
        assertTrue(dvAudit.contains("\nDV,DV-1,report.txt,Rob Reader,") && dvAudit.contains("\nDV,DV-1,\"a,b.txt\",Rob Reader,"), dvAudit);
        assertTrue(Http.get(jira, SERVLET + "audit-report?projectKey=DV", "rw").body().contains("not authorised"));
        // padmin can report on DV but not on OTH, and rw on neither.
        assertTrue(Http.get(jira, SERVLET + "audit-report?projectKey=OTH", "padmin").body().contains("not authorised"));

        // While activation is off, the report says the vault is active everywhere.
        assertTrue(Http.get(jira, SERVLET + "activation-report", "admin").body().contains("active in every project"));
        ao.setParameterBooleanValue("activateInProjects", true);
        String none = Http.get(jira, SERVLET + "activation-report", "padmin").body();
        // Activates DV through the project admin form, which needs padmin's token.
        Http.form(jira, "POST", "/secure/DocumentVaultProjectAdmin.jspa", "padmin", "projectKey", "DV", "activatedForThisProject", "true",
                "atl_token", TestHost.token(jira, "padmin"));
        String activated = Http.get(jira, SERVLET + "activation-report", "admin").body();
        ao.setParameterBooleanValue("activateInProjects", false);
        assertTrue(none.contains("No project is activated"), none);
        assertTrue(activated.contains("Document Vault Project") && !activated.contains("Other Project"), activated);
        assertTrue(Http.get(jira, SERVLET + "activation-report", "rw").body().contains("not authorised"));

        TimeZone serverZone = TimeZone.getDefault();
        // Runs the export under a JVM default zone different from the host's, and restores the
        // zone in finally even if the request fails.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        Http export;
        try {
            export = Http.get(jira, SERVLET + "export?projectKey=DV", "admin");
        } finally {
            TimeZone.setDefault(serverZone);
        }
        JsonObject data = export.json().getAsJsonObject();
        JsonObject first = data.getAsJsonArray("attachments").get(0).getAsJsonObject();
        // The timestamp parsed with its offset must equal the stored instant, whatever the default
        // zone is.
        assertEquals(ao.getVaultAttachment(first.get("id").getAsInt()).getCreated().toInstant(),
                OffsetDateTime.parse(first.get("created").getAsString()).toInstant());
        assertEquals(3, data.getAsJsonArray("attachments").size());
        assertTrue(data.getAsJsonArray("attachments").get(0).getAsJsonObject().get("file").getAsString().contains("DocumentVault"));
        assertEquals(1, data.getAsJsonArray("comments").size());
        // padmin gets the page but no export data.
        assertFalse(Http.get(jira, SERVLET + "export?projectKey=DV", "padmin").body().contains("attachments"));
    }
}
