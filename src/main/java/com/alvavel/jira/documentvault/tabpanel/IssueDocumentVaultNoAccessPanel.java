/*
 * Provides a second issue tab that is shown exactly when the main vault tab would be hidden from a
 * user who otherwise qualifies here. It runs its own license, user, setting, mode and project
 * checks. It then calls super.showPanel and inverts that result, so for a given user at most one
 * of the two panels is shown.
 */
package com.alvavel.jira.documentvault.tabpanel;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.RendererUtils;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueDocumentVaultNoAccessPanel extends IssueDocumentVaultPanel {
    private static final Logger LOG = LoggerFactory.getLogger(IssueDocumentVaultNoAccessPanel.class);

    private final LicenseUtil licenseUtil;
    private final AoService ao;
    private final PluginSettings ps;

    public IssueDocumentVaultNoAccessPanel(LicenseUtil licenseUtil, VaultAccessUtil grUtil, AoService ao, PluginSettings ps, JiraAuthenticationContext jac, TemplateRenderer renderer, UserManager userManager, DateTimeFormatter dateTimeFormatter, IssueManager issueManager, AttachmentManager attachmentManager, RendererUtils ru) {
        super(licenseUtil, grUtil, ao, ps, jac, renderer, userManager, dateTimeFormatter, issueManager, attachmentManager, ru);
        this.licenseUtil = licenseUtil;
        this.ao = ao;
        this.ps = ps;
    }

    @Override
    public boolean showPanel(final Issue issue, final ApplicationUser remoteUser) {
        boolean showNoAccess = false;
        try {
            // defaultString turns a null setting into "", which then fails the "TAB" comparison.
            final String tab = StringUtils.defaultString(ao.getParameterValue("visibilityOnIssueTab", "ATTACH"));

            // Requires a valid license, a logged-in user, the "showNoAccessPanel" setting enabled
            // (default false) and TAB mode. Only then is the project and issue type checked,
            // passing the literal "xxx" when the issue has no type.
            if (licenseUtil.isLicensed() && remoteUser != null && ps.getPluginSettingAsBoolean("DocVault", "showNoAccessPanel", false) && "TAB".equals(tab)) {
                showNoAccess = Constants.isActiveForProjectValid(ps, ao, issue.getProjectObject().getKey(), issue.getIssueType() == null ? "xxx" : issue.getIssueType().getId());
            }
            // For example, in a licensed TAB-mode project where the access util refuses the user,
            // the parent returns false, so this gives true && !false, which is true.
            return showNoAccess && !(super.showPanel(issue, remoteUser));
        }catch(Throwable e) {
            LOG.error("qaz - Unable to run showPanel, panel remain hidden", e);
            // Returns whatever showNoAccess held when the failure happened. A failure after the
            // project check passed therefore still shows this panel.
            return showNoAccess;
        }
    }


}
