// Stand-in host: Jira's issue page, customer portal page and project page, showing the plug-in's web panels and issue tabs.
package standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanel;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.seraph.util.RedirectUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

class Pages extends HttpServlet {
    private final StandInJira jira;

    Pages(StandInJira jira) {
        this.jira = jira;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ApplicationUser user = jira.directory.getLoggedInUser();
        if (user == null) {
            resp.sendRedirect(RedirectUtils.getLoginUrl(req));
            return;
        }
        String key = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        boolean projectPage = "/projects".equals(req.getServletPath());
        Issue issue = projectPage ? null : jira.issueStore.getIssueObject(key);
        Project project = projectPage ? jira.issueStore.getProjectObjByKey(key) : issue == null ? null : issue.getProjectObject();
        if (project == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        HttpServletRequest request = !projectPage ? req : new HttpServletRequestWrapper(req) {
            @Override
            public String getParameter(String name) {
                return "projectKey".equals(name) ? key : super.getParameter(name);
            }
        };
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("project", project);
        context.put("projectKey", project.getKey());
        if (issue != null) {
            context.put("issue", issue);
        }
        context.put("helper", new JiraHelper(request, project, context));
        StringBuilder page = new StringBuilder("<html><head><meta name=\"atlassian-token\" content=\"")
                .append(jira.directory.generateToken()).append("\"><title>").append(key).append("</title></head><body>\n");
        try {
            if (projectPage) {
                page.append("<h1>").append(escape(project.getName())).append("</h1>\n").append(panels("atl.jira.project", context));
            } else if ("/browse".equals(req.getServletPath())) {
                page.append(issueFields(issue)).append(panels("atl.jira.view.issue", context)).append(tabs(issue, user));
            } else {
                page.append("<h1>").append(escape(issue.getSummary())).append("</h1>\n").append(panels("servicedesk.portal", context));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write(page.append("</body></html>\n").toString());
    }

    private String issueFields(Issue issue) {
        StringBuilder html = new StringBuilder("<h1>").append(issue.getKey()).append(" ").append(escape(issue.getSummary())).append("</h1>\n<dl>");
        field(html, "Type", issue.getIssueType().getName());
        field(html, "Status", jira.seed.statuses.stream().filter(s -> s.id.equals(((IssueStore.StandInIssue) issue).statusId))
                .findFirst().map(s -> s.name).orElse(""));
        field(html, "Reporter", issue.getReporter() == null ? "" : issue.getReporter().getDisplayName());
        field(html, "Assignee", issue.getAssignee() == null ? "" : issue.getAssignee().getDisplayName());
        for (CustomField field : jira.issueStore.getCustomFieldObjects()) {
            Object value = field.getValue(issue);
            field(html, field.getName(), value == null ? "" : value.toString());
        }
        html.append("</dl>\n<div id=\"attachmentmodule\"><h3>Attachments</h3><ul>");
        for (Attachment attachment : issue.getAttachments()) {
            html.append("<li>").append(escape(attachment.getFilename())).append("</li>");
        }
        return html.append("</ul></div>\n").toString();
    }

    private static void field(StringBuilder html, String name, String value) {
        html.append("<dt>").append(escape(name)).append("</dt><dd>").append(escape(value)).append("</dd>");
    }

    /** Each enabled web panel of the location whose condition passes, rendered with its context provider's map. */
    private String panels(String location, Map<String, Object> context) throws Exception {
        StringBuilder html = new StringBuilder();
        for (StandInJira.Module module : jira.modules) {
            // A panel is taken when its location merely starts with the requested one, and panels
            // keep descriptor order, whereas Jira matches the location exactly and orders web
            // panels by weight.
            if (!"web-panel".equals(module.type) || !module.attribute("location").startsWith(location)
                    || !jira.services.isModuleEnabled(module.completeKey)) {
                continue;
            }
            boolean show = true;
            // Only direct condition children are read, each initialised with an empty map; Jira
            // passes a condition its param elements, honours invert="true" and also evaluates
            // nested conditions groups.
            for (Element element : module.children("condition")) {
                Condition condition = (Condition) jira.create(Class.forName(element.getAttribute("class")));
                condition.init(new HashMap<>());
                show &= condition.shouldDisplay(context);
            }
            if (!show) {
                continue;
            }
            Map<String, Object> map = context;
            // Each provider gets an empty map instead of its param elements and starts from a
            // fresh copy of the base context, so only the last provider's map is used.
            for (Element element : module.children("context-provider")) {
                ContextProvider provider = (ContextProvider) jira.create(Class.forName(element.getAttribute("class")));
                provider.init(new HashMap<>());
                map = provider.getContextMap(new HashMap<>(context));
            }
            html.append("<div class=\"web-panel\" id=\"").append(module.key).append("\">").append(jira.renderResource(module, "view", map)).append("</div>\n");
        }
        return html.toString();
    }

    /** Each enabled issue tab panel that shows itself, with the HTML of its actions. */
    private String tabs(Issue issue, ApplicationUser user) throws Exception {
        StringBuilder html = new StringBuilder();
        for (StandInJira.Module module : jira.modules) {
            if (!"issue-tabpanel".equals(module.type) || !jira.services.isModuleEnabled(module.completeKey)) {
                continue;
            }
            IssueTabPanel panel = (IssueTabPanel) jira.create(Class.forName(module.attribute("class")));
            // Like Jira's tab descriptor: its default Velocity parameters, then the plug-in's own over them.
            panel.init((resourceName, params) -> {
                Map<String, Object> context = new HashMap<>();
                context.put("baseurl", jira.getBaseUrl());
                context.put("dateFormatter", jira.services.forLoggedInUser());
                context.putAll(params);
                return jira.renderResource(module, resourceName, context);
            });
            if (panel.showPanel(issue, user.getDirectoryUser())) {
                html.append("<div class=\"issue-tab\" id=\"").append(module.key).append("\">");
                for (IssueAction action : panel.getActions(issue, user.getDirectoryUser())) {
                    html.append(action.getHtml());
                }
                html.append("</div>\n");
            }
        }
        return html.toString();
    }

    private static String escape(String text) {
        return StringEscapeUtils.escapeHtml(text);
    }
}
