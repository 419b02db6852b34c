/*
 * Builds the template context for a project's document vault tab. It reads projectKey from the
 * request and puts action, projectKey and the canonical base URL into the map. It then runs three
 * distinct-value queries over vault attachments joined to that project's issues, collecting issue
 * status names, author entries and MIME types for the tab's filter lists. The queries run in turn
 * on one SQLProcessor and one ResultSet variable, which is closed after each loop. On any
 * exception the error is logged and the map is still returned, and it may lack the three lists.
 */
package com.alvavel.jira.documentvault.tabpanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.jdbc.SQLProcessor;

public class ProjectDocumentVaultTab extends AbstractJiraContextProvider {
    private static final Logger LOG = Logger.getLogger(ProjectDocumentVaultTab.class);
    /**
     * Positions inside each two-element createdBy entry: user key first, display name second.
     */
    private final static int KEY_POS = 0, DISPLAY_NAME_POS = 1;
    private final UserManager userManager;
    private final AoService ao;
    private final I18nHelper i18nHelper;
    private final ApplicationProperties ap;
    private final ProjectManager projectManager;

    public ProjectDocumentVaultTab(final ProjectManager projectManager,
                                   final UserManager userManager, final AoService ao,
                                   final JiraAuthenticationContext jiraContext,
                                   final ApplicationProperties ap, final I18nHelper i18nHelper) {
        this.userManager = userManager;
        this.ao = ao;
        this.i18nHelper = i18nHelper;
        this.ap = ap;
        this.projectManager = projectManager;
    }

    /**
     * auser is null for an anonymous visitor. The User overload never reads the user argument.
     */
    public Map getContextMap(ApplicationUser auser, JiraHelper jiraHelper) {
        return getContextMap(auser == null ? null : auser.getDirectoryUser(), jiraHelper);
    }

    public Map getContextMap(User auser, JiraHelper jiraHelper) {
        // The project comes from the projectKey request parameter, not from jiraHelper's own
        // project.
        String projectKey = jiraHelper.getRequest().getParameter("projectKey");
        Map<String, Object> params = new HashMap<String, Object>();
        Project project = projectManager.getProjectObjByKey(projectKey);
        // The action entry exposes this provider to the template, which can then call getText.
        params.put("action", this);
        params.put("projectKey", project.getKey());
        params.put("baseURL", ap.getBaseUrl(UrlMode.CANONICAL));
        // Raw JDBC on the defaultDS data source; it is closed at the end of the try or in the
        // catch.
        SQLProcessor sqlProcessor = new SQLProcessor("defaultDS");
        List<String> issueStatuses = new ArrayList<String>();
        List<String> mimeTypes = new ArrayList<String>();
        List<List<String>> createdBy = new ArrayList<List<String>>();
        ResultSet rs = null;
        Map<String, ApplicationUser> users = new HashMap<String, ApplicationUser>();
        LOG.debug("START");
        try {
            String vdTable = ao.getTableName(VaultFileAttachment.class);
            // A schema-qualified table name such as "s.tbl" splits into two parts, giving the
            // prefix "s.", so jiraissue and issuestatus are read from the same schema; an
            // unqualified name gives an empty prefix.
            String[] tableParts = vdTable.split("\\.");
            String schema = tableParts.length < 2 ? "" : tableParts[0] + ".";
            // Column names are resolved from the entity's getter names, so the SQL follows the
            // names ActiveObjects generates.
            String issueIdCol = ao.getColumnName(VaultFileAttachment.class, "getIssueId");
            String authorCol = ao.getColumnName(VaultFileAttachment.class, "getAuthor");
            String mimeTypeCol = ao.getColumnName(VaultFileAttachment.class, "getMimeType");
            // Keeps one row per status name among this project's issues that have vault files; the
            // project's numeric id is joined into the SQL text.
            String sql = "select distinct iss.pname from " + schema + "jiraissue ji, " + vdTable + " fi, " + schema + "issuestatus iss"
                    + " where ji.id = fi." + issueIdCol + " and iss.id = ji.issuestatus and ji.project = " + project.getId() + " order by iss.pname";
            LOG.debug(sql);
            rs = sqlProcessor.executeQuery(sql);
            while (rs.next()) {
                issueStatuses.add(rs.getString(1));
            }
            rs.close();
            // Sorting again in Java applies String order, which can differ from the database
            // collation behind order by.
            Collections.sort(issueStatuses);
            LOG.debug("statuses = " + issueStatuses.size());
            sql = "select distinct fi." + authorCol + " from " + schema + "jiraissue ji, " + vdTable + " fi"
                    + " where ji.id = fi." + issueIdCol + " and ji.project = " + project.getId() + " order by fi." + authorCol + "";
            LOG.debug(sql);
            rs = sqlProcessor.executeQuery(sql);
            while (rs.next()) {
                String creator = rs.getString(1);
                ApplicationUser user = users.get(creator);
                if (user == null) {
                    // Each distinct author key is resolved through UserManager and cached in users
                    // under that key.
                    user = userManager.getUserByKey(creator);
                    users.put(creator, user);
                }
                // Each entry is a two-element list [key, displayName], read back through KEY_POS
                // and DISPLAY_NAME_POS. An author who is no longer a user shows as the stored key.
                createdBy.add(user == null ? Arrays.asList(creator, creator) : Arrays.asList(user.getKey(), user.getDisplayName()));
            }
            rs.close();
            // Orders authors by display name, falling back to the key when the name is null; e.g.
            // [k2, "Ann"] sorts before [k1, "Bob"]. String.compareTo is case-sensitive, so "bob"
            // sorts after "Carl".
            Collections.sort(createdBy, new Comparator<List<String>>() {
                @Override
                public int compare(List<String> o1, List<String> o2) {
                    String dn1 = o1.get(DISPLAY_NAME_POS);
                    String dn2 = o2.get(DISPLAY_NAME_POS);
                    dn1 = dn1 == null ? o1.get(KEY_POS) : dn1;
                    dn2 = dn2 == null ? o2.get(KEY_POS) : dn2;
                    return dn1.compareTo(dn2);
                }
            });
            LOG.debug("created = " + createdBy.size());
            // Distinct MIME types of the same project's vault files, using the same join and
            // project filter.
            sql = "select distinct " + mimeTypeCol + " from " + schema + "jiraissue ji, " + vdTable + " fi"
                    + " where ji.id = fi." + issueIdCol + " and ji.project = " + project.getId() + " order by "
                    + mimeTypeCol;
            LOG.debug(sql);
            rs = sqlProcessor.executeQuery(sql);
            while (rs.next()) {
                mimeTypes.add(rs.getString(1));
            }
            rs.close();
            Collections.sort(mimeTypes);
            LOG.debug("mimetypes = " + mimeTypes.size());
            params.put("mimeTypes", mimeTypes);
            params.put("issueStatuses", issueStatuses);
            params.put("createdBy", createdBy);

            params.put("action", this);
            params.put("projectKey", project.getKey());

            sqlProcessor.close();
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("Loading documents tab data", e);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {
                }
            }
            if (sqlProcessor != null) {
                try {
                    sqlProcessor.close();
                } catch (Exception e1) {
                }
            }
        }
        return params;
    }

    /**
     * Returns localized text by key from the injected I18nHelper; templates reach it through the
     * action entry.
     */
    public String getText(String key) {
        return i18nHelper.getText(key);
    }
}
