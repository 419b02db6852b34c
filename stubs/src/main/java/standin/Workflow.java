// Stand-in host: Jira's workflow parts the plug-in plugs into: rules on transitions, transitions, issue delete and move.
package standin;

import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.ofbiz.core.entity.GenericValue;

import webwork.action.ActionContext;

/** /secure/admin/WorkflowRule.jspa: GET shows a rule's input (or edit) and view templates; POST stores its arguments. */
class Workflow extends HttpServlet {
    private static final String RULES = "standin.workflow.";

    private final StandInJira jira;

    Workflow(StandInJira jira) {
        this.jira = jira;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        StandInJira.Module module = module(req.getParameter("module"));
        String transition = req.getParameter("transition");
        if (jira.directory.getLoggedInUser() == null || !jira.directory.hasPermission(
                com.atlassian.jira.permission.GlobalPermissionKey.ADMINISTER, jira.directory.getLoggedInUser())) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        if (module == null || jira.seed.transitions.stream().noneMatch(t -> t.id.equals(transition))) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        ActionContext.setContext(new ActionContext());
        ActionContext.getContext().put(ActionContext.PARAMETERS, req.getParameterMap());
        try {
            WorkflowPluginFactory factory = (WorkflowPluginFactory) jira.create(Class.forName(module.attribute("class")));
            Map<String, Map<String, Object>> rules = rules(transition);
            if ("POST".equals(req.getMethod())) {
                Map<String, Object> form = new HashMap<>(req.getParameterMap());
                rules.put(module.key, new HashMap<>(factory.getDescriptorParams(form)));
                jira.services.put(RULES + transition, new Gson().toJson(rules));
            }
            AbstractDescriptor descriptor = descriptor(module, rules.get(module.key));
            resp.setContentType("text/html;charset=UTF-8");
            resp.getWriter().write("<html><body>\n<form method=\"post\">" + jira.renderResource(module, rules.containsKey(module.key)
                    ? "edit-parameters" : "input-parameters", factory.getVelocityParams(rules.containsKey(module.key)
                    ? "edit-parameters" : "input-parameters", descriptor)) + "<input type=\"submit\" value=\"Save\"></form>\n"
                    + (descriptor == null ? "" : "<div class=\"rule-view\">" + jira.renderResource(module, "view", factory.getVelocityParams("view", descriptor)) + "</div>")
                    + "\n</body></html>\n");
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            ActionContext.setContext(null);
        }
    }

    /** Runs the transition's rules; null when they pass and the issue moved to the new status, else the refusal. */
    String transition(Issue issue, String transitionId, ApplicationUser user) throws Exception {
        Seed.Transition transition = jira.seed.transitions.stream().filter(t -> t.id.equals(transitionId)).findFirst().orElse(null);
        if (transition == null) {
            return "No transition " + transitionId;
        }
        // Unlike Jira, whose transient variables for a rule also hold entries such as the action
        // id and the workflow context, this map holds only the issue. A condition or validator
        // that reads any other key gets null here.
        Map<String, Object> transientVars = new HashMap<>();
        transientVars.put("issue", issue);
        for (Map.Entry<String, Map<String, Object>> rule : rules(transitionId).entrySet()) {
            StandInJira.Module module = module(rule.getKey());
            if ("workflow-condition".equals(module.type)) {
                Condition condition = (Condition) jira.create(Class.forName(module.children("condition-class").get(0).getTextContent().trim()));
                // A null property set is passed here and to validators, where Jira passes the
                // property set of the issue's workflow entry.
                if (!condition.passesCondition(transientVars, rule.getValue(), null)) {
                    return "The condition of " + module.key + " is not met";
                }
            } else {
                Validator validator = (Validator) jira.create(Class.forName(module.children("validator-class").get(0).getTextContent().trim()));
                try {
                    validator.validate(transientVars, rule.getValue(), null);
                } catch (InvalidInputException e) {
                    Object error = e.getGenericErrors().isEmpty() ? e : e.getGenericErrors().get(0);
                    return error instanceof WorkflowException ? ((WorkflowException) error).getMessage() : String.valueOf(error);
                }
            }
        }
        // Once every condition and validator passes, only the status column changes and a status
        // change group is recorded. Jira would also run the transition's post-functions and fire
        // an issue event, and neither happens here.
        IssueStore.StandInIssue standInIssue = (IssueStore.StandInIssue) issue;
        jira.db.update("update jiraissue set issuestatus = ? where id = ?", transition.to, issue.getId());
        jira.issueStore.addChangeGroup(issue, user, Arrays.asList(new ChangeItemBean("status", standInIssue.statusId, status(standInIssue.statusId),
                transition.to, status(transition.to), new Timestamp(System.currentTimeMillis()))));
        return null;
    }

