/*
 * Covers the attachments/ REST routes, which handle per-file comment edits and deletes from the
 * issue view. They also run the project-wide archive, delete and convert jobs, which work in the
 * background and report through progress routes. Each test starts with no vault files in DV or
 * OTH, so its counts and archive contents come only from its own uploads. Vault files are added
 * with TestHost.upload and Jira attachments through Jira's REST API. Results are then checked on
 * disk, in the issue store and through ao.
 */
package com.alvavel.jira.documentvault.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.Http;
import com.alvavel.jira.documentvault.TestHost;
import com.alvavel.jira.documentvault.VaultHostTest;
import com.alvavel.jira.documentvault.Webhooks;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.atlassian.jira.issue.Issue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The issue view's file operations and the project-wide archive, delete and convert jobs. */
class ProjectFilesRestTest extends VaultHostTest {
    private static final String VIEW = "/rest/documentvault/1.0/attachments/";

    /**
     * Removes vault records only; Jira attachments added by earlier tests remain.
     */
    @BeforeEach
    void emptyVault() {
        for (String project : new String[] {"DV", "OTH"}) {
            for (VaultFileAttachment file : ao.getVaultAttachmentByProject(project)) {
                ao.deleteVaultAttachment(file);
            }
        }
    }

    /**
     * Uploads a Jira attachment whose content is "jira " followed by its name, and returns the id
     * from the first element of the response array.
     */
    static long jiraAttachment(String issue, String name) throws Exception {
        return Http.multipart(jira, "POST", "/rest/api/2/issue/" + issue + "/attachments", "rw", "file", name, "jira " + name)
                .json().getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
    }

    /** Polls a progress route until its message holds the word. */
    static String progress(String route, String word) throws Exception {
        // Starts empty so that the loop runs at least once.
        String message = "";
        // Polls up to 100 times, 100 ms apart, which is about ten seconds; on timeout the last
        // message is returned and the caller's assertion fails on it.
        for (int i = 0; i < 100 && !message.contains(word); i++) {
            Thread.sleep(100);
            message = Http.get(jira, VIEW + route, "admin").body();
        }
        return message;
    }

    @Test
    void issueViewUpdatesCommentsAndDeletesFiles() throws Exception {
        int id = TestHost.upload(jira, "DV-1", "view.txt", "v");
        try (Webhooks hooks = new Webhooks()) {
            ao.setParameterValue("webhookUrl", hooks.url());
            TestHost.takeMails(jira);
            assertEquals(200, Http.form(jira, "POST", VIEW + "updateComment", "rw", "id", "" + id,
                    "comment", "for [~ro] and [~nobody]", "issueId", "10100").status);
            assertEquals("for [~ro] and [~nobody]", ao.getVaultAttachment(id).getComment());
            assertEquals("updateAttachmentComment", hooks.next().get("eventType").getAsString());
            List<String> mails = TestHost.takeMails(jira);
            assertEquals(1, mails.size());
            assertTrue(mails.get(0).contains("To: ro\n") && mails.get(0).contains("UPDATE"), mails.get(0));

            // These requests get 400: an unknown user, a read-only user, and rw naming a different
            // issue id, both for delete and for updating the comment; afterwards the comment is
            // unchanged.
            assertEquals(400, Http.form(jira, "POST", VIEW + "delete", "nobody", "id", "" + id, "type", "DV", "issueId", "10100").status);
            assertEquals(400, Http.form(jira, "POST", VIEW + "delete", "ro", "id", "" + id, "type", "DV", "issueId", "10100").status);
            assertEquals(400, Http.form(jira, "POST", VIEW + "delete", "rw", "id", "" + id, "type", "DV", "issueId", "10101").status);
            assertEquals(400, Http.form(jira, "POST", VIEW + "updateComment", "rw", "id", "" + id, "comment", "x", "issueId", "10101").status);
            assertEquals("for [~ro] and [~nobody]", ao.getVaultAttachment(id).getComment());
            // Vault files are stored under DocumentVault/<project>/<issue>/ with the record id and
            // an underscore in front of the file name.
            File onDisk = jira.getHome().resolve("data/attachments/DocumentVault/DV/DV-1/" + id + "_view.txt").toFile();
            assertTrue(onDisk.exists());
            // A valid delete removes the file on disk and the record, and sends a deleteAttachment
            // event.
            assertEquals(200, Http.form(jira, "POST", VIEW + "delete", "rw", "id", "" + id, "type", "DV", "issueId", "10100").status);
            assertFalse(onDisk.exists());
            assertEquals(null, ao.getVaultAttachment(id));
            assertEquals("deleteAttachment", hooks.next().get("eventType").getAsString());
            ao.setParameterValue("webhookUrl", "");
        }
        long jiraId = jiraAttachment("DV-1", "j.txt");
        // Type J targets a Jira attachment by its Jira id, and the issue id must still match.
        assertEquals(400, Http.form(jira, "POST", VIEW + "delete", "rw", "id", "" + jiraId, "type", "J", "issueId", "10101").status);
        assertEquals(200, Http.form(jira, "POST", VIEW + "delete", "rw", "id", "" + jiraId, "type", "J", "issueId", "10100").status);
        assertTrue(jira.getIssueStore().getAttachments(TestHost.issue(jira, "DV-1")).isEmpty());
    }

