// Stand-in host: the few Jira REST routes the plug-in's jobs need from Jira itself (Jira attachments, scheduler).
package standin;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.JobRunnerResponse;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;

class HostApi extends HttpServlet {
    private static final Pattern ISSUE_ROUTE = Pattern.compile("/issue/([^/]+)(/[a-z]+)?");

    private final StandInJira jira;
    private final Workflow workflow;

    HostApi(StandInJira jira, Workflow workflow) {
        this.jira = jira;
        this.workflow = workflow;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ApplicationUser user = jira.directory.getLoggedInUser();
        if (user == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        if ("/scheduler/run".equals(path) && "POST".equals(req.getMethod())) {
            if (!jira.directory.hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            JobRunnerResponse result = jira.services.runJob(req.getParameter("jobId"));
            if (result == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such job");
                return;
            }
            Map<String, Object> json = new HashMap<>();
            json.put("message", result.getMessage());
            json(resp, json);
            return;
        }
        Matcher route = ISSUE_ROUTE.matcher(path);
        MutableIssue issue = route.matches() ? jira.issueStore.getIssueObject(route.group(1)) : null;
        if (issue == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String action = route.group(2) == null ? "" : route.group(2);
        if ("/attachments".equals(action) && "POST".equals(req.getMethod())) {
            addAttachments(req, resp, issue, user);
        } else if ("/field".equals(action) && "POST".equals(req.getMethod())) {
            setField(req, resp, issue);
        } else if ("/transitions".equals(action) && "POST".equals(req.getMethod())) {
            try {
                // Unlike Jira's REST API, which reads the transition from a JSON body and answers
                // 204 No Content, this route takes it from the form parameter "transition" and
                // answers an empty 200 on success or 400 carrying the workflow's refusal text.
                String refusal = workflow.transition(issue, req.getParameter("transition"), user);
                if (refusal != null) {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, refusal);
                }
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else if ("/move".equals(action) && "POST".equals(req.getMethod())) {
            Project target = jira.issueStore.getProjectObjByKey(req.getParameter("project"));
            if (target == null) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No such project");
                return;
            }
            json(resp, Collections.singletonMap("key", workflow.move(issue, target, user).getKey()));
        } else if (action.isEmpty() && "DELETE".equals(req.getMethod())) {
            workflow.delete(issue);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** Adds each multipart "file" as a plain Jira attachment of the issue. */
    private void addAttachments(HttpServletRequest req, HttpServletResponse resp, MutableIssue issue, ApplicationUser user) throws IOException {
        List<Map<String, Object>> added = new ArrayList<>();
        for (FileItem item : Web.items(req)) {
            if (item.isFormField() || !"file".equals(item.getFieldName())) {
                continue;
            }
            File upload = File.createTempFile("upload", ".tmp");
            try {
                item.write(upload);
                long id = Long.parseLong(jira.issueStore.createAttachment(new CreateAttachmentParamsBean(upload, item.getName(),
                        jira.services.getSanitisedMimeType(item.getContentType(), item.getName()),
                        user, issue, false, false, new HashMap<>(), new Date(), false)).getTo());
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", id);
                json.put("filename", item.getName());
                added.add(json);
            } catch (Exception e) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                return;
            }
        }
        // Each entry holds only id and filename, where Jira's attachment response also carries
        // fields such as size, mimeType and author.
        json(resp, added);
    }

    /** Sets a custom field's value through its type; a user or group picker takes comma-separated keys or names. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setField(HttpServletRequest req, HttpServletResponse resp, MutableIssue issue) throws IOException {
        CustomField field = jira.issueStore.getCustomFieldObject(req.getParameter("fieldId"));
        if (field == null) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No such field");
            return;
        }
        CustomFieldType type = field.getCustomFieldType();
        String value = req.getParameter("value");
        type.updateValue(field, issue, value == null || value.isEmpty() ? null
                : type instanceof IssueStore.PickerType ? Arrays.asList(value.split(",")) : type.getSingularObjectFromString(value));
        json(resp, Collections.singletonMap("value", String.valueOf(field.getValue(issue))));
    }

    static void json(HttpServletResponse resp, Object value) throws IOException {
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(new Gson().toJson(value));
    }
}
