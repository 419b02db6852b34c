/*
 * Builds the configuration pages and the stored arguments for a workflow check whose selected
 * issue types are kept as one pipe-joined issueTypes argument. Input and edit pages receive, under
 * issueTypeList, the issue types of the project named in the request, or of the whole instance
 * when no project is given, plus a set of type ids under issueTypes. The edit page replaces that
 * set with the ids stored in the descriptor. getDescriptorParams turns the submitted selection
 * into the pipe-joined string, and the view fills the {0} placeholder of a localized description
 * with the selected type names.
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

public class IssueHasAddedDvAttachmentSinceLastTransitionWorkflowFactory extends AbstractWorkflowPluginFactory
        implements WorkflowPluginValidatorFactory, WorkflowPluginConditionFactory {

    private static final Logger LOG = LoggerFactory.getLogger(IssueHasAddedDvAttachmentSinceLastTransitionWorkflowFactory.class);

    public static final String ITYPE_LIST = "issueTypeList";
    /**
     * Key used for the selected type ids both in the template parameters and in the stored
     * workflow arguments; the check classes read the same key.
     */
    public static final String ISSUE_TYPES = "issueTypes";

    private final I18nHelper i18n;
    private final ProjectManager pm;

    public IssueHasAddedDvAttachmentSinceLastTransitionWorkflowFactory(final I18nHelper i18n,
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

        // Puts every offered type id under issueTypes; the edit path later replaces this set with
        // the stored selection.
        velocityParams.put(ISSUE_TYPES, issueTypeIds);
    }

    /**
     * Reads the project request parameter and returns -1 when it is absent or empty; a non-numeric
     * value makes Long.parseLong throw NumberFormatException.
     */
    private long getProjectId() {
        final Map<String, String[]> acParams = ActionContext.getParameters();
        final String[] proj = acParams.get("project");
        return (proj != null && proj.length != 0) ? Long.parseLong(proj[0]) : -1;
    }

    @SuppressWarnings("unchecked")
    private Collection<IssueType> addIssueTypes(final Map<String, Object> velocityParams, final long projectId) {
        // A projectId of -1 offers every issue type in the instance; any other value offers only
        // that project's types.
        Collection<IssueType> iTypes = (projectId == -1) ? ComponentAccessor.getConstantsManager().getAllIssueTypeObjects()
                : pm.getProjectObj(projectId).getIssueTypes();

        // Callers that only need the collection pass null to skip publishing it under
        // issueTypeList.
        if (velocityParams != null) {
            velocityParams.put(ITYPE_LIST, iTypes);
        }
        return iTypes;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void getVelocityParamsForEdit(final Map<String, Object> velocityParams,
                                            final AbstractDescriptor descriptor) {
        // Order matters: the input defaults run first so addEditParams can overwrite issueTypes
        // with the stored ids; reversing them would leave the full id set in place of the stored
        // selection.
        getVelocityParamsForInput(velocityParams);

        if (descriptor instanceof ValidatorDescriptor) {
            addEditParams(velocityParams, ((ValidatorDescriptor) descriptor).getArgs());
        } else if (descriptor instanceof ConditionDescriptor) {
            addEditParams(velocityParams, ((ConditionDescriptor) descriptor).getArgs());
        } else {
            throw new IllegalArgumentException("Invalid Descriptor.");
        }
        // Also adds the readable description, so the edit page carries descriptionAsHtml and the
        // i18n helper.
        getVelocityParamsForView(velocityParams, descriptor);
        velocityParams.put("i18n", i18n);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addEditParams(final Map<String, Object> velocityParams, final Map args) {
        // StringUtils.split returns null for a null argument, so a missing value yields an empty
        // set rather than an exception.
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

            // A blank argument skips the name lookup and fills the {0} placeholder with an empty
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
                // Ids not among the offered types show as Unknown; with stored "10000|10001" and
                // only 10000 found, named Task, the text becomes "Task, Unknown".
                for (String it : split) {
                    if (str.length() > 0) {
                        str.append(", ");
                    }
                    IssueType ito = issueTypeIds.get(it);
                    str.append((ito == null) ? "Unknown" : ito.getName());
                }

                itNames = str.toString();
            }

            final String text = i18n.getText("documentvault.workflow.validator.dv.last.trans.desc");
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
        // The submitted value is cast to a String array; ["1","3"] is stored as "1|3", the form
        // the check splits.
        Object its = validatorParams.get(ISSUE_TYPES);
        if (its != null) {
            String[] itList = (String[]) its;

            String iTypes = String.join("|", itList);

            params.put(ISSUE_TYPES, iTypes);

        } else {
            // With nothing submitted, every offered type id is stored, so the check then covers
            // all of the project's types; an empty collection stores an empty string, which makes
            // the check pass for every issue.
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
     * Looks up localized text by key through the injected helper.
     */
    public String getText(final String key) {
        return i18n.getText(key);
    }
}
