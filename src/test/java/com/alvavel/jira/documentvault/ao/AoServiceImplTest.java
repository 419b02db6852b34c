/*
 * Exercises AoService against one Jira host that is started before the first test and stopped
 * after the last. Between them it checks parameter defaults, vault file and comment records, audit
 * rows, access groups and the export DTOs. The static fields are filled once in start and shared
 * by every test, so all tests read and write the same database. Nothing is reset between tests: a
 * row one test creates stays visible to the others unless that test deletes it.
 */
package com.alvavel.jira.documentvault.ao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.TestHost;
import com.alvavel.jira.documentvault.ao.dto.VaultCommentDto;
import com.alvavel.jira.documentvault.ao.dto.VaultFileAttachmentDto;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.Issue;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Date;

import net.java.ao.Query;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInJira;

/** The storage rules of AoServiceImpl, on the host's database. */
class AoServiceImplTest {
    /**
     * Set in start, used by every test, and stopped in stop.
     */
    private static StandInJira jira;
    private static AoService ao;
    /**
     * Used to query audit rows directly, because none of the service calls in these tests return
     * audit history.
     */
    private static ActiveObjects activeObjects;
    /**
     * DV-1 and DV-2 belong to project DV and OTH-1 to project OTH; the project-key assertions
     * below depend on this.
     */
    private static Issue dv1;
    private static Issue dv2;
    private static Issue oth1;

    @BeforeAll
    static void start() throws Exception {
        jira = TestHost.start("9.12.0", true);
        // The service comes from the running host, so its writes go to the host's own database.
        ao = TestHost.ao(jira);
        activeObjects = jira.getComponent(ActiveObjects.class);
        dv1 = TestHost.issue(jira, "DV-1");
        dv2 = TestHost.issue(jira, "DV-2");
        oth1 = TestHost.issue(jira, "OTH-1");
    }

    @AfterAll
    static void stop() {
        jira.stop();
    }

    @Test
    void parameterFallsBackToDefaultAndIsDeletedWhenSetToIt() {
        // No row exists yet, so the default passed in is returned.
        assertEquals("dflt", ao.getParameterValue("mode", "dflt"));
        ao.setParameterValue("mode", "other", "dflt");
        assertEquals("other", ao.getParameterValue("mode", "dflt"));
        // Setting a value equal to the default deletes the row instead of storing it, which leaves
        // no parameter row.
        ao.setParameterValue("mode", "dflt", "dflt");
        assertEquals(0, ao.getParameter("mode").length);
        ao.setParameterBooleanValue("flag", true);
        assertTrue(ao.getParameterBooleanValue("flag"));
    }

    @Test
    void firstParameterRowWinsAndIsTheOneUpdated() {
        // createParameter adds a second row with the same name rather than replacing the first.
        ao.createParameter("dup", "first");
        ao.createParameter("dup", "second");
        // Reads take the first row, so the older value wins.
        assertEquals("first", ao.getParameterValue("dup", null));
        // The two-argument setter changes only the first row, and rows come back in creation order
        // with the duplicate untouched.
        ao.setParameterValue("dup", "changed");
        DVParameter[] rows = ao.getParameter("dup");
        assertEquals("changed", rows[0].getValue());
        assertEquals("second", rows[1].getValue());
    }

