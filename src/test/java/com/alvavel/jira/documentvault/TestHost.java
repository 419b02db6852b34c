package com.alvavel.jira.documentvault;

import com.alvavel.jira.documentvault.ao.AoService;
import com.atlassian.jira.issue.Issue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    /** A licensed Jira 9 host where group vault-rw may write the vault and vault-ro may read it. */
    public static StandInJira startVault() throws Exception {
        StandInJira jira = start("9.12.0", true);
        ao(jira).createVaultAccessGroup("READ_WRITE", "vault-rw");
        ao(jira).createVaultAccessGroup("READ_ONLY", "vault-ro");
        return jira;
    }

    /** Uploads one vault file as user rw through the REST API; the issue may carry a query. Answers its id. */
    public static int upload(StandInJira jira, String issueAndQuery, String name, String content) throws Exception {
        String[] issue = issueAndQuery.split("\\?", 2);
        Http added = Http.multipart(jira, "POST", "/rest/documentvault/1.0/issue/" + issue[0] + "/attachments"
                + (issue.length > 1 ? "?" + issue[1] : ""), "rw", "file", name, content);
        return added.json().getAsJsonObject().getAsJsonArray("successfulFiles").get(0).getAsJsonObject().get("attachmentId").getAsInt();
    }

    public static AoService ao(StandInJira jira) {
        return jira.getComponent(AoService.class);
    }

    /** The mails in the host's outbox, oldest first; each read mail is removed. */
    public static List<String> takeMails(StandInJira jira) throws Exception {
        List<String> mails = new ArrayList<>();
        File[] files = jira.getHome().resolve("outbox").toFile().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                mails.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                Files.delete(file.toPath());
            }
        }
        return mails;
    }

    /** The XSRF token the host gives this user. */
    public static String token(StandInJira jira, String user) {
        jira.getDirectory().setLoggedInUser(jira.getDirectory().getUserByKey(user));
        String token = jira.getDirectory().generateToken();
        jira.getDirectory().setLoggedInUser(null);
        return token;
    }

    public static Issue issue(StandInJira jira, String key) {
        return jira.getIssueStore().getIssueObject(key);
    }
}
