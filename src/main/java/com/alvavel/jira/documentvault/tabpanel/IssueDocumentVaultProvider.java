/*
 * Builds the context for a web panel that renders an issue's vault file list, with issueTab fixed
 * to false. Each render gets a new IssueDocumentVaultListServlet bound to the context's issue and
 * exposed as "provider". Alongside it go the date formatter, the canonical base URL, a fresh XSRF
 * token and access flags worked out for the logged-in user by VaultAccessUtil. The display mode
 * and plugin settings are read on every render, so a changed setting applies from the next render
 * on. The numbered info log lines mark progress through these steps.
 */
package com.alvavel.jira.documentvault.tabpanel;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.servlet.IssueDocumentVaultListServlet;
import com.alvavel.jira.documentvault.utils.GroupRoleAccess;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.RendererUtils;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueDocumentVaultProvider implements ContextProvider {
    private static final Logger LOG = LoggerFactory.getLogger(IssueDocumentVaultProvider.class);

    private final AoService ao;
    private final DateTimeFormatter dateTimeFormatter;
    private final XsrfTokenGenerator tokenGenerator;
    private final VaultAccessUtil grUtil;
    private final JiraAuthenticationContext jac;
    private final ApplicationProperties ap;
    private final PluginSettings ps;
    private final TemplateRenderer renderer;
    private final UserManager userManager;
    private final LicenseUtil licenseUtil;
    private final IssueManager issueManager;
    private final AttachmentManager attachmentManager;
    private final RendererUtils ru;

    public IssueDocumentVaultProvider(final AoService ao, final UserManager userManager, final DateTimeFormatter dateTimeFormatter, XsrfTokenGenerator tokenGenerator, VaultAccessUtil grUtil, JiraAuthenticationContext jac, ApplicationProperties ap, PluginSettings ps, TemplateRenderer renderer, LicenseUtil licenseUtil, IssueManager issueManager, AttachmentManager attachmentManager, RendererUtils ru) {
        this.ao = ao;
        this.dateTimeFormatter = dateTimeFormatter;
        this.tokenGenerator = tokenGenerator;
        this.grUtil = grUtil;
        this.jac = jac;
        this.ap = ap;
        this.ps = ps;
        this.renderer = renderer;
        this.userManager = userManager;
        this.licenseUtil = licenseUtil;
        this.issueManager = issueManager;
        this.attachmentManager = attachmentManager;
        this.ru = ru;
    }

    @Override
    public void init(final Map<String, String> params) throws PluginParseException {
    }

    public String getText(final String key) {
        return jac.getI18nHelper().getText(key);
    }

    @Override
    public Map<String, Object> getContextMap(final Map<String, Object> context) {
        LOG.info("IDVP 1");
        final MapBuilder<String, Object> paramsBuilder = MapBuilder.newBuilder(context);

        LOG.info("IDVP 2");
        // The issue of this render's own context.
        final Issue issue = (Issue) context.get("issue");
        LOG.info("IDVP 3");

        // Creating the servlet per render gives each render its own instance bound to its own
        // issue.
        IssueDocumentVaultListServlet documentVaultListServlet = new IssueDocumentVaultListServlet(ao, renderer, userManager, dateTimeFormatter, licenseUtil, issueManager, attachmentManager, jac, grUtil, ps, ru);
        LOG.info("IDVP 4");
        documentVaultListServlet.setIssue(issue);
        LOG.info("IDVP 5");

        //provider
        paramsBuilder.add("provider", documentVaultListServlet);

        //dateTimeFormatter
        paramsBuilder.add("dateFormatter", dateTimeFormatter);

        paramsBuilder.add("issueTab", false);
        LOG.info("IDVP 6");
        // The setting is read twice, with ATTACH as the default when it is unset. ATTACH or TAB
        // gives true, and any other stored mode gives false.
        boolean visible = "ATTACH".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH")) || "TAB".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH"));
        paramsBuilder.add("isVisible", visible);

        LOG.info("IDVP 7");
        //baseurl
        paramsBuilder.add("baseurl", ap.getBaseUrl(UrlMode.CANONICAL));

        //atl_token
        paramsBuilder.add("atl_token", tokenGenerator.generateToken());

        LOG.info("IDVP 8");
        // One access result drives the read flags below. It passes whatever getLoggedInUser
        // returns, which is null for an anonymous request.
        GroupRoleAccess access = grUtil.userCanAccessDocumentVault(issue, jac.getLoggedInUser());
        LOG.info("IDVP 9");
        // True only when the user lacks read-write but has read-only. For example, readWrite=false
        // with readOnly=true gives true, while readWrite=true gives false whatever readOnly is.
        paramsBuilder.add("isReadOnly", !access.getReadWrite() && access.getReadOnly());
        LOG.info("IDVP 10");
        // Defaults to true when the "showStandaloneComments" setting is absent.
        paramsBuilder.add("showStandaloneComments", ps.getPluginSettingAsBoolean("DocVault", "showStandaloneComments", true));
        LOG.info("IDVP 11");
        paramsBuilder.add("readWrite", access.getReadWrite());
        LOG.info("IDVP 12");
        // True when readWrite is already true. Otherwise VaultAccessUtil is asked again with the
        // same issue and user, and its read-write answer is used.
        paramsBuilder.add("readWriteSd", access.getReadWrite() ? true : grUtil.userCanAccessDocumentVault(issue, jac.getLoggedInUser()).getReadWrite());
        LOG.info("IDVP 13");
        return paramsBuilder.toMap();
    }

}
