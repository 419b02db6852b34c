// Stand-in for atlassian-mail's MailFactory class (com.atlassian API not served by any registry).
package com.atlassian.mail;

/** Mail is always on here: the host's notification service writes each mail to its outbox. */
public final class MailFactory {
    private static final Settings SETTINGS = new Settings();
    private static final ServerManager SERVER_MANAGER = new ServerManager();

    private MailFactory() {
    }

    public static Settings getSettings() {
        return SETTINGS;
    }

    public static ServerManager getServerManager() {
        return SERVER_MANAGER;
    }

    public static final class Settings {
        public boolean isSendingDisabled() {
            return false;
        }
    }

    public static final class ServerManager {
        public String getDefaultSMTPMailServer() {
            return "outbox";
        }
    }
}
