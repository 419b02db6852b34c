/*
 * Supplies the configuration forms of a workflow validator or condition with issue-type data, and
 * turns the submitted form into descriptor arguments. The chosen types live in the descriptor's
 * issueTypes argument as ids joined with '|'. The input form gets the offered types and a set of
 * ids. The edit form reuses that, replaces the set with the stored selection and adds the view's
 * description, while the view renders the stored ids as names. Which types are offered depends on
 * the request's project parameter.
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

public class IssueHasDvOrJiraAttachmentWorkflowFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory, WorkflowPluginConditionFactory
{
    private static final Logger LOG = LoggerFactory.getLogger(IssueHasDvOrJiraAttachmentWorkflowFactory.class);

    /**
     * Velocity key for the IssueType objects the form offers. ISSUE_TYPES is both the Velocity key
     * for the selected id set and the descriptor argument that holds the '|'-joined ids.
     */
    public static final String ITYPE_LIST = "issueTypeList";
    public static final String ISSUE_TYPES = "issueTypes";

    private final I18nHelper i18n;
    private final ProjectManager pm;

    public IssueHasDvOrJiraAttachmentWorkflowFactory(I18nHelper i18n, ProjectManager pm)
    {
        this.i18n = i18n;
        this.pm = pm;
    }

    /**
     * Puts the id of each offered type into the selection set, so a new form receives all of them.
     * The types come from the request's project or, when there is none, from all issue types.
     */
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
    {
        long projectId = getProjectId();

        Collection<IssueType> iTypes = addIssueTypes(velocityParams, projectId);

        Set<String> issueTypeIds = new HashSet<String>();

        if (iTypes != null) {
            Iterator<IssueType> iter = iTypes.iterator();
            while (iter.hasNext()) {
                IssueType it = iter.next();
                issueTypeIds.add(it.getId());
            }
        }
        velocityParams.put(ISSUE_TYPES, issueTypeIds);
    }

    /**
     * Returns the first value of the request's project parameter as a number, or -1 when the
     * parameter is missing or empty. A non-numeric value makes Long.parseLong throw
     * NumberFormatException.
     */
    private long getProjectId() {
        Map<String, String[]> acParams = ActionContext.getParameters();
        String[] proj = acParams.get("project");
        return proj != null && proj.length != 0 ? Long.parseLong(proj[0]) : -1;
    }

    /**
     * -1 selects every issue type and any other id selects that project's types. They are stored
     * under ITYPE_LIST only when a map is passed, so passing null just looks them up.
     */
    private Collection<IssueType> addIssueTypes(Map<String, Object> velocityParams, long projectId) {
        Collection<IssueType> iTypes = null;
        if (projectId == -1) {
            iTypes = ComponentAccessor.getConstantsManager().getAllIssueTypeObjects();
        } else {
            iTypes = pm.getProjectObj(projectId).getIssueTypes();
        }
        if (velocityParams != null) {
            velocityParams.put(ITYPE_LIST, iTypes);
        }

        return iTypes;
    }


    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
    {
        // Runs first so that ITYPE_LIST and a default ISSUE_TYPES are present; addEditParams then
        // overwrites ISSUE_TYPES with the stored selection.
        getVelocityParamsForInput(velocityParams);
        if (descriptor instanceof ValidatorDescriptor){
            addEditParams(velocityParams, ((ValidatorDescriptor) descriptor).getArgs());
        }
        else if (descriptor instanceof ConditionDescriptor){
            addEditParams(velocityParams, ((ConditionDescriptor) descriptor).getArgs());
        }
        else {
            throw new IllegalArgumentException("Invalid Descriptor.");
        }
        getVelocityParamsForView(velocityParams, descriptor);

        velocityParams.put("i18n", i18n);
    }

    private void addEditParams(Map<String, Object> velocityParams, Map args){
        // StringUtils.split returns null for a null argument, so a descriptor without issueTypes
        // yields an empty set. An empty string gives no tokens, and adjacent '|' separators
        // produce no empty ids.
        String[] split = StringUtils.split((String) args.get(ISSUE_TYPES), '|');
        Set<String> issueTypeIds = new HashSet<String>();
        if (split != null) {
            for (String it : split) {
                issueTypeIds.add(it);
            }
        }
        velocityParams.put(ISSUE_TYPES, issueTypeIds);
    }

    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
    {
        // Looks up each stored id among the offered issue types and joins their names with ', '.
        // Any exception, including the one for an unsupported descriptor type, is logged and
        // leaves descriptionAsHtml unset.
        try {
            String itNames = "";
            Map args = null;

            if (descriptor instanceof ValidatorDescriptor){
                args = ((ValidatorDescriptor) descriptor).getArgs();
            }
            else if (descriptor instanceof ConditionDescriptor){
                args = ((ConditionDescriptor) descriptor).getArgs();
            }
            else {
                throw new IllegalArgumentException("Invalid Descriptor.");
            }

            String its = (String) args.get(ISSUE_TYPES);
            if (StringUtils.isNotBlank(its)) {
                String[] split = StringUtils.split(its, '|');
                long projectId = getProjectId();
                Collection<IssueType> iTypes = addIssueTypes(null, projectId);

                Map<String, IssueType> issueTypeIds = new HashMap<String, IssueType>();
                Iterator<IssueType> iter = iTypes.iterator();
                while(iter.hasNext()) {
                    IssueType it = iter.next();
                    issueTypeIds.put(it.getId(), it);
                }
                StringBuilder str = new StringBuilder();
                for (String it : split) {
                    if (str.length() > 0) {
                        str.append(", ");
                    }
                    IssueType ito = issueTypeIds.get(it);
                    // An id that is not among the offered types prints as Unknown. For example,
                    // stored '10000|99999' where only 10000 exists gives that type's name followed
                    // by ', Unknown'.
                    str.append(ito == null ? "Unknown" : ito.getName());
                }
                itNames = str.toString();
            }

            String text = i18n.getText("documentvault.workflow.validator.dv-or-jira.desc");
            velocityParams.put("descriptionAsHtml", StringUtils.replace(text, "{0}", itNames));
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error(e.getMessage());
        }
    }

    public Map<String, Object> getDescriptorParams(Map<String, Object> validatorParams)
    {
        // The form posts issueTypes as a String array, which is joined with '|', so {"1", "3"}
        // becomes "1|3". When the parameter is absent, every type offered for the request's
        // project is stored instead, so no selection means all types.
        Map<String, Object> params = new HashMap<String, Object>();

        Object its = validatorParams.get(ISSUE_TYPES);
        if (its != null) {

            String[] itList = (String[]) its;
            String iTypes = String.join("|", itList);

            params.put(ISSUE_TYPES, iTypes);
        }
        else {
            long projectId = getProjectId();

            Collection<IssueType> iTypes = addIssueTypes(null, projectId);

            Iterator<IssueType> iter = iTypes.iterator();
            StringBuilder str = new StringBuilder();
            while(iter.hasNext()) {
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

    public String getText(String key)
    {
        return i18n.getText(key);
    }

}
