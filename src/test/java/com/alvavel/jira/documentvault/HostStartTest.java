/*
 * Holds tests that each start and stop their own host rather than share one. They cover upgrade
 * tasks across two starts of the same home directory, modules chosen by host version, the
 * scheduled audit clean-up job, reactions to issue deletion and moves, and an unlicensed host.
 * TestHost.start makes a host licensed by registering a passing licence check before start. The
 * tests rely on seeded issues such as DV-1, DV-2 and OTH-1 and on users rw and admin.
 */
package com.alvavel.jira.documentvault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.GroupScopes;
import com.alvavel.jira.documentvault.ao.VaultAudit;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.servlet.CleanUpAuditJobRunner;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;

import standin.StandInJira;

/** Jobs that need a host of their own: upgrade tasks, version-dependent modules, the audit job, issue events, no licence. */
class HostStartTest {
    /**
     * Each key exists in two variants, suffixed 8 and 9. Exactly one variant per key must be
     * enabled for a given host version.
     */
    private static final String[] VERSIONED_MODULES = {"document-vault-admin-project-panel", "dv-attach-file",
        "dv-add-edit-comment", "doc-vault-gettting-started", "dv-admin-panel"};

    @Test
    void upgradeTasksRunOnceOnFirstStartAndCopyOldGroups() throws Exception {
        // The home is made here rather than inside TestHost.start for two reasons: the database
        // must be prepared before the first start, and the same home is reused for the second
        // start.
        Path home = Files.createTempDirectory("jira-home");
        // Opens the H2 file database under home/database/jiradb so the legacy table already exists
        // when the plug-in's upgrade tasks first run. Try-with-resources closes the connection
        // before the host starts.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:file:" + home.resolve("database/jiradb"), "sa", "");
             Statement statement = connection.createStatement()) {
            // GROUP is quoted because it is a reserved word in SQL.
            statement.execute("create table AO_8B2C1F_ACCESS_GROUP (ID int primary key, \"GROUP\" varchar(255), CREATED timestamp)");
            statement.execute("insert into AO_8B2C1F_ACCESS_GROUP values (1, 'legacy-vault', current_timestamp)");
        }
        StandInJira jira = TestHost.start(home, "9.12.0", true);
        AoService ao = TestHost.ao(jira);
        // Checks the exact value the first start leaves under this key in the host's services.
        assertEquals("102", jira.getServices().get("AO_8B2C1F_#"));
        // The single legacy row must arrive as exactly one READ_WRITE access group, with its group
        // name unchanged.
        assertEquals(1, ao.getVaultAccessGroups(GroupScopes.READ_WRITE.toString()).length);
        assertEquals("legacy-vault", ao.getVaultAccessGroups(GroupScopes.READ_WRITE.toString())[0].getAccessGroup());
        PluginSettings ps = jira.getComponent(PluginSettings.class);
        assertTrue(ps.getPluginSettingAsBoolean("DocVault", "showStandaloneComments", false));
        // The setting is flipped to false before the restart. If the second start reapplied the
        // upgrade, it would be true again and the assertFalse below would fail.
        ps.setPluginSettings("DocVault", "showStandaloneComments", false);
        jira.stop();

