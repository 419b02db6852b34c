// Stand-in host: Jira's platform services (settings, templates, dates, MIME types, events, scheduler, mail outbox, licence, home, module switches).
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.notification.AdhocNotificationService;
import com.atlassian.jira.notification.NotificationBuilder;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.mime.MimeManager;
import com.atlassian.plugin.PluginController;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.templaterenderer.RenderingException;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.atlassian.velocity.VelocityManager;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

public class Services implements com.atlassian.sal.api.ApplicationProperties, com.atlassian.jira.config.properties.ApplicationProperties,
        PluginSettingsFactory, PluginSettings, TemplateRenderer, VelocityManager, DateTimeFormatter, MimeManager, EventPublisher,
        SchedulerService, AdhocNotificationService, PluginLicenseManager, JiraHome, PluginController {

    private final Db db;
    private final File home;
    private final String version;
    String baseUrl;
    private final Directory directory;
    private final VelocityEngine velocity = new VelocityEngine();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Map<JobRunnerKey, JobRunner> jobRunners = new ConcurrentHashMap<>();
    private final Map<JobId, JobConfig> jobs = new ConcurrentHashMap<>();
    private final Map<String, Boolean> moduleEnabled = new ConcurrentHashMap<>();
    private final AtomicInteger mailCount = new AtomicInteger();

    Services(Db db, File home, String version, String baseUrl, Directory directory) {
        this.db = db;
        this.home = home;
        this.version = version;
        this.baseUrl = baseUrl;
        this.directory = directory;
        velocity.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        velocity.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.NullLogChute");
        velocity.init();
    }

    // --- ApplicationProperties (SAL and Jira)

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        // The URL mode is ignored and the absolute base URL is always returned, whereas SAL gives
        // only the context path for UrlMode.RELATIVE.
        return baseUrl;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getString(String key) {
        // Only jira.baseurl is answered and every other key gives null, while Jira returns the
        // stored application property.
        return "jira.baseurl".equals(key) ? baseUrl : null;
    }

    @Override
    public String getDefaultBackedString(String key) {
        return webwork.config.Configuration.getString(key);
    }

    @Override
    public Locale getDefaultLocale() {
        // Always English here, not the default locale configured in Jira.
        return Locale.ENGLISH;
    }

    // --- PluginSettingsFactory: global settings kept in the database

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return db.first("select v from standin_plugin_settings where k = ?", rs -> rs.getString(1), key);
    }

    @Override
    public Object put(String key, Object value) {
        Object old = get(key);
        db.update("delete from standin_plugin_settings where k = ?", key);
        if (value != null) {
            // Values are stored as their toString, so they always come back as strings; SAL
            // plug-in settings also keep lists, maps and properties in their own types.
            db.update("insert into standin_plugin_settings values (?, ?)", key, value.toString());
        }
        return old;
    }

    // --- TemplateRenderer and VelocityManager: Velocity from the classpath

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        try {
            velocity.mergeTemplate(templateName, "UTF-8", new VelocityContext(context), writer);
        } catch (RuntimeException e) {
            throw new RenderingException(e);
        }
        writer.flush();
    }

    @Override
    public String renderFragment(String fragment, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        velocity.evaluate(new VelocityContext(context), writer, "fragment", fragment);
        return writer.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public String getBody(String templateDirectory, String template, Map<String, ?> contextParameters) {
        StringWriter writer = new StringWriter();
        try {
            render(templateDirectory + template, (Map<String, Object>) contextParameters, writer);
        } catch (IOException e) {
            throw new RenderingException(e);
        }
        return writer.toString();
    }

    // --- DateTimeFormatter

    @Override
    public DateTimeFormatter forLoggedInUser() {
        return this;
    }

    @Override
    public String format(Date date) {
        // One fixed pattern in the JVM's default time zone, whatever the user, while Jira formats
        // with the configured style and the user's time zone.
        return date == null ? "" : new SimpleDateFormat("dd/MMM/yy h:mm a", Locale.ENGLISH).format(date);
    }

    // --- MimeManager: a generic or missing type is guessed from the file name.

    @Override
    public String getSanitisedMimeType(String contentType, String fileName) {
        if (contentType == null || contentType.isEmpty() || "application/octet-stream".equals(contentType)) {
            String guessed = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
            return guessed == null ? "application/octet-stream" : guessed;
        }
        return contentType;
    }

    // --- EventPublisher: @EventListener methods receive the events their parameter type accepts.

    @Override
    public void publish(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("Listener " + method + " failed", e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    // --- SchedulerService: jobs run when the host is asked to run them.

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        jobRunners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        jobRunners.remove(jobRunnerKey);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) {
        // The config is only stored and nothing runs on its schedule, unlike the Atlassian
        // scheduler; a job runs only when runJob is called.
        jobs.put(jobId, jobConfig);
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        JobConfig config = jobs.get(jobId);
        return config == null ? null : new JobDetails() {
        };
    }

    /** Runs a scheduled job now; null when no such job or runner is registered. */
    public JobRunnerResponse runJob(String id) {
        JobId jobId = JobId.of(id);
        JobConfig config = jobs.get(jobId);
        JobRunner runner = config == null ? null : jobRunners.get(config.getJobRunnerKey());
        return runner == null ? null : runner.runJob(() -> jobId);
    }

    // --- AdhocNotificationService: each mail becomes a file in <home>/outbox/.

    @Override
    public NotificationBuilder makeBuilder() {
        return new NotificationBuilder() {
            private String subject;
            private String textBody;
            private String htmlBody;
            private boolean toAssignee;
            private final Set<String> toUsers = new LinkedHashSet<>();

            @Override
            public NotificationBuilder setTemplate(String subject, String textBody, String htmlBody) {
                this.subject = subject;
                this.textBody = textBody;
                this.htmlBody = htmlBody;
                return this;
            }

            @Override
            public NotificationBuilder setToAssignee(boolean toAssignee) {
                this.toAssignee = toAssignee;
                return this;
            }

            @Override
            public NotificationBuilder addToUser(String userName) {
                toUsers.add(userName);
                return this;
            }

            @Override
            public String getSubject() {
                return subject;
            }

            @Override
            public String getTextBody() {
                return textBody;
            }

            @Override
            public String getHtmlBody() {
                return htmlBody;
            }

            @Override
            public boolean isToAssignee() {
                return toAssignee;
            }

            @Override
            public Set<String> getToUsers() {
                return toUsers;
            }
        };
    }

    @Override
    public ValidateNotificationResult validateNotification(NotificationBuilder notification, ApplicationUser from, Issue issue) {
        ErrorCollection errors = new ErrorCollection();
        if (from == null) {
            errors.addErrorCollection(ErrorCollection.of("No sender"));
        }
        if (issue == null) {
            errors.addErrorCollection(ErrorCollection.of("No issue"));
        }
        return new ValidateNotificationResult(errors, notification, from, issue);
    }

    @Override
    public void sendNotification(ValidateNotificationResult result) {
        NotificationBuilder mail = result.getNotification();
        Set<String> recipients = new LinkedHashSet<>();
        for (String name : mail.getToUsers()) {
            if (directory.getUserByName(name) != null) {
                recipients.add(directory.getUserByName(name).getKey());
            }
        }
        if (mail.isToAssignee() && result.getIssue().getAssignee() != null) {
            recipients.add(result.getIssue().getAssignee().getKey());
        }
        if (recipients.isEmpty()) {
            return;
        }
        String text = "From: " + result.getFrom().getKey() + "\nTo: " + String.join(", ", recipients) + "\nSubject: " + mail.getSubject()
                + "\n\n" + mail.getTextBody() + "\n\n--- html ---\n" + mail.getHtmlBody() + "\n";
        // No mail is sent: each notification becomes a text file in the home's outbox folder,
        // named by the current time and a counter, and user names not found in the directory are
        // dropped without error.
        File outbox = new File(home, "outbox");
        try {
            Files.createDirectories(outbox.toPath());
            Files.write(new File(outbox, System.currentTimeMillis() + "-" + mailCount.incrementAndGet() + ".txt").toPath(),
                    text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- PluginLicenseManager: there is never a licence.

    @Override
    public Option<PluginLicense> getLicense() {
        // There is never a licence here, even for a licensed plug-in, unlike the Universal Plugin
        // Manager.
        return Option.none();
    }

    // --- JiraHome

    @Override
    public File getHome() {
        return home;
    }

    // --- PluginController

    @Override
    public void enablePluginModule(String completeKey) {
        moduleEnabled.put(completeKey, true);
    }

    @Override
    public void disablePluginModule(String completeKey) {
        moduleEnabled.put(completeKey, false);
    }

    public boolean isModuleEnabled(String completeKey) {
        return moduleEnabled.getOrDefault(completeKey, true);
    }
}
