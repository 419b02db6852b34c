/*
 * Gates a workflow transition on whether a vault attachment was created after the issue's most
 * recent status change, for configured issue types only. Both passesCondition and validate
 * delegate to checkCondition, so the condition hides the transition and the validator rejects it
 * under the same rule. The rule reads the pipe-separated issueTypes argument and lets issues of
 * other types through at once. For the rest it compares the newest status-change time from the
 * change history with the newest vault attachment creation time.
 */
package com.alvavel.jira.documentvault.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueHasAddedDvAttachmentSinceLastTransitionWorkflowCheck extends AbstractJiraCondition implements Validator {

    private static final Logger LOG = LoggerFactory.getLogger(IssueHasAddedDvAttachmentSinceLastTransitionWorkflowCheck.class);

    public static final String ITYPE_LIST = "issueTypeList";
    /**
     * Argument key whose value is a pipe-separated list of issue type ids, such as "1|3".
     */
    public static final String ISSUE_TYPES = "issueTypes";

    private final AoService ao;
    private final I18nHelper i18n;

    public IssueHasAddedDvAttachmentSinceLastTransitionWorkflowCheck(AoService ao,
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
        // A failed check becomes an InvalidInputException carrying the localized message, which
        // blocks the transition instead of just reporting false.
        if (!checkCondition(transientVars, args)) {
            throw new InvalidInputException(new WorkflowException(i18n.getText("documentvault.workflow.validator.dv.error")));
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private boolean checkCondition(final Map transientVars, final Map args) {
        final String iTypes = (String) args.get(ISSUE_TYPES);

        Set<String> itIds = new HashSet<>();

        // A blank or missing argument leaves the set empty, so the type test below lets every
        // issue pass.
        if (StringUtils.isNotBlank(iTypes)) {
            for (String it : StringUtils.split(iTypes, '|')) {
                itIds.add(it);
            }
        }

        LOG.info("Check for iType=" + iTypes);

        final Issue issue = getIssue(transientVars);

        // Only issues whose type id is in the set get checked; with "1|3", an issue of type "2"
        // returns true here.
        if (!itIds.contains(issue.getIssueTypeId())) {
            return true;
        }

        final ChangeHistoryManager chm = ComponentAccessor.getChangeHistoryManager();
        List<ChangeItemBean> changeItemBeans = chm.getChangeItemsForField(issue, "status");
        Date latestStatusDate = null;
        // Keeps the latest created date among all status changes; it stays null when the issue has
        // never changed status.
        if (changeItemBeans != null) {
            for (ChangeItemBean cib : changeItemBeans) {
                if (latestStatusDate == null || cib.getCreated().after(latestStatusDate)) {
                    latestStatusDate = new Date(cib.getCreated().getTime());
                }
            }
        }
        LOG.info("Latest Status Date = " + (latestStatusDate == null ? "NULL" : latestStatusDate.toString()));

        VaultFileAttachment[] dvs = ao.getVaultAttachmentByIssue(issue.getId());
        Date latestDvDate = null;
        // Same maximum search over the issue's vault attachments; a null or empty array leaves
        // latestDvDate null, and a null latestDvDate always makes the check fail.
        if (dvs != null) {
            for (VaultFileAttachment vfa : dvs) {
                if (latestDvDate == null || vfa.getCreated().after(latestDvDate)) {
                    latestDvDate = new Date(vfa.getCreated().getTime());
                }
            }
        }

        // The comparison is strict: a status change at 10:00 and a vault file at 10:05 pass, while
        // both at 10:00 fail.
        LOG.info("Latest DV Date = " + (latestDvDate == null ? "NULL" : latestDvDate.toString()));

        // Passes when a vault attachment was added after the latest status change (or any exists if never transitioned)
        return latestStatusDate == null ? latestDvDate != null : (latestDvDate == null ? false : latestStatusDate.before(latestDvDate));
    }
}
