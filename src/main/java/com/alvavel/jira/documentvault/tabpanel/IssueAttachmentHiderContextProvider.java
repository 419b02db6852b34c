/*
 * Builds the context for a Jira web fragment that controls how native attachments and vault files
 * appear on an issue. It puts this object into that context under "provider", so the template can
 * call the check methods below for each issue. Each check reads its settings from AoService and
 * PluginSettings at call time, so nothing is cached between renders. canISeeDvFiles and
 * removeCommentAttach work as a pair: the result of the first is passed into the second.
 */
package com.alvavel.jira.documentvault.tabpanel;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.collect.MapBuilder;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.types.JiraAttachmentFunctionality;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class IssueAttachmentHiderContextProvider implements ContextProvider {

    private final AoService ao;
    private final PluginSettings ps;
    private final JiraAuthenticationContext jac;
    private final VaultAccessUtil grUtil;

    public IssueAttachmentHiderContextProvider(final AoService ao, final PluginSettings ps, final JiraAuthenticationContext jac, final VaultAccessUtil grUtil) {
        this.ao = ao;
        this.ps = ps;
        this.jac = jac;
        this.grUtil = grUtil;
    }

    @Override
    public void init(Map<String, String> map) throws PluginParseException {
    }

    public String getText(final String key) {
        return jac.getI18nHelper().getText(key);
    }

    @Override
    public Map<String, Object> getContextMap(final Map<String, Object> context) {
        // Starts from the incoming context so the template still sees everything Jira supplied,
        // then adds three entries.
        final MapBuilder<String, Object> paramsBuilder = MapBuilder.newBuilder(context);

        // Both come from this render's own context. The "helper" entry is dereferenced below
        // without a null check.
        final JiraHelper jiraHelper = (JiraHelper) context.get("helper");
        final Issue issue = (Issue) context.get("issue");

        //provider
        paramsBuilder.add("provider", this);
        // Exposes the request's context path as baseurl, not an absolute URL.
        paramsBuilder.add("baseurl", jiraHelper.getRequest().getContextPath());
        paramsBuilder.add("issue", issue);

        return paramsBuilder.toMap();
    }

    /**
     * Checks gates in order and stops at the first refusal: the access util must grant access,
     * then the vault must be active for the issue's project and type. After that the result is
     * true unless the toggle rule below narrows it.
     */
    public boolean canISeeDvFiles(Issue issue) {
        final ApplicationUser user = jac.getLoggedInUser();

        // First check the normal not toggle place
        if(!grUtil.userCanAccessDocumentVault(issue, user).getHasAccess()) {
            return false;
        }
        boolean hasAccess = Constants.isActiveForProjectValid(ps, ao, issue.getProjectObject().getKey(), issue.getIssueType().getId());
        if(!hasAccess) {
            return false;
        }

        //We have to check toggle here
        if(ao.getParameterBooleanValue("toggleVisibilityOnIssueTab")) {
            final String cfField = ao.getParameterValue("toggleField", "");
            if(StringUtils.isNotBlank(cfField)) {
                final CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(cfField);
                if(cf != null) {
                    final String val = Objects.toString(cf.getValue(issue), null);
                    if (val != null && "yes".equalsIgnoreCase(val)) {
                        hasAccess = grUtil.isInToggleAccessGroup(issue.getProjectObject(), user);
                    }
                }
            }
        }
        return hasAccess;
    }

    public boolean shouldIHideAttachments(final Issue issue) {
        // Parses the stored mode name with Enum.valueOf and uses SHOW_ATTACHMENTS when the setting
        // is unset. A stored value that is not a constant name makes valueOf throw
        // IllegalArgumentException. Attachments are hidden only in MERGE_ATTACHMENTS_WITH_DV mode
        // where the vault is active for this project and issue type.
        final JiraAttachmentFunctionality jaf = JiraAttachmentFunctionality.valueOf(ao.getParameterValue("jiraAttachmentMode", "SHOW_ATTACHMENTS"));
        final boolean mergeAttach = JiraAttachmentFunctionality.MERGE_ATTACHMENTS_WITH_DV.equals(jaf);
        return mergeAttach && Constants.isActiveForProjectValid(ps, ao, issue.getProjectObject().getKey(), issue.getIssueType().getId());
    }

    public boolean shouldITurnOffAttachments(final Issue issue) {
        final JiraAttachmentFunctionality jaf = JiraAttachmentFunctionality.valueOf(ao.getParameterValue("jiraAttachmentMode", "SHOW_ATTACHMENTS"));
        // Both TURN_OFF_ATTACHMENTS and MERGE_ATTACHMENTS_WITH_DV count as off, so merge mode
        // makes this method and shouldIHideAttachments both true.
        final boolean turnOffAttach = JiraAttachmentFunctionality.TURN_OFF_ATTACHMENTS.equals(jaf) || JiraAttachmentFunctionality.MERGE_ATTACHMENTS_WITH_DV.equals(jaf);
        return turnOffAttach && Constants.isActiveForProjectValid(ps, ao, issue.getProjectObject().getKey(), issue.getIssueType().getId());
    }

    public boolean removeCommentAttach(boolean canISeeDvFiles) {
        // A user who cannot see vault files always gets true. One who can gets true only when
        // "allowCommentAttach" is off. For example, canISeeDvFiles=true with
        // allowCommentAttach=true gives false.
        return canISeeDvFiles ? !ao.getParameterBooleanValue("allowCommentAttach") : true;
    }


}
