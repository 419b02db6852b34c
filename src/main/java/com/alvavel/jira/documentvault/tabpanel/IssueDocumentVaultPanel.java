/*
 * Provides the Jira issue tab panel that shows the document vault for an issue. showPanel decides
 * visibility through a chain of guards: service presence, license, logged-in user, vault access,
 * "TAB" display mode, project and issue type activation, and an optional custom-field toggle. Any
 * exception hides the panel. getActions binds a new list servlet to the issue and wraps it in a
 * single IssueDocumentVaultAction when licensed, and otherwise returns an empty list. Both
 * showPanel overloads end in the ApplicationUser version, whose result
 * IssueDocumentVaultNoAccessPanel inverts.
 */
package com.alvavel.jira.documentvault.tabpanel;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alvavel.jira.documentvault.action.IssueDocumentVaultAction;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.servlet.IssueDocumentVaultListServlet;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.RendererUtils;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueDocumentVaultPanel extends AbstractIssueTabPanel implements IssueTabPanel {
    private static final Logger LOG = LoggerFactory.getLogger(IssueDocumentVaultPanel.class);

    private final LicenseUtil licenseUtil;
    private final VaultAccessUtil grUtil;
    private final AoService ao;
    private final PluginSettings ps;
    private final JiraAuthenticationContext jac;
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final DateTimeFormatter dateTimeFormatter;
    private final IssueManager issueManager;
    private final AttachmentManager attachmentManager;
    private final RendererUtils ru;

    public IssueDocumentVaultPanel(LicenseUtil licenseUtil, VaultAccessUtil grUtil, AoService ao, PluginSettings ps, JiraAuthenticationContext jac, TemplateRenderer renderer, UserManager userManager, DateTimeFormatter dateTimeFormatter, IssueManager issueManager, AttachmentManager attachmentManager, RendererUtils ru) {
        this.licenseUtil = licenseUtil;
        this.grUtil = grUtil;
        this.ao = ao;
        this.ps = ps;
        this.jac = jac;
        this.renderer = renderer;
        this.userManager = userManager;
        this.dateTimeFormatter = dateTimeFormatter;
        this.issueManager = issueManager;
        this.attachmentManager = attachmentManager;
        this.ru = ru;
    }

    public String getText(final String key) {
        return jac.getI18nHelper().getText(key);
    }

    /**
     * Forwards to the User overload with a null user. That overload never reads its user argument,
     * so the returned actions are the same either way.
     */
    public List<IssueAction> getActions(final Issue issue, ApplicationUser remoteUser) {
        return getActions(issue, (User) null);
    }

    @Override
    public List<IssueAction> getActions(Issue issue, User remoteUser) {
        LOG.debug("getActions - start");
        long start = System.currentTimeMillis();
        final List<IssueAction> actions = new ArrayList<>();
        // Builds a new servlet on every call and binds it to this issue before the action receives
        // it, so separate renders do not share an instance.
        IssueDocumentVaultListServlet documentVaultListServlet = new IssueDocumentVaultListServlet(ao, renderer, userManager, dateTimeFormatter, licenseUtil, issueManager, attachmentManager, jac, grUtil, ps, ru);
        documentVaultListServlet.setIssue(issue);
        // Without a license the list stays empty and the tab has no actions to render.
        if (licenseUtil.isLicensed()) {
            actions.add(new IssueDocumentVaultAction(issue, descriptor, documentVaultListServlet, grUtil, jac, ps));
        }

        // Logs elapsed wall-clock milliseconds at debug level only.
        LOG.debug("getActions - end in " + (System.currentTimeMillis() - start) + "ms");
        return actions;
    }

    public boolean showPanel(Issue issue, ApplicationUser remoteUser) {
        try {
            if (grUtil == null) {
                LOG.error("vaultGroupRoleUtil == null qaz");
                return false;
            }
            if (licenseUtil == null) {
                LOG.error("licenseUtil == null qaz");
                return false;
            }
            // A null stored value becomes "", which fails the "TAB" test below like any mode other
            // than TAB.
            String tab = ao.getParameterValue("visibilityOnIssueTab", "ATTACH");
            if (tab == null) {
                tab = "";
            }
            if (ao == null) {
                LOG.error("ao == null qaz");
                return false;
            }
            if (ps == null) {
                LOG.error("ps == null qaz");
                return false;
            }

            // Evaluates left to right and stops at the first failure, so the vault access lookup
            // runs only for a licensed, logged-in user.
            if (!licenseUtil.isLicensed() || remoteUser == null || !grUtil.userCanAccessDocumentVault(issue, remoteUser).getHasAccess() || !"TAB".equals(tab)) {
                return false;
            }

            // Passes the literal "xxx" as the type id when the issue has no type, instead of
            // dereferencing null.
            boolean hasAccess = Constants.isActiveForProjectValid(ps, ao, issue.getProjectObject().getKey(), issue.getIssueType() == null ? "xxx" : issue.getIssueType().getId());
            if(!hasAccess) {
                return false;
            }

            // Applies the same toggle rule as IssueAttachmentHiderContextProvider.canISeeDvFiles.
            // A toggle field value of "yes" in any case replaces the result with toggle group
            // membership. Other values, null, a blank field id or a missing field keep the result
            // true.
            if(ao.getParameterBooleanValue("toggleVisibilityOnIssueTab")) {
                final String cfField = ao.getParameterValue("toggleField", "");
                if (StringUtils.isNotBlank(cfField)) {
                    final CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(cfField);
                    if (cf != null) {
                        final String val = Objects.toString(cf.getValue(issue), null);
                        if (val != null && "yes".equalsIgnoreCase(val)) {
                            hasAccess = grUtil.isInToggleAccessGroup(issue.getProjectObject(), remoteUser);
                        }
                    }
                }
            }
            return hasAccess;
        }catch(Throwable e) {
            LOG.error("qaz - Unable to run showPanel, panel remain hidden", e);
            return false;
        }
    }

    @Override
    public boolean showPanel(Issue issue, User remoteUser) {
        // Converts the Crowd user with ApplicationUsers.from so both overloads share one decision
        // path.
        return showPanel(issue, ApplicationUsers.from(remoteUser));
    }

}
