// Stand-in host: a small Jira that loads the plug-in from its descriptor, the way Jira would, and serves it over HTTP.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.CustomFieldType;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.builder.EntityManagerBuilder;

import org.ofbiz.core.entity.jdbc.SQLProcessor;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Settings (system properties): jira.home (default target/jira-home), jira.port (default 2990), jira.seed (default the
 * bundled standin-seed.json) and jira.version (default 9.12.0).
 */
public class StandInJira {
    /**
     * The table prefix is fixed here, while ActiveObjects derives it from the plug-in key or the
     * module's namespace.
     */
    static final String TABLE_PREFIX = "AO_8B2C1F_";
    static final String MODEL_VERSION_KEY = TABLE_PREFIX + "#";

    /** One module of the plug-in's descriptor. */
    public static final class Module {
        public final String type;
        public final String key;
        public final String completeKey;
        public final Element element;

        Module(String pluginKey, Element element) {
            this.type = element.getTagName();
            this.key = element.getAttribute("key");
            this.completeKey = pluginKey + ":" + key;
            this.element = element;
        }

        public String attribute(String name) {
            return element.getAttribute(name);
        }

        public List<Element> children(String tagName) {
            return StandInJira.children(element, tagName);
        }
    }

    private final Path home;
    private final String seedLocation;
    private final String version;
    private final int port;
    private final List<Object> overrides = new ArrayList<>();
    private final List<Object> hostServices = new ArrayList<>();
    private final List<Object> components = new ArrayList<>();
    private final List<Class<?>> componentClasses = new ArrayList<>();
    final List<Module> modules = new ArrayList<>();
    String pluginKey;
    Db db;
    Seed seed;
    Directory directory;
    Services services;
    IssueStore issueStore;
    I18n i18n;
    private Web web;

    public StandInJira(Path home, String seedLocation, String version, int port) {
        this.home = home.toAbsolutePath();
        this.seedLocation = seedLocation;
        this.version = version;
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        StandInJira jira = new StandInJira(Paths.get(System.getProperty("jira.home", "target/jira-home")),
                System.getProperty("jira.seed", "standin-seed.json"), System.getProperty("jira.version", "9.12.0"),
                Integer.parseInt(System.getProperty("jira.port", "2990")));
        jira.start();
        Runtime.getRuntime().addShutdownHook(new Thread(jira::stop));
        System.out.println("Stand-in Jira " + jira.version + " is up at " + jira.getBaseUrl() + " (home " + jira.home + ")");
        Thread.currentThread().join();
    }

    /** Puts a component instance in place before the plug-in loads; it is used for every parameter it fits. */
    public void registerComponent(Object instance) {
        overrides.add(instance);
    }

    public String getBaseUrl() {
        return services.baseUrl;
    }

    public Path getHome() {
        return home;
    }

    public Services getServices() {
        return services;
    }

    public IssueStore getIssueStore() {
        return issueStore;
    }

    public Directory getDirectory() {
        return directory;
    }

    public void start() throws Exception {
        Files.createDirectories(home);
        seed = Seed.read(seedLocation);
        db = new Db(home);
        SQLProcessor.registerDataSource("defaultDS", db.dataSource);
        seed.loadInto(db);
        String baseUrl = "http://127.0.0.1:" + port;
        directory = new Directory(seed, baseUrl);
        services = new Services(db, home.toFile(), version, baseUrl, directory);
        issueStore = new IssueStore(db, seed, directory, services, home.toFile());
        hostServices.addAll(Arrays.asList(directory, services, issueStore));
        ComponentAccessor.initialiseWorker(this::getComponent);
        loadPlugin();
        web = new Web(this);
        services.baseUrl = "http://127.0.0.1:" + web.start(port);
        directory.baseUrl = services.baseUrl;
    }