    @Test
    void vaultFilesRoundTripByIssueAndProject() {
        Date created = new Date(1_700_000_000_000L);
        // A blank comment ("  ") is stored as null with no commented date, while a real comment
        // takes the created date as its commented date.
        VaultFileAttachment b = ao.createDocumentVaultAttachment(dv2, "rw", "text/plain", "b.txt", 5L, false, false, created, "  ");
        VaultFileAttachment a = ao.createDocumentVaultAttachment(dv2, "ro", "image/png", "a.png", 7L, false, true, created, "seen");
        assertNull(b.getComment());
        assertNull(b.getCommentedDate());
        assertEquals(created.getTime(), a.getCommentedDate().getTime());

        // An issue's files come back ordered by file name: a.png comes before b.txt although b.txt
        // was created first.
        VaultFileAttachment[] byIssue = ao.getVaultAttachmentByIssue(dv2.getId());
        assertEquals("a.png", byIssue[0].getFileName());
        assertEquals("b.txt", byIssue[1].getFileName());
        // The issue key and project key are taken from the Issue passed at creation.
        assertEquals("DV-2", ao.getVaultAttachment(a.getID()).getIssueKey());
        assertEquals("DV", ao.getVaultAttachment(a.getID()).getProjectKey());

        // A file can be deleted by id or by entity, and a lookup by a deleted id then returns
        // null.
        ao.deleteVaultAttachment(a.getID());
        ao.deleteVaultAttachment(b);
        assertEquals(0, ao.getVaultAttachmentByIssue(dv2.getId()).length);
        assertNull(ao.getVaultAttachment(a.getID()));
    }

    @Test
    void vaultCommentsRoundTripInCreationOrder() {
        // The comment text is trimmed on create, and the updated date starts equal to the created
        // date.
        VaultComment later = ao.createVaultComment(oth1, "rw", new Date(2_000_000L), " later ");
        VaultComment earlier = ao.createVaultComment(oth1, "ro", new Date(1_000_000L), "earlier");
        assertEquals("later", later.getComment());
        assertEquals(later.getCreated(), later.getUpdated());
        // An issue's comments are ordered by created date, so the one dated 1,000,000 comes first
        // although it was made second.
        VaultComment[] byIssue = ao.getVaultCommentsByIssue(oth1.getId());
        assertEquals(earlier.getID(), byIssue[0].getID());
        assertEquals(2, ao.getVaultCommentsByProject("OTH").length);
        ao.deleteVaultComment(earlier.getID());
        ao.deleteVaultComment(later);
        assertNull(ao.getVaultComment(later.getID()));
    }

    @Test
    void fileAuditsRecordTheirKind() {
        VaultFileAttachment file = ao.createDocumentVaultAttachment(dv1, "rw", "text/plain", "audit.txt", 1L, false, false, new Date(), "old");
        // A comment-change audit is recorded with the type COMMENTED_CHANGE.
        assertEquals("COMMENTED_CHANGE", ao.createAuditCommentChange(file).getAuditType());
        // createAuditFileChange compares the comment passed in with the file's comment. When they
        // match, the type is FILE_CHANGE and no comment is kept; when they differ, the type is
        // COMMENT_AND_FILE_CHANGE and the file's current comment "old" is stored.
        VaultFileAuditHistory same = ao.createAuditFileChange(file, "old");
        assertEquals("FILE_CHANGE", same.getAuditType());
        assertNull(same.getComment());
        VaultFileAuditHistory changed = ao.createAuditFileChange(file, "new");
        assertEquals("COMMENT_AND_FILE_CHANGE", changed.getAuditType());
        assertEquals("old", changed.getComment());
        assertEquals("FILE_DELETED", ao.createAuditFileDeleted(file).getAuditType());
        // The comment audit, the two file-change audits and the delete audit are all linked to the
        // file through VFA_ID, which gives four rows.
        assertEquals(4, activeObjects.find(VaultFileAuditHistory.class, Query.select().where("VFA_ID = ?", file.getID())).length);
    }

    @Test
    void commentAuditKeepsTheCommentAsItWas() {
        VaultComment comment = ao.createVaultComment(dv1, "rw", new Date(3_000_000L), "before");
        ao.createAuditCommentUpdated(comment);
        ao.createAuditCommentDeleted(comment);
        // Ordering by ID puts the update audit before the delete audit.
        VaultCommentAuditHistory[] rows = activeObjects.find(VaultCommentAuditHistory.class,
                Query.select().where("VC_ID = ?", (long) comment.getID()).order("ID asc"));
        assertEquals(2, rows.length);
        assertEquals("COMMENT_UPDATED", rows[0].getAuditType());
        assertEquals("COMMENT_DELETED", rows[1].getAuditType());
        // The audit copies the comment's text, author and issue id, and takes the comment's
        // created date (3,000,000) as its audit date.
        assertEquals("before", rows[0].getComment());
        assertEquals("rw", rows[0].getAuthor());
        assertEquals(dv1.getId().longValue(), rows[0].getIssueId());
        assertEquals(3_000_000L, rows[0].getAuditDate().getTime());
    }

