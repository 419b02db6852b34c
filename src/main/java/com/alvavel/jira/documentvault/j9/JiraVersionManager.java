/*
 * Picks which of two paired plugin module variants is active, based on the host application's
 * major version. Spring calls afterPropertiesSet once after constructing the bean. It reads the
 * version from ApplicationProperties and takes the part before the first dot. For each of five
 * module pairs it enables the variant ending in 9 and disables the one ending in 8 when the major
 * number is 9 or more, and does the reverse otherwise. Each module is named as plugin key, colon,
 * module key, and no state is kept beyond the two injected services.
 */
package com.alvavel.jira.documentvault.j9;

import com.atlassian.plugin.PluginController;
import com.atlassian.sal.api.ApplicationProperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class will manage the correct plugin modules to load depending on Jira Version
 *
 */
public class JiraVersionManager implements InitializingBean {
    private final static Logger LOG = Logger.getLogger(JiraVersionManager.class);
    private final PluginController pluginController;
    private final ApplicationProperties applicationProperties;

    public JiraVersionManager(PluginController pluginController, ApplicationProperties applicationProperties) {
        this.pluginController = pluginController;
        this.applicationProperties = applicationProperties;
    }

    @Override
    public void afterPropertiesSet() {
        String jiraVersionString = applicationProperties.getVersion();
        // The raw version text is logged before parsing, so the value that led to the branch
        // choice is visible even when parsing fails.
        LOG.error("Version ------------ " + jiraVersionString);
        // StringUtils.split treats runs of dots as one separator and drops empty pieces, so
        // "9.4.1" gives ["9", "4", "1"].
        String[] jiraVersion = StringUtils.split(jiraVersionString, ".");
        // Only the first piece is compared. For example, "8.20.3" parses to 8 and takes the else
        // branch, while "10.0.0" parses to 10 and takes the first branch. A first piece that is
        // not a plain integer makes parseInt throw NumberFormatException, and no module is enabled
        // or disabled.
        if (Integer.parseInt(jiraVersion[0]) >= 9) {
            // Jira 9 and later
            pluginController.enablePluginModule("com.alvavel.jira.documentvault:document-vault-admin-project-panel9");
            // Each enable is paired with a disable of the counterpart, so after a successful run
            // only the version-matched variant of each pair is left enabled.
            pluginController.disablePluginModule("com.alvavel.jira.documentvault:document-vault-admin-project-panel8");

            pluginController.enablePluginModule("com.alvavel.jira.documentvault:dv-attach-file9");
            pluginController.disablePluginModule("com.alvavel.jira.documentvault:dv-attach-file8");

            pluginController.enablePluginModule("com.alvavel.jira.documentvault:dv-add-edit-comment9");
            pluginController.disablePluginModule("com.alvavel.jira.documentvault:dv-add-edit-comment8");

            pluginController.enablePluginModule("com.alvavel.jira.documentvault:doc-vault-gettting-started9");
            pluginController.disablePluginModule("com.alvavel.jira.documentvault:doc-vault-gettting-started8");

            pluginController.enablePluginModule("com.alvavel.jira.documentvault:dv-admin-panel9");
            pluginController.disablePluginModule("com.alvavel.jira.documentvault:dv-admin-panel8");
        } else {
            // Jira 8 and earlier
            pluginController.enablePluginModule("com.alvavel.jira.documentvault:document-vault-admin-project-panel8");
            // Mirror of the branch above: the 8 variant is enabled and the 9 variant disabled for
            // every pair.
            pluginController.disablePluginModule("com.alvavel.jira.documentvault:document-vault-admin-project-panel9");

            pluginController.enablePluginModule("com.alvavel.jira.documentvault:dv-attach-file8");
            pluginController.disablePluginModule("com.alvavel.jira.documentvault:dv-attach-file9");

            pluginController.enablePluginModule("com.alvavel.jira.documentvault:dv-add-edit-comment8");
            pluginController.disablePluginModule("com.alvavel.jira.documentvault:dv-add-edit-comment9");

            pluginController.enablePluginModule("com.alvavel.jira.documentvault:doc-vault-gettting-started8");
            pluginController.disablePluginModule("com.alvavel.jira.documentvault:doc-vault-gettting-started9");

            pluginController.enablePluginModule("com.alvavel.jira.documentvault:dv-admin-panel8");
            pluginController.disablePluginModule("com.alvavel.jira.documentvault:dv-admin-panel9");
        }
    }
}
