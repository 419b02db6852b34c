// Stand-in host: the web server: HTTP Basic log-in, the plug-in's REST module on Jersey 1, and the host's own routes.
package standin;

import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

class Web {
    private static final java.util.logging.Logger JERSEY_LOG = java.util.logging.Logger.getLogger("com.sun.jersey");

    private final StandInJira jira;
    private Server server;

    Web(StandInJira jira) {
        this.jira = jira;
    }

    /** Starts serving on 127.0.0.1 and answers the port it got. */
    int start(int port) throws Exception {
        JERSEY_LOG.setLevel(java.util.logging.Level.SEVERE);
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.addFilter(new FilterHolder(new LogIn()), "/*", EnumSet.of(DispatcherType.REQUEST));
        // Unlike Jira, whose log-in page is an HTML form, /login.jsp here answers every request
        // with a 401 and a Basic challenge, so a client can log in only by sending an
        // Authorization header.
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setHeader("WWW-Authenticate", "Basic realm=\"Stand-in Jira\"");
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Log in with HTTP Basic");
            }
        }), "/login.jsp");
        Workflow workflow = new Workflow(jira);
        context.addServlet(new ServletHolder(workflow), "/secure/admin/WorkflowRule.jspa");
        context.addServlet(new ServletHolder(new HostApi(jira, workflow)), "/rest/api/2/*");
        context.addServlet(new ServletHolder(new Actions(jira)), "/secure/*");
        ServletHolder pages = new ServletHolder(new Pages(jira));
        for (String route : new String[] {"/browse/*", "/servicedesk/customer/portal/1/*", "/projects/*"}) {
            context.addServlet(pages, route);
        }
        for (StandInJira.Module module : jira.modules) {
            if ("servlet".equals(module.type)) {
                for (org.w3c.dom.Element pattern : module.children("url-pattern")) {
                    context.addServlet(new ServletHolder((javax.servlet.Servlet) jira.create(Class.forName(module.attribute("class")))),
                            "/plugins/servlet" + pattern.getTextContent().trim());
                }
            }
            if ("rest".equals(module.type)) {
                context.addServlet(new ServletHolder(new ServletContainer(restConfig(module))),
                        "/rest" + module.attribute("path") + "/" + module.attribute("version") + "/*");
            }
        }
        server.setHandler(context);
        server.start();
        return connector.getLocalPort();
    }

    void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** One instance of every @Path class in the module's packages, JSON through Gson, multipart file parts. */
    private ResourceConfig restConfig(StandInJira.Module module) throws Exception {
        DefaultResourceConfig config = new DefaultResourceConfig();
        for (org.w3c.dom.Element pkg : module.children("package")) {
            for (Class<?> type : classesIn(pkg.getTextContent().trim())) {
                if (type.isAnnotationPresent(Path.class)) {
                    config.getSingletons().add(jira.create(type));
                }
            }
        }
        config.getSingletons().add(new GsonWriter());
        config.getSingletons().add(new MultipartFiles());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        return config;
    }

    static List<Class<?>> classesIn(String packageName) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        String path = packageName.replace('.', '/');
        Enumeration<URL> roots = Web.class.getClassLoader().getResources(path);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            List<String> names = new ArrayList<>();
            if ("jar".equals(root.getProtocol())) {
                for (JarEntry entry : Collections.list(((JarURLConnection) root.openConnection()).getJarFile().entries())) {
                    names.add(entry.getName());
                }
            } else {
                for (File file : new File(root.toURI()).listFiles()) {
                    names.add(path + "/" + file.getName());
                }
            }
            for (String name : names) {
                if (name.startsWith(path + "/") && name.endsWith(".class") && name.indexOf('/', path.length() + 1) < 0) {
                    classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.')));
                }
            }
        }
        return classes;
    }

    /** HTTP Basic against the seed's users; without credentials the request is anonymous. */
    private final class LogIn implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            String header = req.getHeader("Authorization");
            Directory.StandInUser user = null;
            if (header != null && header.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                user = credentials.length == 2 ? jira.directory.authenticate(credentials[0], credentials[1]) : null;
                if (user == null) {
                    ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong user name or password");
                    return;
                }
            }
            // The user is set for this one request and cleared in the finally block. Unlike Jira,
            // which keeps a log-in in the HTTP session, this code does not remember it, so every
            // request must carry its own credentials; a request without them runs as anonymous.
            jira.directory.setLoggedInUser(user);
            ExecutingHttpRequest.set(req);
            try {
                chain.doFilter(request, response);
            } finally {
                jira.directory.setLoggedInUser(null);
                ExecutingHttpRequest.set(null);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** Writes REST answers as JSON with Gson; plain strings go out as they are. */
    @Provider
    @Produces(MediaType.APPLICATION_JSON)
    static final class GsonWriter implements MessageBodyWriter<Object> {
        private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

        @Override
        public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return type != String.class;
        }

        @Override
        public long getSize(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return -1;
        }

        @Override
        public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                MultivaluedMap<String, Object> headers, OutputStream out) throws IOException {
            Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            gson.toJson(value, writer);
            writer.flush();
        }
    }

    /** Fills @MultipartFormParam parameters from the request body, parsed once per request. */
    @Provider
    static final class MultipartFiles implements InjectableProvider<MultipartFormParam, Type> {
        @Context
        private HttpServletRequest request;

        @Override
        public ComponentScope getScope() {
            return ComponentScope.PerRequest;
        }

        @Override
        public Injectable<Collection<FilePart>> getInjectable(ComponentContext context, MultipartFormParam param, Type type) {
            return () -> {
                List<FilePart> parts = new ArrayList<>();
                for (FileItem item : items(request)) {
                    if (item.getFieldName().equals(param.value())) {
                        parts.add(new Part(item));
                    }
                }
                return parts;
            };
        }
    }

    @SuppressWarnings("unchecked")
    static List<FileItem> items(HttpServletRequest request) {
        Object parsed = request.getAttribute("standin.multipart");
        if (parsed == null) {
            try {
                parsed = FileUploadBase.isMultipartContent(new ServletRequestContext(request))
                        ? new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request) : new ArrayList<FileItem>();
            } catch (FileUploadException e) {
                throw new WebApplicationException(e, HttpServletResponse.SC_BAD_REQUEST);
            }
            request.setAttribute("standin.multipart", parsed);
        }
        return (List<FileItem>) parsed;
    }

    static final class Part implements FilePart {
        private final FileItem item;

        Part(FileItem item) {
            this.item = item;
        }

        @Override
        public String getName() {
            return item.getName();
        }

        @Override
        public String getContentType() {
            return item.getContentType();
        }

        @Override
        public boolean isFormField() {
            return item.isFormField();
        }

        @Override
        public void write(File file) throws IOException {
            try {
                item.write(file);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }
}
