/*
 * Upgrade task for model version 101. It migrates VaultGroup so the group scope column exists,
 * then sets the scope of every existing row to READ_WRITE and saves it.
 */
package com.alvavel.jira.documentvault.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alvavel.jira.documentvault.ao.GroupScopes;
import com.alvavel.jira.documentvault.ao.VaultGroup;

import net.java.ao.Query;

import org.apache.log4j.Logger;

public class V101UpgradeAddScopeToAccessGroupsTable implements ActiveObjectsUpgradeTask {
    final static Logger LOG = Logger.getLogger(V101UpgradeAddScopeToAccessGroupsTable.class);
    static final ModelVersion VERSION = ModelVersion.valueOf("101");
    @Override
    public ModelVersion getModelVersion() {
        return VERSION;
    }
    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        LOG.debug("Upgrade Requested for " + currentVersion.toString() + ", will upgrade = " + VERSION.isNewerThan(currentVersion));
        // Skipped only when the stored version is above 101, so a database at 100 or 101 gets the
        // scope filled in.
        if (currentVersion.isNewerThan(VERSION)) {
            return;
        }

        ao.migrate(VaultGroup.class);

        try {
            // Query.select() with no conditions returns all rows, and each row is saved one by
            // one.
            for (final VaultGroup aogroup : ao.find(VaultGroup.class, Query.select())) {
                aogroup.setGroupScope(GroupScopes.READ_WRITE.toString());
                aogroup.save();
            }
        } catch (Exception e) {
            // The exception is printed and swallowed. Rows saved before the failure keep
            // READ_WRITE, and later rows keep no scope.
            e.printStackTrace();
        }
    }
}
