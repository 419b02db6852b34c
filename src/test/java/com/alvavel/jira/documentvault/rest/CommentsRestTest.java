/*
 * Drives standalone vault comments over HTTP on the shared host, through both the public API under
 * issue/{key}/comments and the issue view's form routes under comments/. VaultHostTest supplies
 * jira and ao, and each response is checked against the stored rows read back through ao. The
 * tests cover the full add, list, get, update and delete path. They also cover refusals for blank
 * text, unknown users, mismatched issues, read-only users and the disabled setting, and the
 * webhook events and mention mails that the view's changes produce.
 */
package com.alvavel.jira.documentvault.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.Http;
import com.alvavel.jira.documentvault.TestHost;
import com.alvavel.jira.documentvault.VaultHostTest;
import com.alvavel.jira.documentvault.Webhooks;
import com.alvavel.jira.documentvault.ao.VaultComment;
import com.alvavel.jira.pluginproperties.util.PluginSettings;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Standalone vault comments: the public REST API and the issue view's resource. */
class CommentsRestTest extends VaultHostTest {
    private static final String API = "/rest/documentvault/1.0/issue/";
    private static final String VIEW = "/rest/documentvault/1.0/comments/";

    /**
     * Sends the request as rw, who may write; parameters travel in the query string, so there is
     * no body.
     */
    private static Http call(String method, String path) throws Exception {
        return Http.send(jira, method, path, "rw", "application/x-www-form-urlencoded", null);
    }

    @Test
    void addListGetUpdateAndDeleteComments() throws Exception {
        Http added = call("POST", API + "DV-1/comments?comment=hello");
        assertEquals(200, added.status, added.body());
        // The new comment's id is read from comment.commentId in the response.
        int id = added.json().getAsJsonObject().getAsJsonObject("comment").get("commentId").getAsInt();
        call("POST", API + "DV-1/comments?comment=second");
        // User ro may list comments.
        assertEquals(2, Http.get(jira, API + "DV-1/comments", "ro").json().getAsJsonObject().getAsJsonArray("comments").size());
        assertEquals("hello", Http.get(jira, API + "DV-1/comments/" + id, "rw").json().getAsJsonObject()
                .getAsJsonObject("comment").get("comment").getAsString());
        assertEquals(200, call("PUT", API + "DV-1/comments/" + id + "?comment=changed").status);
        assertEquals("changed", ao.getVaultComment(id).getComment());
        // Deleting by id removes only that comment, and deleting the collection route then removes
        // the rest of the issue's comments.
        assertEquals(200, call("DELETE", API + "DV-1/comments/" + id).status);
        assertEquals(1, ao.getVaultCommentsByIssue(10100L).length);
        assertEquals(200, call("DELETE", API + "DV-1/comments").status);
        assertEquals(0, ao.getVaultCommentsByIssue(10100L).length);
    }

    @Test
    void commentCallsAreRefusedAsTheChecksSay() throws Exception {
        // A comment made of one encoded space counts as blank and gets 400.
        assertEquals(400, call("POST", API + "DV-1/comments?comment=%20").status);
        // An unknown user gets 401.
        assertEquals(401, Http.send(jira, "POST", API + "DV-1/comments?comment=x", "nobody", null, null).status);
        int onDv2 = call("POST", API + "DV-2/comments?comment=there").json().getAsJsonObject()
                .getAsJsonObject("comment").get("commentId").getAsInt();
        // The comment id must belong to the issue in the path, so asking through DV-1 for a DV-2
        // comment gives 400.
        assertEquals(400, Http.get(jira, API + "DV-1/comments/" + onDv2, "rw").status);
        assertEquals(200, Http.get(jira, API + "DV-2/comments/" + onDv2, "ro").status);
        // ro may read a comment but may not delete it.
        assertEquals(401, Http.send(jira, "DELETE", API + "DV-2/comments/" + onDv2, "ro", null, null).status);
        // The view's delete route answers ro with 400, and the comment survives, as the next line
        // checks.
        assertEquals(400, Http.form(jira, "POST", VIEW + "delete", "ro", "id", "" + onDv2, "issueId", "10101").status);
        assertEquals("there", ao.getVaultComment(onDv2).getComment());

        PluginSettings ps = jira.getComponent(PluginSettings.class);
        // With showStandaloneComments off, the API refuses with 401 and a "turned off" message.
        // The setting is restored before the asserts, so a failed assert cannot leave it off for
        // other tests.
        ps.setPluginSettings("DocVault", "showStandaloneComments", false);
        Http off = Http.get(jira, API + "DV-2/comments", "rw");
        ps.setPluginSettings("DocVault", "showStandaloneComments", true);
        assertEquals(401, off.status);
        assertTrue(off.body().contains("turned off"));
    }

    @Test
    void issueViewAddsUpdatesAndDeletesWithAuditWebhookAndMentionMail() throws Exception {
        try (Webhooks hooks = new Webhooks()) {
            // Pointing webhookUrl at the local receiver makes each change post an event that
            // hooks.next() returns.
            ao.setParameterValue("webhookUrl", hooks.url());
            // Drains earlier mails so that only mails from this test are counted.
            TestHost.takeMails(jira);
            // An id of 0 makes updateComment create a new comment.
            assertEquals(200, Http.form(jira, "POST", VIEW + "updateComment", "rw", "id", "0", "comment", "see [~ro] and [~nobody]",
                    "issueId", "10102").status);
            JsonObject added = hooks.next();
            assertEquals("addComment", added.get("eventType").getAsString());
            VaultComment comment = ao.getVaultCommentsByIssue(10102L)[0];
            // Only the mention of an existing user sends mail: [~ro] gets one and [~nobody] gets
            // none.
            List<String> mails = TestHost.takeMails(jira);
            assertEquals(1, mails.size());
            assertTrue(mails.get(0).contains("To: ro\n"), mails.get(0));

            assertEquals(200, Http.form(jira, "POST", VIEW + "updateComment", "rw", "id", "" + comment.getID(), "comment", "edited",
                    "issueId", "10102").status);
            assertEquals("updateComment", hooks.next().get("eventType").getAsString());
            assertEquals("edited", ao.getVaultComment(comment.getID()).getComment());

            assertEquals(400, Http.form(jira, "POST", VIEW + "delete", "nobody", "id", "" + comment.getID(), "issueId", "10102").status);
            // A delete that names a different issue id still returns 200 but leaves the comment in
            // place.
            assertEquals(200, Http.form(jira, "POST", VIEW + "delete", "rw", "id", "" + comment.getID(), "issueId", "10101").status);
            assertEquals("edited", ao.getVaultComment(comment.getID()).getComment());
            assertEquals(200, Http.form(jira, "POST", VIEW + "delete", "rw", "id", "" + comment.getID(), "issueId", "10102").status);
            assertEquals(null, ao.getVaultComment(comment.getID()));
            assertEquals("deleteComment", hooks.next().get("eventType").getAsString());
            // Clears the webhook URL so that later tests send no events.
            ao.setParameterValue("webhookUrl", "");
        }
    }
}
