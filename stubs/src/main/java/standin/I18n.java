// Stand-in host: Jira's I18nHelper over the plug-in's i18n bundle and a small bundle of the Jira keys it uses.
package standin;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Locale;
import java.util.Properties;

public class I18n implements I18nHelper, I18nHelper.BeanFactory {
    private final Properties texts = new Properties();

    I18n(String... bundles) throws IOException {
        for (String bundle : bundles) {
            try (InputStream in = I18n.class.getResourceAsStream("/" + bundle.replace('.', '/') + ".properties")) {
                if (in != null) {
                    texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        }
    }

    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    @Override
    public String getText(String key, String value1) {
        return MessageFormat.format(getText(key), value1);
    }

    @Override
    public String getText(String key, Object parameters) {
        Object[] arguments = parameters instanceof Collection ? ((Collection<?>) parameters).toArray() : new Object[] {parameters};
        return MessageFormat.format(getText(key), arguments);
    }

    /**
     * The user is ignored in this stub and the one loaded bundle answers for everyone, whereas
     * Jira gives the texts for that user's locale.
     */
    @Override
    public I18nHelper getInstance(ApplicationUser user) {
        return this;
    }

    /**
     * The locale is ignored here too, unlike Jira, which returns a helper for the given locale.
     */
    @Override
    public I18nHelper getInstance(Locale locale) {
        return this;
    }
}
