/*
 * Upgrade task for model version 102 that changes no tables: it sets the DocVault plugin setting
 * showStandaloneComments to true through the PluginSettings passed to its constructor.
 */
package com.alvavel.jira.documentvault.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import org.apache.log4j.Logger;

public class V102UpgradeSetShowCommentsToTrue implements ActiveObjectsUpgradeTask {
    final static Logger LOG = Logger.getLogger(V102UpgradeSetShowCommentsToTrue.class);
    static final ModelVersion VERSION = ModelVersion.valueOf("102");

    /**
     * Set once in the constructor; upgrade reads it to write the setting.
     */
    private final PluginSettings ps;

    public V102UpgradeSetShowCommentsToTrue(PluginSettings ps) {
        this.ps = ps;
    }

    @Override
    public ModelVersion getModelVersion() {
        return VERSION;
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        LOG.debug("Upgrade Requested for " + currentVersion.toString() + ", will upgrade = " + VERSION.isNewerThan(currentVersion));
        // Skipped only when the stored version is above 102, so version 102 or lower writes the
        // setting.
        if (currentVersion.isNewerThan(VERSION)) {
            return;
        }
        try {
            // The setting is written as a boolean under the key pair "DocVault" /
            // "showStandaloneComments".
            ps.setPluginSettings("DocVault", "showStandaloneComments", true);
        } catch (Exception e) {
            // Any failure is printed and not rethrown, so upgrade returns normally and the setting
            // keeps its earlier value.
            e.printStackTrace();
        }
    }

}