    @Test
    void accessGroupsAreKeptPerScope() {
        // Each group is stored under a scope, and a lookup needs both the scope and the name, so
        // "writers" is not found under READ_ONLY.
        ao.createVaultAccessGroup("READ_WRITE", "writers");
        ao.createVaultAccessGroup("READ_ONLY", "readers");
        assertEquals("writers", ao.getVaultAccessGroup("READ_WRITE", "writers").getAccessGroup());
        assertNull(ao.getVaultAccessGroup("READ_ONLY", "writers"));
        assertEquals(1, ao.getVaultAccessGroups("READ_ONLY").length);
        ao.deleteVaultAccessGroup(ao.getVaultAccessGroup("READ_ONLY", "readers"));
        assertEquals(0, ao.getVaultAccessGroups("READ_ONLY").length);
    }

    @Test
    void auditRowsOnOrAfterADateByProjectOrAll() {
        Date since = new Date(5_000_000_000L);
        // This row has a null first id and a second id of 7, and it reads back as not being a
        // vault attachment.
        ao.createVaultAudit(null, 7L, "j.txt", 10101L, "DV-2", 10000L, "DV", "ro", since);
        // This row is dated one millisecond before the cut-off.
        ao.createVaultAudit(3, null, "v.txt", 10100L, "DV-1", 10000L, "DV", "rw", new Date(since.getTime() - 1));
        ao.createVaultAudit(4, null, "o.txt", 10102L, "OTH-1", 10001L, "OTH", "rw", new Date(since.getTime() + 1));
        // Only DV rows dated on or after since are returned: the row exactly at since is included
        // and the one a millisecond earlier is not.
        VaultAudit[] dv = ao.getVaultAuditEqualOrAfter("DV", since);
        assertEquals(1, dv.length);
        assertEquals(false, dv[0].getIsVaultAttachment());
        // A blank project key drops the project filter, so the OTH row is returned too, after the
        // row dated at the cut-off.
        VaultAudit[] all = ao.getVaultAuditEqualOrAfter(" ", since);
        assertEquals("j.txt", all[0].getFileName());
        assertEquals("o.txt", all[1].getFileName());
    }

    @Test
    void exportDtosCarryTheEntityFields() {
        VaultFileAttachment file = ao.createDocumentVaultAttachment(oth1, "rw", "text/csv", "data.csv", 9L, false, false, new Date(), "note");
        // The DTO copies the entity's fields into an object Gson can serialise, and the path
        // argument becomes its "file" field.
        JsonObject fileJson = new Gson().toJsonTree(new VaultFileAttachmentDto(file, "/home/data.csv")).getAsJsonObject();
        assertEquals("/home/data.csv", fileJson.get("file").getAsString());
        assertEquals("OTH-1", fileJson.get("issueKey").getAsString());
        assertEquals(9, fileJson.get("fileSize").getAsLong());
        assertEquals("note", fileJson.get("comment").getAsString());

        VaultComment comment = ao.createVaultComment(oth1, "ro", new Date(), "hello");
        JsonObject commentJson = new Gson().toJsonTree(new VaultCommentDto(comment)).getAsJsonObject();
        // The comment DTO exposes the entity id as "id" and carries projectKey "OTH" for a comment
        // on OTH-1.
        assertEquals(comment.getID(), commentJson.get("id").getAsInt());
        assertEquals("ro", commentJson.get("author").getAsString());
        assertEquals("hello", commentJson.get("comment").getAsString());
        assertEquals("OTH", commentJson.get("projectKey").getAsString());
    }
}
