// Stand-in host: serves the plug-in's enabled webwork1 actions at /secure/<Alias>.jspa and /secure/<Alias>!<command>.jspa.
package standin;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import webwork.action.ActionContext;
import webwork.action.ActionSupport;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;
import webwork.util.BeanUtil;

class Actions extends HttpServlet {
    private static final Pattern ROUTE = Pattern.compile("/([A-Za-z0-9]+)(?:!([A-Za-z0-9]+))?\\.jspa");

    private final StandInJira jira;

    Actions(StandInJira jira) {
        this.jira = jira;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Matcher route = ROUTE.matcher(req.getPathInfo() == null ? "" : req.getPathInfo());
        Element actionElement = route.matches() ? find(route.group(1)) : null;
        if (actionElement == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            Class<?> type = Class.forName(actionElement.getAttribute("name"));
            if (Integer.parseInt(jira.services.getVersion().split("\\.")[0]) >= 9 && !supports(type, req.getMethod())) {
                resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }
            ActionSupport action = (ActionSupport) jira.create(type);
            HttpServletRequest request = req;
            if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
                // The parser takes the whole request; the action applies webwork.multipart.maxSize to each file.
                request = new MultiPartRequestWrapper(req, System.getProperty("java.io.tmpdir") + File.separator, Integer.MAX_VALUE);
            }
            ActionContext.setContext(new ActionContext());
            ActionContext.getContext().put(ActionContext.PARAMETERS, request.getParameterMap());
            ServletActionContext.setContext(request, resp, getServletContext(), route.group(1));
            BeanUtil.setProperties(request.getParameterMap(), action);
            if (route.group(2) != null) {
                action.setCommand(route.group(2));
            }
            String result = action.execute();
            String view = null;
            for (Element element : StandInJira.children(actionElement, "view")) {
                if (element.getAttribute("name").equals(result)) {
                    view = element.getTextContent().trim();
                }
            }
            if (view == null) {
                return;
            }
            Map<String, Object> context = new HashMap<>();
            context.put("action", action);
            context.put("req", request);
            context.put("i18n", jira.i18n);
            context.put("baseurl", jira.getBaseUrl());
            context.put("atl_token", jira.directory.generateToken());
            resp.setContentType("text/html;charset=UTF-8");
            jira.services.render(view, context, resp.getWriter());
        } catch (Exception e) {
            if ("Unauthorized".equals(e.getMessage())) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorized");
            } else {
                throw new IOException(e);
            }
        } finally {
            ActionContext.setContext(null);
        }
    }

    /** The action of an enabled webwork1 module with this alias. */
    private Element find(String alias) {
        for (StandInJira.Module module : jira.modules) {
            if ("webwork1".equals(module.type) && jira.services.isModuleEnabled(module.completeKey)) {
                for (Element actions : module.children("actions")) {
                    for (Element action : StandInJira.children(actions, "action")) {
                        if (alias.equals(action.getAttribute("alias"))) {
                            return action;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** From Jira 9 on, an action answers only the methods of its @SupportedMethods, GET when it has none. */
    private static boolean supports(Class<?> type, String method) {
        // Only the class annotation counts here, whereas Jira 9 also reads @SupportedMethods
        // placed on an action's command methods.
        SupportedMethods supported = type.getAnnotation(SupportedMethods.class);
        RequestMethod[] methods = supported == null ? new RequestMethod[] {RequestMethod.GET} : supported.value();
        return Arrays.stream(methods).anyMatch(m -> m.name().equals(method));
    }
}
