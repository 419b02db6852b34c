/*
 * Workflow condition and validator that, for issues of the configured types, requires at least one
 * vault attachment on the issue. passesCondition and validate share checkCondition, and the
 * validator turns a false result into an InvalidInputException with a localized message. Issue
 * type ids come from the pipe-separated issueTypes argument, and issues of any other type pass
 * without an attachment lookup.
 */
package com.alvavel.jira.documentvault.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueHasDvAttachmentWorkflowCheck extends AbstractJiraCondition implements Validator {

    private static final Logger LOG = LoggerFactory.getLogger(IssueHasDvAttachmentWorkflowCheck.class);

    public static final String ITYPE_LIST = "issueTypeList";
    public static final String ISSUE_TYPES = "issueTypes";

    private final AoService ao;
    private final I18nHelper i18n;

    public IssueHasDvAttachmentWorkflowCheck(AoService ao,
                                             I18nHelper i18n
                                             ) {

        this.ao = ao;
        this.i18n = i18n;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean passesCondition(final Map transientVars, final Map args, final PropertySet ps) {
        return checkCondition(transientVars, args);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void validate(final Map transientVars, final Map args, final PropertySet ps)
            throws InvalidInputException {
        // A false result blocks the transition by throwing, rather than returning false as the
        // condition does.
        if (!checkCondition(transientVars, args)) {
            throw new InvalidInputException(new WorkflowException(i18n.getText("documentvault.workflow.validator.dv.error")));
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean checkCondition(final Map transientVars, final Map args) {
        final String iTypes = (String) args.get(ISSUE_TYPES);

        Set<String> itIds = new HashSet<>();

        // An empty or missing list leaves the set empty, so no issue type is checked and every
        // transition passes.
        if (StringUtils.isNotBlank(iTypes)) {
            for (final String it : StringUtils.split(iTypes, '|')) {
                itIds.add(it);
            }
        }

        LOG.info("Check for iType=" + iTypes);

        final Issue issue = getIssue(transientVars);

        // With "1|3", an issue of type "3" goes on to the lookup while an issue of type "2"
        // returns true here.
        if (!itIds.contains(issue.getIssueTypeId())) {
            return true;
        }

        VaultFileAttachment[] dvs = ao.getVaultAttachmentByIssue(issue.getId());

        // A null array and an empty array both count as no vault attachment.
        return dvs != null && dvs.length > 0;
    }
}