    /** Deletes the issue with its Jira attachments, then tells the listeners. */
    void delete(Issue issue) {
        for (Attachment attachment : jira.issueStore.getAttachments(issue)) {
            jira.issueStore.deleteAttachment(attachment);
        }
        jira.db.update("delete from jiraissue where id = ?", issue.getId());
        jira.services.publish(new IssueEvent(issue, null, EventType.ISSUE_DELETED_ID));
    }

    /** Moves the issue to the project under its next key, records the change and tells the listeners. */
    Issue move(Issue issue, Project target, ApplicationUser user) throws IOException {
        File oldFiles = new File(jira.getHome().toFile(), "data/attachments/" + issue.getProjectObject().getKey() + "/" + issue.getKey());
        Long number = jira.db.first("select coalesce(max(issuenum), 0) + 1 from jiraissue where project = ?", rs -> rs.getLong(1), target.getId());
        jira.db.update("update jiraissue set project = ?, issuenum = ? where id = ?", target.getId(), number, issue.getId());
        Issue moved = jira.issueStore.getIssueObject(issue.getId());
        if (oldFiles.exists()) {
            FileUtils.moveDirectory(oldFiles, new File(jira.getHome().toFile(), "data/attachments/" + target.getKey() + "/" + moved.getKey()));
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        long changeGroup = jira.issueStore.addChangeGroup(moved, user, Arrays.asList(
                new ChangeItemBean("project", String.valueOf(issue.getProjectId()), issue.getProjectObject().getName(),
                        String.valueOf(target.getId()), target.getName(), now),
                new ChangeItemBean("Key", null, issue.getKey(), null, moved.getKey(), now)));
        Map<String, Object> changeLog = new HashMap<>();
        changeLog.put("id", changeGroup);
        jira.services.publish(new IssueEvent(moved, new GenericValue(changeLog), EventType.ISSUE_MOVED_ID));
        return moved;
    }

    private String status(String id) {
        return jira.seed.statuses.stream().filter(s -> s.id.equals(id)).findFirst().map(s -> s.name).orElse(id);
    }

    private Map<String, Map<String, Object>> rules(String transition) {
        Object stored = jira.services.get(RULES + transition);
        return stored == null ? new HashMap<>()
                : new Gson().fromJson(stored.toString(), new TypeToken<Map<String, Map<String, Object>>>() { }.getType());
    }

    private StandInJira.Module module(String key) {
        return jira.modules.stream().filter(m -> m.key.equals(key)
                && ("workflow-condition".equals(m.type) || "workflow-validator".equals(m.type))).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private static AbstractDescriptor descriptor(StandInJira.Module module, Map<String, Object> args) {
        if (args == null) {
            return null;
        }
        AbstractDescriptor descriptor = "workflow-condition".equals(module.type) ? new ConditionDescriptor() : new ValidatorDescriptor();
        (descriptor instanceof ConditionDescriptor ? ((ConditionDescriptor) descriptor).getArgs() : ((ValidatorDescriptor) descriptor).getArgs())
                .putAll(args);
        return descriptor;
    }

}