    @Test
    void archiveCopiesVaultAndJiraFilesWithUniqueNames() throws Exception {
        // Two vault files on one issue share a name, and on DV-2 a vault file and a Jira
        // attachment share a name.
        TestHost.upload(jira, "DV-1", "same.txt", "one");
        TestHost.upload(jira, "DV-1", "same.txt", "two");
        TestHost.upload(jira, "DV-2", "other.txt", "three");
        jiraAttachment("DV-2", "other.txt");

        // rw gets 401, and so does admin when the project key contains "../"; padmin is accepted.
        assertEquals(401, Http.form(jira, "POST", VIEW + "archiveAttachments", "rw", "projectKey", "DV", "includeJiraAttachments", "true").status);
        assertEquals(401, Http.form(jira, "POST", VIEW + "archiveAttachments", "admin", "projectKey", "../DV", "includeJiraAttachments", "true").status);
        assertEquals(200, Http.form(jira, "POST", VIEW + "archiveAttachments", "padmin", "projectKey", "DV",
                "includeJiraAttachments", "true").status);
        String message = progress("archiveProgress", "FINISHED");
        // The archive path follows "Archive Location: ", which is 18 characters long.
        Path archive = Path.of(message.substring(message.indexOf("Archive Location: ") + 18).trim());
        assertTrue(archive.startsWith(jira.getHome().resolve("data/attachments/DVArchive")), message);
        assertTrue(archive.getFileName().toString().startsWith("DV_"));
        // A repeated name in one issue folder gets a _2 suffix; on DV-2 the Jira copy is the one
        // suffixed, as its "jira other.txt" content shows.
        assertTrue(Files.exists(archive.resolve("DV-1/same.txt")) && Files.exists(archive.resolve("DV-1/same.txt_2")));
        assertEquals("jira other.txt", new String(Files.readAllBytes(archive.resolve("DV-2/other.txt_2"))));

        Http.form(jira, "POST", VIEW + "archiveAttachments", "admin", "projectKey", "OTH", "includeJiraAttachments", "false");
        // A project with no vault files finishes with a message that names the project.
        assertTrue(progress("archiveProgress", "No Document Vault").contains("for the project OTH"));
    }

    @Test
    void deleteRemovesAProjectsVaultFilesAndOptionallyItsJiraAttachments() throws Exception {
        int id = TestHost.upload(jira, "OTH-1", "gone.txt", "x");
        TestHost.upload(jira, "DV-1", "kept.txt", "y");
        jiraAttachment("OTH-1", "jira.txt");
        assertEquals(401, Http.form(jira, "POST", VIEW + "deleteAttachments", "rw", "projectKey", "OTH", "includeJiraAttachments", "true").status);
        Http.form(jira, "POST", VIEW + "deleteAttachments", "admin", "projectKey", "OTH", "includeJiraAttachments", "true");
        // The two files deleted are OTH's vault file and its Jira attachment, and DV's vault file
        // is kept.
        assertTrue(progress("deleteProgress", "FINISHED").contains("Deleted 2 files"));
        assertEquals(0, ao.getVaultAttachmentByProject("OTH").length);
        assertFalse(jira.getHome().resolve("data/attachments/DocumentVault/OTH/OTH-1/" + id + "_gone.txt").toFile().exists());
        assertTrue(jira.getIssueStore().getAttachments(TestHost.issue(jira, "OTH-1")).isEmpty());
        assertEquals(1, ao.getVaultAttachmentByProject("DV").length);
    }

    @Test
    void convertTurnsVaultFilesIntoJiraAttachments() throws Exception {
        int id = TestHost.upload(jira, "DV-2", "conv.txt", "content");
        VaultFileAttachment file = ao.getVaultAttachment(id);
        // Gives the file a comment, and an author other than the admin who runs the job.
        file.setComment("keep me");
        file.setAuthor("ghost");
        file.save();
        VaultFileAttachment orphan = ao.getVaultAttachment(TestHost.upload(jira, "DV-1", "orphan.txt", "o"));
        // Points the record at issue id 99999, for which no issue exists; the count still includes
        // it, giving 2.
        orphan.setIssueId(99999L);
        orphan.save();
        assertEquals("2", Http.get(jira, VIEW + "count", "admin").body());
        assertEquals(401, Http.form(jira, "POST", VIEW + "convertToJiraAttachments", "rw", "recordsToConvert", "10").status);

        // With convertComments, the file's comment becomes a vault comment of the form "name:
        // comment", authored by admin rather than "ghost".
        Http.form(jira, "POST", VIEW + "convertToJiraAttachments", "admin", "recordsToConvert", "10", "convertComments", "true",
                "fireEvent", "true", "waitTime", "0");
        // This job reports "Finished", unlike the archive and delete jobs, which report
        // "FINISHED".
        assertTrue(progress("convertProgress", "Finished").contains("DV-2"));
        Issue issue = TestHost.issue(jira, "DV-2");
        assertEquals("conv.txt", jira.getIssueStore().getAttachments(issue).get(0).getFilename());
        assertEquals(0, ao.getVaultAttachmentByIssue(issue.getId()).length);
        assertEquals("conv.txt: keep me", ao.getVaultCommentsByIssue(issue.getId())[0].getComment());
        assertEquals("admin", ao.getVaultCommentsByIssue(issue.getId())[0].getAuthor());
        // Only the record with issue id 99999 is left unconverted in DV.
        assertEquals(1, ao.getVaultAttachmentByProject("DV").length);
    }
}
