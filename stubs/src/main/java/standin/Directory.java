// Stand-in host: Jira's users, groups, project roles, permissions, log-in context, XSRF tokens, preferences and avatars, from the seed.
package standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class Directory implements UserManager, GroupManager, ProjectRoleManager, PermissionManager, GlobalPermissionManager,
        JiraAuthenticationContext, XsrfTokenGenerator, UserPreferencesManager, AvatarService {

    /** A seed user; its key is the lower-case user name. */
    public static final class StandInUser implements ApplicationUser, User {
        final Seed.User seed;

        StandInUser(Seed.User seed) {
            this.seed = seed;
        }

        @Override
        public String getKey() {
            // Jira keeps a key through renames, so there a key need not match the name.
            return seed.name.toLowerCase(Locale.ROOT);
        }

        @Override
        public String getUsername() {
            return seed.name;
        }

        @Override
        public String getName() {
            return seed.name;
        }

        @Override
        public String getDisplayName() {
            return seed.displayName;
        }

        @Override
        public User getDirectoryUser() {
            return this;
        }

        @Override
        public String toString() {
            return getKey();
        }
    }

    static final class StandInRole implements ProjectRole {
        private final Seed.Named seed;

        StandInRole(Seed.Named seed) {
            this.seed = seed;
        }

        @Override
        public Long getId() {
            return Long.valueOf(seed.id);
        }

        @Override
        public String getName() {
            return seed.name;
        }
    }

    static final class StandInGroup implements Group {
        private final String name;

        StandInGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private final Seed seed;
    private final Map<String, StandInUser> users = new LinkedHashMap<>();
    private final List<ProjectRole> roles = new ArrayList<>();
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();
    private final String secret = UUID.randomUUID().toString();
    String baseUrl;
    private I18n i18n;

    Directory(Seed seed, String baseUrl) {
        this.seed = seed;
        this.baseUrl = baseUrl;
        for (Seed.User user : seed.users) {
            StandInUser standInUser = new StandInUser(user);
            users.put(standInUser.getKey(), standInUser);
        }
        for (Seed.Named role : seed.roles) {
            roles.add(new StandInRole(role));
        }
    }

    void setI18n(I18n i18n) {
        this.i18n = i18n;
    }

    /** The seed user with this name and password, or null. */
    public StandInUser authenticate(String name, String password) {
        StandInUser user = users.get(name.toLowerCase(Locale.ROOT));
        return user != null && user.seed.password != null && user.seed.password.equals(password) ? user : null;
    }

    Group group(String name) {
        // A group that no seed user belongs to gives null here, whereas Jira finds an existing
        // group even with no members.
        return users.values().stream().anyMatch(u -> u.seed.groups.contains(name)) ? new StandInGroup(name) : null;
    }

    // --- UserManager

    @Override
    public ApplicationUser getUserByKey(String key) {
        return key == null ? null : users.get(key);
    }

    @Override
    public ApplicationUser getUserByName(String name) {
        return name == null ? null : users.get(name.toLowerCase(Locale.ROOT));
    }

    // --- GroupManager

    @Override
    public Collection<String> getGroupNamesForUser(String userName) {
        StandInUser user = users.get(userName.toLowerCase(Locale.ROOT));
        return user == null ? new ArrayList<>() : new ArrayList<>(user.seed.groups);
    }

    @Override
    public Collection<String> getUserNamesInGroup(String groupName) {
        return users.values().stream().filter(u -> u.seed.groups.contains(groupName)).map(StandInUser::getName)
                .collect(Collectors.toList());
    }

    // --- ProjectRoleManager

    @Override
    public Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(roles);
    }

    @Override
    public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        List<ProjectRole> result = new ArrayList<>();
        Seed.Project seedProject = project == null ? null
                : seed.projects.stream().filter(p -> p.id == project.getId()).findFirst().orElse(null);
        if (user == null || seedProject == null) {
            return result;
        }
        for (ProjectRole role : roles) {
            List<String> members = seedProject.roles.get(role.getName());
            // Membership counts only for users named in the seed role, whereas Jira also grants a
            // role to members of groups set as role actors.
            if (members != null && members.stream().anyMatch(m -> m.equalsIgnoreCase(user.getName()))) {
                result.add(role);
            }
        }
        return result;
    }

    // --- PermissionManager: every logged-in user browses, creates and deletes; role "Administrators" administers.

    @Override
    public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        if (user == null || project == null) {
            return false;
        }
        if (permission == ProjectPermissions.ADMINISTER_PROJECTS) {
            return getProjectRoles(user, project).stream().anyMatch(r -> "Administrators".equals(r.getName()));
        }
        return true;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user) {
        return issue != null && hasPermission(permission, issue.getProjectObject(), user);
    }

    @Override
    public boolean hasProjects(ProjectPermissionKey permission, ApplicationUser user) {
        // The permission argument is ignored and only the Administrators role counts, whereas Jira
        // checks the given permission in each project.
        return user != null && seed.projects.stream().anyMatch(p -> p.roles.getOrDefault("Administrators", new ArrayList<>())
                .stream().anyMatch(m -> m.equalsIgnoreCase(user.getName())));
    }

    // --- GlobalPermissionManager

    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        StandInUser standInUser = user == null ? null : users.get(user.getKey());
        if (standInUser == null) {
            return false;
        }
        // Every key but SYSTEM_ADMIN goes to admins and system admins, whereas Jira grants each
        // global permission to its own groups.
        return permission == GlobalPermissionKey.SYSTEM_ADMIN ? standInUser.seed.systemAdmin
                : standInUser.seed.admin || standInUser.seed.systemAdmin;
    }

    // --- JiraAuthenticationContext

    @Override
    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    @Override
    public boolean isLoggedInUser() {
        return loggedInUser.get() != null;
    }

    @Override
    public Locale getLocale() {
        // The locale is always English here, whereas Jira answers the logged-in user's locale
        // preference and falls back to the default locale.
        return Locale.ENGLISH;
    }

    @Override
    public I18nHelper getI18nHelper() {
        return i18n;
    }

    @Override
    public void setLoggedInUser(ApplicationUser user) {
        loggedInUser.set(user);
    }

    // --- XsrfTokenGenerator: one token per user, from a secret made at start.

    @Override
    public String generateToken() {
        ApplicationUser user = getLoggedInUser();
        try {
            // The token is a SHA-1 of the start-up secret and the user key, so each user keeps one
            // token until restart, whereas Jira keeps a random token in a cookie.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((secret + ":" + (user == null ? "" : user.getKey())).getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True only for the current user's own token. */
    @Override
    public boolean validateToken(HttpServletRequest request, String token) {
        return getLoggedInUser() != null && generateToken().equals(token);
    }

    // --- UserPreferencesManager

    @Override
    public ExtendedPreferences getExtendedPreferences(ApplicationUser user) {
        StandInUser standInUser = user == null ? null : users.get(user.getKey());
        // Only user.notify.own.changes can read true here and other keys read false, whereas Jira
        // returns whatever the user has set.
        return key -> standInUser != null && "user.notify.own.changes".equals(key) && standInUser.seed.notifyOwnChanges;
    }

    // --- AvatarService

    @Override
    public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        return URI.create(baseUrl + "/secure/useravatar?size=" + size.name().toLowerCase(Locale.ROOT) + "&ownerId=" + avatarUser.getKey());
    }
}
