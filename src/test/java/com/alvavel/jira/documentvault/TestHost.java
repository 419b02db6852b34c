package com.alvavel.jira.documentvault;

import com.alvavel.jira.documentvault.ao.AoService;
import com.atlassian.jira.issue.Issue;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInJira;

/** Starts the stand-in host in-process on a free port with a home of its own. */
public final class TestHost {
    private TestHost() {
    }

    public static StandInJira start(String version, boolean licensed) throws Exception {
        return start(Files.createTempDirectory("jira-home"), version, licensed);
    }

    public static StandInJira start(Path home, String version, boolean licensed) throws Exception {
        StandInJira jira = new StandInJira(home, "standin-seed.json", version, 0);
        if (licensed) {
            jira.registerComponent(new LicensedLicenseUtil());
        }
        jira.start();
        return jira;
    }

    public static AoService ao(StandInJira jira) {
        return jira.getComponent(AoService.class);
    }

    public static Issue issue(StandInJira jira, String key) {
        return jira.getIssueStore().getIssueObject(key);
    }
}
