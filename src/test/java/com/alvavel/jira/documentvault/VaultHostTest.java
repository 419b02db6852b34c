package com.alvavel.jira.documentvault;

import com.alvavel.jira.documentvault.ao.AoService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.StandInJira;

/** Test classes that share one licensed vault host (see TestHost.startVault) for all their tests. */
public abstract class VaultHostTest {
    protected static StandInJira jira;
    protected static AoService ao;

    @BeforeAll
    static void startVaultHost() throws Exception {
        jira = TestHost.startVault();
        ao = TestHost.ao(jira);
    }

    @AfterAll
    static void stopVaultHost() {
        jira.stop();
    }
}
