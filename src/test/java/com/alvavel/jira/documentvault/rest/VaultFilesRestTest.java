/*
 * Drives the vault attachment REST resource for one issue through every call it offers: add, list,
 * fetch, replace, edit or delete a comment, delete one file and delete all files. It then checks
 * which calls are refused. Results are read three ways: from the HTTP response, from the stored
 * records through `ao`, and from the files on disk under the Jira home.
 */
package com.alvavel.jira.documentvault.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.Http;
import com.alvavel.jira.documentvault.TestHost;
import com.alvavel.jira.documentvault.VaultHostTest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Vault files through /rest/documentvault/1.0/issue/{issue}/attachments. */
class VaultFilesRestTest extends VaultHostTest {
    private static final String BASE = "/rest/documentvault/1.0/issue/";

    @Test
    void addListGetReplaceCommentAndDeleteFiles() throws Exception {
        // Two parts named "file" in one request are stored as two attachments, both given the same
        // comment.
        Http added = Http.multipart(jira, "POST", BASE + "DV-2/attachments?comment=two%20files", "rw",
                "file", "a.txt", "alpha", "file", "b.txt", "beta");
        assertEquals(200, added.status, added.body());
        JsonArray files = added.json().getAsJsonObject().getAsJsonArray("successfulFiles");
        assertEquals(2, files.size());
        // The id of the first stored file is used for every later call in this test.
        int a = files.get(0).getAsJsonObject().get("attachmentId").getAsInt();
        // Files are kept under data/attachments/DocumentVault/<project>/<issue>, each named
        // "<id>_<original name>".
        Path dir = jira.getHome().resolve("data/attachments/DocumentVault/DV/DV-2");
        assertEquals("alpha", new String(Files.readAllBytes(dir.resolve(a + "_a.txt"))));

        JsonArray listed = Http.get(jira, BASE + "DV-2/attachments", "rw").json().getAsJsonObject().getAsJsonArray("attachments");
        assertEquals(2, listed.size());
        JsonObject one = Http.get(jira, BASE + "DV-2/attachments/" + a, "rw").json().getAsJsonObject();
        assertEquals("two files", one.getAsJsonObject("attachment").get("comment").getAsString());

        // PUT replaces the content in place under the same id and path, and the comment parameter
        // replaces the comment.
        Http replaced = Http.multipart(jira, "PUT", BASE + "DV-2/attachments/" + a + "?comment=new", "rw", "file", "a.txt", "ALPHA");
        assertEquals(200, replaced.status, replaced.body());
        assertEquals("ALPHA", new String(Files.readAllBytes(dir.resolve(a + "_a.txt"))));
        assertEquals("new", ao.getVaultAttachment(a).getComment());
        // A PUT with no comment parameter leaves the existing comment "new" as it was.
        assertEquals(200, Http.multipart(jira, "PUT", BASE + "DV-2/attachments/" + a, "rw", "file", "a.txt", "alpha").status);
        assertEquals("new", ao.getVaultAttachment(a).getComment());

        assertEquals(200, Http.send(jira, "PUT", BASE + "DV-2/attachments/" + a + "/comment?comment=again", "rw",
                "application/x-www-form-urlencoded", null).status);
        assertEquals("again", ao.getVaultAttachment(a).getComment());
        // Deleting the comment clears it to null; it does not become an empty string.
        assertEquals(200, Http.send(jira, "DELETE", BASE + "DV-2/attachments/" + a + "/comment", "rw", null, null).status);
        assertEquals(null, ao.getVaultAttachment(a).getComment());

        assertEquals(200, Http.send(jira, "DELETE", BASE + "DV-2/attachments/" + a, "rw", null, null).status);
        assertEquals(null, ao.getVaultAttachment(a));
        // Deleting the collection removes the files still left on DV-2, which here is b.txt.
        assertEquals(200, Http.send(jira, "DELETE", BASE + "DV-2/attachments", "rw", null, null).status);
        assertEquals(0, ao.getVaultAttachmentByIssue(10101L).length);
    }

    @Test
    void attachmentCallsAreRefusedAsTheChecksSay() throws Exception {
        // A file on DV-1 that the refusal checks below try to reach through the wrong issue or the
        // wrong user.
        int ofDv1 = TestHost.upload(jira, "DV-1", "mine.txt", "x");
        assertEquals(401, Http.get(jira, BASE + "DV-1/attachments", null).status);
        // An unknown issue key gives 400, with the key named in the body.
        Http unknown = Http.get(jira, BASE + "DV-99/attachments", "rw");
        assertEquals(400, unknown.status);
        assertTrue(unknown.body().contains("DV-99"));
        // A known user with no vault access gets 401, the same status as an anonymous call.
        assertEquals(401, Http.get(jira, BASE + "DV-1/attachments", "nobody").status);
        // An attachment requested under an issue it does not belong to gives 400, both for reading
        // and for replacing.
        assertEquals(400, Http.get(jira, BASE + "DV-2/attachments/" + ofDv1, "rw").status);
        assertEquals(400, Http.multipart(jira, "POST", BASE + "DV-2/attachments/" + ofDv1, "rw", "file", "mine.txt", "y").status);
        assertEquals(200, Http.get(jira, BASE + "DV-1/attachments/" + ofDv1, "ro").status);
        // The read-only user can download but can neither delete nor comment.
        assertEquals(401, Http.send(jira, "DELETE", BASE + "DV-1/attachments/" + ofDv1, "ro", null, null).status);
        assertEquals(401, Http.send(jira, "PUT", BASE + "DV-1/attachments/" + ofDv1 + "/comment?comment=ro", "ro",
                "application/x-www-form-urlencoded", null).status);
        // Confirms that the refused calls left the file and its empty comment untouched.
        assertTrue(ao.getVaultAttachment(ofDv1) != null && ao.getVaultAttachment(ofDv1).getComment() == null);
        // A multipart request without a part named "file" is refused with 400.
        assertEquals(400, Http.multipart(jira, "POST", BASE + "DV-1/attachments", "rw", "other", null, "x").status);

        // The extension blacklist also applies to REST uploads; the setting is cleared before the
        // assertion runs.
        ao.setParameterValue("extensionBlacklist", "exe");
        Http blocked = Http.multipart(jira, "POST", BASE + "DV-1/attachments", "rw", "file", "tool.exe", "x");
        ao.setParameterValue("extensionBlacklist", "");
        assertEquals(400, blocked.status, blocked.body());

        // While conversion to Jira attachments is on, even listing the files is refused.
        ao.setParameterBooleanValue("convertToJiraAttach", true);
        Http converting = Http.get(jira, BASE + "DV-1/attachments", "rw");
        ao.setParameterBooleanValue("convertToJiraAttach", false);
        assertEquals(400, converting.status);
    }
}