        jira = TestHost.start(home, "9.12.0", true);
        // The default passed here is true, so only a stored false can pass this assertion.
        assertFalse(jira.getComponent(PluginSettings.class).getPluginSettingAsBoolean("DocVault", "showStandaloneComments", true));
        // There is still only one group across all scopes, so the legacy copy was not repeated on
        // the second start.
        assertEquals(1, TestHost.ao(jira).getAllVaultAccessGroups().length);
        jira.stop();
    }

    @Test
    void jiraVersionSelectsItsModules() throws Exception {
        for (String version : new String[] {"9.12.0", "8.20.1"}) {
            StandInJira jira = TestHost.start(version, true);
            // A version starting with 9 expects the 9-suffixed modules enabled and the 8 ones
            // disabled; 8.20.1 expects the reverse.
            boolean nine = version.startsWith("9");
            for (String module : VERSIONED_MODULES) {
                assertEquals(nine, jira.isModuleEnabled(module + "9"), module + " on " + version);
                assertEquals(!nine, jira.isModuleEnabled(module + "8"), module + " on " + version);
            }
            jira.stop();
        }
    }

    @Test
    void auditCleanUpJobDeletesAccessesOlderThanThirtyDays() throws Exception {
        StandInJira jira = TestHost.start("9.12.0", true);
        AoService ao = TestHost.ao(jira);
        // Milliseconds per day: 24 * 3600 * 1000 = 86,400,000, computed as long.
        long day = 24L * 3600 * 1000;
        // The row 31 days back falls outside the thirty-day window and the row 29 days back falls
        // inside it. The two-day margin keeps the outcome independent of how long the test takes.
        ao.createVaultAudit(1, null, "old.txt", 10100L, "DV-1", 10000L, "DV", "rw", new Date(System.currentTimeMillis() - 31 * day));
        ao.createVaultAudit(2, null, "new.txt", 10100L, "DV-1", 10000L, "DV", "rw", new Date(System.currentTimeMillis() - 29 * day));

        assertNotNull(jira.getServices().getJobDetails(CleanUpAuditJobRunner.JOB_ID_CLEAN_AUDIT));
        // Running the job takes an administrator: user rw gets 403, admin gets 200.
        assertEquals(403, Http.form(jira, "POST", "/rest/api/2/scheduler/run", "rw", "jobId", "com.alvavel.docvault.jira.cleanaudit").status);
        assertEquals(200, Http.form(jira, "POST", "/rest/api/2/scheduler/run", "admin", "jobId", "com.alvavel.docvault.jira.cleanaudit").status);

        // Date(0) is the epoch, so this asks for every audit row still present.
        VaultAudit[] left = ao.getVaultAuditEqualOrAfter(null, new Date(0));
        assertEquals(1, left.length);
        assertEquals("new.txt", left[0].getFileName());
        jira.stop();
    }

    @Test
    void deletedIssueLosesItsVaultFilesAndMovedIssueTakesThemAlong() throws Exception {
        // One host serves all three stages below, so each stage sees the state the earlier ones
        // left.
        StandInJira events = TestHost.startVault();
        int gone = TestHost.upload(events, "DV-2", "gone.txt", "g");
        Path vault = events.getHome().resolve("data/attachments/DocumentVault");
        // Deleting the issue must remove both the entity row and the file under DV/DV-2. That file
        // is named by the attachment id, an underscore and the file name.
        assertEquals(200, Http.send(events, "DELETE", "/rest/api/2/issue/DV-2", "admin", null, null).status);
        assertEquals(null, TestHost.ao(events).getVaultAttachment(gone));
        assertFalse(Files.exists(vault.resolve("DV/DV-2/" + gone + "_gone.txt")));

        int moving = TestHost.upload(events, "DV-1", "move.txt", "m");
        // Moving DV-1 into project OTH gives it the key OTH-2. Its vault file must follow, in both
        // the entity's keys and its directory.
        Http moved = Http.form(events, "POST", "/rest/api/2/issue/DV-1/move", "admin", "project", "OTH");
        assertEquals("OTH-2", moved.json().getAsJsonObject().get("key").getAsString());
        VaultFileAttachment file = TestHost.ao(events).getVaultAttachment(moving);
        assertEquals("OTH-2", file.getIssueKey());
        assertEquals("OTH", file.getProjectKey());
        assertTrue(Files.exists(vault.resolve("OTH/OTH-2/" + moving + "_move.txt")));
        // The download still addresses the issue by id 10100, because a move changes the key but
        // not the issue id.
        assertEquals("m", Http.get(events, "/plugins/servlet/documentvault/download?issueId=10100&attId=" + moving, "rw").body());

        int staying = TestHost.upload(events, "OTH-1", "stay.txt", "s");
        // Places a non-vault file in DV/DV-1, the directory OTH-1 would use if it were moved into
        // DV.
        Files.createDirectories(vault.resolve("DV/DV-1"));
        Files.write(vault.resolve("DV/DV-1/other.bin"), new byte[] {1});
        // The issue itself still moves and takes DV-1, the key freed by the earlier move. Its
        // vault file must remain downloadable by issue id 10102 even though the target directory
        // is already occupied.
        Http blocked = Http.form(events, "POST", "/rest/api/2/issue/OTH-1/move", "admin", "project", "DV");
        assertEquals("DV-1", blocked.json().getAsJsonObject().get("key").getAsString());
        assertEquals("s", Http.get(events, "/plugins/servlet/documentvault/download?issueId=10102&attId=" + staying, "rw").body());
        events.stop();
    }

    @Test
    void unlicensedHostRefusesTheVault() throws Exception {
        StandInJira jira = TestHost.start("9.12.0", false);
        TestHost.ao(jira).createVaultAccessGroup(GroupScopes.READ_WRITE.toString(), "vault-rw");
        // Even with a read-write group configured, the unlicensed host must answer 401 and store
        // no attachment.
        Http refused = Http.multipart(jira, "POST", "/rest/documentvault/1.0/issue/DV-1/attachments", "rw", "file", "a.txt", "x");
        assertEquals(401, refused.status);
        assertEquals(0, TestHost.ao(jira).getVaultAttachmentCount());
        jira.stop();
    }

    @Test
    void jiraEightServesTheSameAliasesWithItsOwnActions() throws Exception {
        StandInJira eight = TestHost.start("8.20.1", true);
        // On an 8.x host the same .jspa aliases still answer, and POST here gets 200 where the
        // Jira 9 host in ActionsTest gives 405.
        assertEquals(200, Http.send(eight, "POST", "/secure/DocumentVaultGettingStarted.jspa", "admin", null, null).status);
        assertTrue(Http.get(eight, "/secure/DocumentVaultAdmin.jspa", "admin").body().contains("Document Vault settings"));
        eight.stop();
    }
}
