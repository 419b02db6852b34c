/*
 * Supplies the configuration screens and the stored arguments for a workflow check limited to
 * chosen issue types. The input screen gets the issue types of the project from the request
 * parameter, or of every project when that parameter is missing, under issueTypeList, and their
 * ids under issueTypes. The edit screen swaps that id set for the one saved in the descriptor. On
 * save, getDescriptorParams joins the chosen ids with "|" into the issueTypes argument. The view
 * text substitutes the chosen type names for {0} in the localized vault description.
 */
package com.alvavel.jira.documentvault.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import webwork.action.ActionContext;

public class IssueHasDvAttachmentWorkflowFactory extends AbstractWorkflowPluginFactory
        implements WorkflowPluginValidatorFactory, WorkflowPluginConditionFactory {

    private static final Logger LOG = LoggerFactory.getLogger(IssueHasDvAttachmentWorkflowFactory.class);

    public static final String ITYPE_LIST = "issueTypeList";
    /**
     * Shared key for the chosen type ids in template parameters and in saved workflow arguments;
     * the check classes look up the same key.
     */
    public static final String ISSUE_TYPES = "issueTypes";

    private final I18nHelper i18n;
    private final ProjectManager pm;

    public IssueHasDvAttachmentWorkflowFactory(final I18nHelper i18n,
                                               final ProjectManager pm) {
        this.i18n = i18n;
        this.pm = pm;
    }

    @Override
    protected void getVelocityParamsForInput(final Map<String, Object> velocityParams) {
        final long projectId = getProjectId();

        Collection<IssueType> iTypes = addIssueTypes(velocityParams, projectId);
        Set<String> issueTypeIds = new HashSet<>();

        if (iTypes != null) {
            for (Iterator<IssueType> iter = iTypes.iterator(); iter.hasNext(); ) {
                IssueType it = iter.next();
                issueTypeIds.add(it.getId());
            }
        }

        // Publishes all offered ids under issueTypes; the edit flow overwrites this with the saved
        // ids.
        velocityParams.put(ISSUE_TYPES, issueTypeIds);
    }

    /**
     * Returns the numeric project request parameter, or -1 when it is missing or has no values; a
     * value that is not a number throws NumberFormatException from Long.parseLong.
     */
    private long getProjectId() {
        final Map<String, String[]> acParams = ActionContext.getParameters();
        final String[] proj = acParams.get("project");
        return (proj != null && proj.length != 0) ? Long.parseLong(proj[0]) : -1;
    }

    @SuppressWarnings("unchecked")
    private Collection<IssueType> addIssueTypes(final Map<String, Object> velocityParams, final long projectId) {
        // With -1 the list holds all issue types from the constants manager; otherwise only the
        // given project's types.
        Collection<IssueType> iTypes = (projectId == -1) ? ComponentAccessor.getConstantsManager().getAllIssueTypeObjects()
                : pm.getProjectObj(projectId).getIssueTypes();

        // Passing null lets the view and save paths fetch the types without adding them to the
        // template map.
        if (velocityParams != null) {
            velocityParams.put(ITYPE_LIST, iTypes);
        }
        return iTypes;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void getVelocityParamsForEdit(final Map<String, Object> velocityParams,
                                            final AbstractDescriptor descriptor) {
        // Runs the input defaults before addEditParams so the saved ids replace the full id set;
        // in the other order the full set would overwrite the saved choice.
        getVelocityParamsForInput(velocityParams);

        if (descriptor instanceof ValidatorDescriptor) {
            addEditParams(velocityParams, ((ValidatorDescriptor) descriptor).getArgs());
        } else if (descriptor instanceof ConditionDescriptor) {
            addEditParams(velocityParams, ((ConditionDescriptor) descriptor).getArgs());
        } else {
            throw new IllegalArgumentException("Invalid Descriptor.");
        }
        // Adds descriptionAsHtml and the i18n helper, so the edit screen can show the same summary
        // as the view screen.
        getVelocityParamsForView(velocityParams, descriptor);
        velocityParams.put("i18n", i18n);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addEditParams(final Map<String, Object> velocityParams, final Map args) {
        // A null argument makes StringUtils.split return null, which leaves an empty id set
        // instead of failing.
        final String[] split = StringUtils.split((String) args.get(ISSUE_TYPES), '|');
        Set<String> issueTypeIds = new HashSet<>();

        if (split != null) {
            for (String it : split) {
                issueTypeIds.add(it);
            }
        }
        velocityParams.put(ISSUE_TYPES, issueTypeIds);
    }

    @Override
    @SuppressWarnings("rawtypes")
    protected void getVelocityParamsForView(final Map<String, Object> velocityParams,
                                            final AbstractDescriptor descriptor) {
        try {

            String itNames = "";
            Map args = null;
            if (descriptor instanceof ValidatorDescriptor) {
                args = ((ValidatorDescriptor) descriptor).getArgs();
            } else if (descriptor instanceof ConditionDescriptor) {
                args = ((ConditionDescriptor) descriptor).getArgs();
            } else {
                throw new IllegalArgumentException("Invalid Descriptor.");
            }

            // When the argument is blank, the name lookup is skipped and {0} becomes an empty
            // string.
            String its = (String) args.get(ISSUE_TYPES);
            if (StringUtils.isNotBlank(its)) {

                String[] split = StringUtils.split(its, '|');

                long projectId = getProjectId();

                Collection<IssueType> iTypes = addIssueTypes(null, projectId);
                Map<String, IssueType> issueTypeIds = new HashMap<String, IssueType>();

                for (Iterator<IssueType> iter = iTypes.iterator(); iter.hasNext(); ) {
                    IssueType it = iter.next();
                    issueTypeIds.put(it.getId(), it);
                }

                StringBuilder str = new StringBuilder();
                // Names join with ", " in the saved order, and ids missing from the offered types
                // appear as Unknown, e.g. "10000|10001" with only 10000 found, named Task, gives
                // "Task, Unknown".
                for (String it : split) {
                    if (str.length() > 0) {
                        str.append(", ");
                    }
                    IssueType ito = issueTypeIds.get(it);
                    str.append((ito == null) ? "Unknown" : ito.getName());
                }

                itNames = str.toString();
            }

            final String text = i18n.getText("documentvault.workflow.validator.dv.desc");
            velocityParams.put("descriptionAsHtml", StringUtils.replace(text, "{0}", itNames));
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error(e.getMessage());
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getDescriptorParams(final Map<String, Object> validatorParams) {
        final Map<String, Object> params = new HashMap<>();
        Object its = validatorParams.get(ISSUE_TYPES);
        if (its != null) {
            // Expects a String array from the form; ["1","3"] becomes "1|3", which the check later
            // splits on "|".
            String[] itList = (String[]) its;

            String iTypes = String.join("|", itList);

            params.put(ISSUE_TYPES, iTypes);

        } else {
            // When no selection is submitted, all offered type ids are saved, so the check covers
            // every type of the project; no offered types saves an empty string, and then every
            // issue passes the check.
            long projectId = getProjectId();

            Collection<IssueType> iTypes = addIssueTypes(null, projectId);

            StringBuilder str = new StringBuilder();
            for (Iterator<IssueType> iter = iTypes.iterator(); iter.hasNext(); ) {
                IssueType it = iter.next();
                if (str.length() > 0) {
                    str.append("|");
                }
                str.append(it.getId());

            }
            params.put(ISSUE_TYPES, str.toString());
        }

        return params;
    }

    /**
     * Returns the localized text for a key from the injected helper.
     */
    public String getText(final String key) {
        return i18n.getText(key);
    }
}
