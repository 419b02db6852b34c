/*
 * Configures workflow rules as admin through the form at RULE, always for project 10000, then
 * fires transitions over REST as "rw" and checks the status codes and pages. Each rule refuses a
 * transition with 400 until the issue holds the file it asks for, and then lets it through with
 * 200. Tests reading a rule's form check which issue types are ticked and what summary it shows.
 */
package com.alvavel.jira.documentvault.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvavel.jira.documentvault.Http;
import com.alvavel.jira.documentvault.TestHost;
import com.alvavel.jira.documentvault.VaultHostTest;

import org.junit.jupiter.api.Test;

/** Workflow rules on transitions, and what happens to vault files when issues are deleted or moved. */
class WorkflowTest extends VaultHostTest {
    /**
     * Callers append the transition id, then the module and the project.
     */
    private static final String RULE = "/secure/admin/WorkflowRule.jspa?transition=";

    private static Http transition(String issue, String transition) throws Exception {
        return Http.form(jira, "POST", "/rest/api/2/issue/" + issue + "/transitions", "rw", "transition", transition);
    }

    private static Http configure(String transition, String module, String... types) throws Exception {
        // Each type becomes a name/value pair, e.g. ("10000", "10002") gives
        // {"issueTypes","10000","issueTypes","10002"}. With no types, no issueTypes field is sent.
        String[] fields = new String[types.length * 2];
        for (int i = 0; i < types.length; i++) {
            fields[2 * i] = "issueTypes";
            fields[2 * i + 1] = types[i];
        }
        return Http.form(jira, "POST", RULE + transition + "&module=" + module + "&project=10000", "admin", fields);
    }

    @Test
    void vaultFileRuleRefusesTheChosenTypesUntilAFileIsThere() throws Exception {
        String input = Http.get(jira, RULE + "11&module=has-dv-attachment-validator&project=10000", "admin").body();
        // Before any POST, the form already has 10000 and 10002 ticked.
        assertTrue(input.contains("value=\"10000\" checked") && input.contains("value=\"10002\" checked"), input);
        String edit = configure("11", "has-dv-attachment-validator", "10000").body();
        // After posting only 10000, only that type stays ticked and the summary names Task.
        assertTrue(edit.contains("value=\"10000\" checked") && !edit.contains("value=\"10001\" checked"), edit);
        assertTrue(edit.contains("Issues of type Task need a Document Vault file."), edit);

        Http refused = transition("DV-1", "11");
        assertEquals(400, refused.status);
        assertTrue(refused.body().contains("This issue needs a Document Vault file."), refused.body());
        // DV-2 passes the same transition while DV-1 is refused with the rule's message.
        assertEquals(200, transition("DV-2", "11").status);
        TestHost.upload(jira, "DV-1", "needed.txt", "needed.txt");
        assertEquals(200, transition("DV-1", "11").status);
        // Once DV-1 has a vault file, the transition succeeds and the issue page shows the new
        // status.
        assertTrue(Http.get(jira, "/browse/DV-1", "rw").body().contains("<dd>In Progress</dd>"));
        // Each test ends by putting null under the service key for the transition it configured.
        // This runs only if every assertion before it passed.
        jira.getServices().put("standin.workflow.11", null);
    }

    @Test
    void vaultOrJiraRuleAcceptsAJiraAttachment() throws Exception {
        configure("31", "has-dv-or-jira-attachment-condition", "10000");
        assertEquals(400, transition("OTH-1", "31").status);
        // A plain Jira attachment, posted as multipart, is enough for this rule.
        Http.multipart(jira, "POST", "/rest/api/2/issue/OTH-1/attachments", "rw", "file", "plain.txt", "p");
        assertEquals(200, transition("OTH-1", "31").status);
        jira.getServices().put("standin.workflow.31", null);
    }

    @Test
    void addedSinceLastTransitionRuleWantsANewerFile() throws Exception {
        TestHost.upload(jira, "DV-2", "early.txt", "early.txt");
        assertEquals(200, transition("DV-2", "31").status);
        configure("21", "has-added-dv-attachment-since-last-transition-validator", "10001");
        Http refused = transition("DV-2", "21");
        // The file added before transition 31 does not count, because it is older than that
        // transition.
        assertEquals(400, refused.status, refused.body());
        // Lets the clock move past the last transition's time before the next upload.
        Thread.sleep(20);
        TestHost.upload(jira, "DV-2", "late.txt", "late.txt");
        assertEquals(200, transition("DV-2", "21").status);
        jira.getServices().put("standin.workflow.21", null);
    }

    @Test
    void factoryStoresTheChosenTypesOrAllOfTheProjects() throws Exception {
        String chosen = configure("31", "has-dv-attachment-condition", "10000", "10002").body();
        assertTrue(chosen.contains("Issues of type Task, Story need"), chosen);
        // Posting with no issueTypes for project 10001 stores every type of that project, listed
        // "Task, Bug".
        String all = Http.form(jira, "POST", RULE + "31&module=has-dv-attachment-condition&project=10001", "admin").body();
        assertTrue(all.contains("Issues of type Task, Bug need"), all);
        // Read as "rw" and without a project, the form answers 401.
        assertEquals(401, Http.get(jira, RULE + "31&module=has-dv-attachment-condition", "rw").status);
        jira.getServices().put("standin.workflow.31", null);
    }
}
