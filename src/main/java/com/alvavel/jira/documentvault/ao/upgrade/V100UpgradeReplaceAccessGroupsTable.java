/*
 * Upgrade task for model version 100. It creates the VaultGroup and DVParameter tables, then
 * copies the group name and creation date of every row in the old access group table into new
 * VaultGroup rows. The old table is read with plain SQL over the "defaultDS" datasource. Its table
 * and column names come from AoService, so the query matches the names Active Objects generated.
 * Any failure is logged as a warning and not rethrown, so the upgrade returns normally even if no
 * rows were copied.
 */
package com.alvavel.jira.documentvault.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.AoServiceImpl;
import com.alvavel.jira.documentvault.ao.DVParameter;
import com.alvavel.jira.documentvault.ao.OldAccessGroup;
import com.alvavel.jira.documentvault.ao.VaultGroup;

import java.sql.ResultSet;
import java.sql.SQLException;

import net.java.ao.DBParam;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.jdbc.SQLProcessor;

public class V100UpgradeReplaceAccessGroupsTable implements ActiveObjectsUpgradeTask {
    final static Logger LOG = Logger.getLogger(V100UpgradeReplaceAccessGroupsTable.class);

    static final ModelVersion VERSION = ModelVersion.valueOf("100");
    @Override
    public ModelVersion getModelVersion() {
        return VERSION;
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        LOG.debug("Upgrade Requested for " + currentVersion.toString() + ", will upgrade = " + VERSION.isNewerThan(currentVersion));
        // The task is skipped only when the stored version is above 100: for a current version of
        // 101 it returns, while for 100 or lower it runs.
        if (currentVersion.isNewerThan(VERSION)) {
            return;
        }
        // The new tables must exist before the ao.create calls below insert into them.
        ao.migrate(VaultGroup.class);
        ao.migrate(DVParameter.class);

        SQLProcessor sqlProcessor = null;
        ResultSet rs = null;
        try {
            AoService aoService = new AoServiceImpl(ao);
            String tableName = aoService.getTableName(OldAccessGroup.class);
            String groupCol = aoService.getColumnName(OldAccessGroup.class, "getGroup");
            String createdCol = aoService.getColumnName(OldAccessGroup.class, "getCreated");

            // The query selects the group column first and the created column second, which is the
            // order that rs.getString(1) and rs.getDate(2) rely on.
            final String sql = "select ag." + groupCol + ",ag." + createdCol + " from " + tableName + " ag";

            LOG.debug(sql);

            sqlProcessor = new SQLProcessor("defaultDS");
            rs = sqlProcessor.executeQuery(sql);

            while (rs.next()) {
                // Columns are named by their raw names ACCESS_GROUP and CREATED, and the group
                // scope is left unset here. JDBC getDate returns an SQL DATE, so any time of day
                // stored in the old column is not carried over.
                ao.create(VaultGroup.class,
                        new DBParam("ACCESS_GROUP", rs.getString(1)),
                        new DBParam("CREATED", rs.getDate(2))
                );
            }
        } catch (Exception e) {
            // Rows created before the failure stay in VaultGroup, so a partial copy is possible.
            LOG.warn("Old access groups not copied: " + e.getMessage(), e);
        } finally {
            // Each resource is closed in its own try block, so an error closing the result set
            // still lets the processor close.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    // ignore
                }
            }

            if (sqlProcessor != null) {
                try {
                    sqlProcessor.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