    public void stop() {
        try {
            web.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (Object component : components) {
            try {
                if (component instanceof DisposableBean) {
                    ((DisposableBean) component).destroy();
                }
                invokeAnnotated(component, PreDestroy.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The first override, plug-in component or host service of the given type; null if there is none. */
    public <T> T getComponent(Class<T> type) {
        for (List<Object> candidates : Arrays.asList(overrides, components, hostServices)) {
            for (Object candidate : candidates) {
                if (type.isInstance(candidate)) {
                    return type.cast(candidate);
                }
            }
        }
        return null;
    }

    public boolean isModuleEnabled(String key) {
        return services.isModuleEnabled(pluginKey + ":" + key);
    }

    private void loadPlugin() throws Exception {
        Document descriptor;
        try (InputStream in = StandInJira.class.getResourceAsStream("/atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = descriptor.getDocumentElement();
        pluginKey = root.getAttribute("key");
        List<String> bundles = new ArrayList<>();
        for (Element resource : children(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                bundles.add(resource.getAttribute("location"));
            }
        }
        bundles.add("standin-jira-i18n");
        i18n = new I18n(bundles.toArray(new String[0]));
        directory.setI18n(i18n);
        hostServices.add(i18n);
        for (Element element : children(root, null)) {
            if (!element.getAttribute("key").isEmpty()) {
                modules.add(new Module(pluginKey, element));
            }
        }
        for (Module module : modules) {
            if ("component".equals(module.type)) {
                componentClasses.add(Class.forName(module.attribute("class")));
            }
        }
        for (Module module : modules) {
            if ("ao".equals(module.type)) {
                startActiveObjects(module);
            }
        }
        for (Class<?> componentClass : componentClasses) {
            resolve(componentClass);
        }
        for (Object component : new ArrayList<>(components)) {
            if (component instanceof InitializingBean) {
                ((InitializingBean) component).afterPropertiesSet();
            }
            invokeAnnotated(component, PostConstruct.class);
        }
        for (Module module : modules) {
            if ("customfield-type".equals(module.type)) {
                CustomFieldType<?, ?> type = (CustomFieldType<?, ?>) create(Class.forName(module.attribute("class")));
                // The type receives only its complete module key, while Jira's
                // CustomFieldType.init is given the whole module descriptor.
                type.init(module.completeKey);
                issueStore.fieldTypes.put(module.completeKey, type);
            }
        }
    }

    /** Runs the upgrade tasks newer than the stored model version, in order, then migrates every entity. */
    @SuppressWarnings("unchecked")
    private void startActiveObjects(Module module) throws Exception {
        EntityManager entityManager = EntityManagerBuilder.url(db.url).username("sa").password("").schema("PUBLIC").none()
                .tableNameConverter(new AtlassianTableNameConverter(name -> TABLE_PREFIX + name))
                .fieldNameConverter(new AtlassianFieldNameConverter())
                .sequenceNameConverter(new AtlassianSequenceNameConverter())
                .triggerNameConverter(new AtlassianTriggerNameConverter())
                .indexNameConverter(new AtlassianIndexNameConverter())
                .uniqueNameConverter(new AtlassianUniqueNameConverter())
                .build();
        ActiveObjects ao = new StandInActiveObjects(entityManager);
        hostServices.add(ao);
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (Element task : module.children("upgradeTask")) {
            tasks.add((ActiveObjectsUpgradeTask) create(Class.forName(task.getTextContent().trim())));
        }
        tasks.sort(Comparator.comparing(t -> Integer.valueOf(t.getModelVersion().toString())));
        Object stored = services.get(MODEL_VERSION_KEY);
        ModelVersion current = ModelVersion.valueOf(stored == null ? "0" : stored.toString());
        for (ActiveObjectsUpgradeTask task : tasks) {
            if (task.getModelVersion().isNewerThan(current)) {
                task.upgrade(current, ao);
                current = task.getModelVersion();
            }
        }
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (Element entity : module.children("entity")) {
            entities.add((Class<? extends RawEntity<?>>) Class.forName(entity.getTextContent().trim()));
        }
        ao.migrate(entities.toArray(new Class[0]));
        services.put(MODEL_VERSION_KEY, current.toString());
    }

    /** An instance for the type: an existing one, or a new plug-in component of a declared class that fits. */
    private Object resolve(Class<?> type) throws Exception {
        Object existing = getComponent(type);
        if (existing != null) {
            return existing;
        }
        for (Class<?> componentClass : componentClasses) {
            if (type.isAssignableFrom(componentClass)) {
                Object component = create(componentClass);
                components.add(component);
                return component;
            }
        }
        throw new IllegalStateException("Nothing to inject for " + type.getName());
    }

    /** Creates an object by its widest public constructor, each parameter resolved by type. */
    public Object create(Class<?> type) throws Exception {
        Constructor<?> constructor = Arrays.stream(type.getConstructors())
                .max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalStateException("No public constructor in " + type.getName()));
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = resolve(constructor.getParameterTypes()[i]);
        }
        return constructor.newInstance(arguments);
    }

    private static void invokeAnnotated(Object target, Class<? extends Annotation> annotation) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(annotation) && method.getParameterCount() == 0) {
                method.invoke(target);
            }
        }
    }

    /** Renders the module's resource of that name with the params; "" when it has none. */
    @SuppressWarnings("unchecked")
    String renderResource(Module module, String resourceName, Map<String, ?> params) {
        for (Element resource : module.children("resource")) {
            if (resourceName.equals(resource.getAttribute("name"))) {
                StringWriter writer = new StringWriter();
                try {
                    services.render(resource.getAttribute("location"), (Map<String, Object>) params, writer);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return writer.toString();
            }
        }
        return "";
    }

    static List<Element> children(Element parent, String tagName) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (tagName == null || tagName.equals(((Element) node).getTagName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
