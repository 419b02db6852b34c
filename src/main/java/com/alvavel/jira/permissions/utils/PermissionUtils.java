/*
 * Checks the logged-in user's global permissions, project and issue permissions, project roles and
 * the request's atl_token. Each check comes as a has/is method returning a boolean and a validate
 * method that throws RuntimeException("Unauthorized") when that boolean is false. Methods taking a
 * project or issue id look the object up and delegate to the overload that takes the object. A
 * null, zero, negative or unknown id, or having no logged-in user, gives false rather than an
 * error. Every lookup goes through ComponentAccessor at call time, so the class keeps no state
 * between calls.
 */
package com.alvavel.jira.permissions.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jfree.util.Log;

public class PermissionUtils {
    public static void validateIsJiraAdmin(){
        if (!isJiraAdmin()) {
            throw new RuntimeException("Unauthorized");
        }
    }

    /**
     * True for holders of either ADMINISTER or SYSTEM_ADMIN, so a system administrator passes
     * without ADMINISTER; isJiraSystemAdmin below accepts only SYSTEM_ADMIN.
     */
    public static boolean isJiraAdmin() {
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if(null == user) {
            return false;
        }

        GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
        return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user) ||
                globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
    }

    public static void validateIsJiraSystemAdmin(){
        if (!isJiraSystemAdmin()) {
            throw new RuntimeException("Unauthorized");
        }
    }

    public static boolean isJiraSystemAdmin() {
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if(null == user) {
            return false;
        }
        
        GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
        return globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
    }

    public static void validateIsProjectAdmin(Long projectId){
        if (!isProjectAdmin(projectId)) {
            throw new RuntimeException("Unauthorized");
        }
    }

    /**
     * Only a positive id of an existing project is checked against ADMINISTER_PROJECTS for that
     * project. For example, projectId 0 or -1 returns false without any lookup.
     */
    public static boolean isProjectAdmin(Long projectId) {
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if(null == user) {
            return false;
        }

        if (projectId != null && projectId >0) {
            ProjectManager pm = ComponentAccessor.getProjectManager();
            Project p = pm.getProjectObj(projectId);
            if (p == null) {
                return false;
            }

            PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
            return permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, p, user);
        }
        return false;        
    }

    /**
     * Unlike isProjectAdmin it needs no project: PermissionManager.hasProjects is true when the
     * user holds ADMINISTER_PROJECTS in at least one project.
     */
    public static boolean isAProjectAdmin(){
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if(null == user) {
            return false;
        }

        PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
        return permissionManager.hasProjects(ProjectPermissions.ADMINISTER_PROJECTS, user);
    }
    
    /**
     * Requires only a logged-in user and checks no permission.
     */
    public static void validateForLoggedIn() {
        if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null) {
            Log.error("User not logged in");
            throw new RuntimeException("Unauthorized");
        }
    }
    
    public static void validateAtlToken(HttpServletRequest req) {

        // The blank check runs before the array lookup below. A missing parameter therefore throws
        // Unauthorized, instead of failing on the null array that getParameterValues returns for
        // an absent name. The token is then checked against the request by the XsrfTokenGenerator
        // taken from the OSGi container, and a false result also throws.
        if (StringUtils.isBlank(req.getParameter("atl_token"))) {
            throw new RuntimeException("Unauthorized");
        }

        String token = req.getParameterValues("atl_token")[0];
        
        XsrfTokenGenerator tokenGenerator = ComponentAccessor.getOSGiComponentInstanceOfType(XsrfTokenGenerator.class);
        boolean authorised = tokenGenerator.validateToken(req, token);
        Log.info("TOKEN authed="+authorised);
        if (!authorised) {
            throw new RuntimeException("Unauthorized");            
        }
    }
        
    /**
     * Login is required for every method, but the token only for POST. For example, a GET or PUT
     * from a logged-in user passes without atl_token. The blank check here only adds a log line
     * before validateAtlToken repeats it.
     */
    public static void validateLoggedInUserWithAtlToken(HttpServletRequest req) {

        if (ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null) {
            Log.error("User not logged in");
            throw new RuntimeException("Unauthorized");
        }
        if ("POST".equalsIgnoreCase(req.getMethod())) {
            if (StringUtils.isBlank(req.getParameter("atl_token"))) {
                Log.error("ATL_TOKEN missing");
                throw new RuntimeException("Unauthorized");
            }
            validateAtlToken(req);
        }
    }



    /**
     * Validates the token for every method except GET, including PUT and DELETE.
     * validateGetParametersAtlToken below does the reverse, and validateParametersAtlToken checks
     * regardless of method.
     */
    public static void validateNonGetParametersAtlToken(HttpServletRequest req) {
        if (!"GET".equalsIgnoreCase(req.getMethod())) {
            validateAtlToken(req);
        }
    }    
    public static void validateGetParametersAtlToken(HttpServletRequest req) {
        if ("GET".equalsIgnoreCase(req.getMethod())) {
            validateAtlToken(req);
        }
    }    
    
    public static void validateParametersAtlToken(HttpServletRequest req) {
        validateAtlToken(req);
    }    
    
    public static void validateHasBrowseProject(Long projectId) {
        if (!hasBrowseProject(projectId)) {
            throw new RuntimeException("Unauthorized");
        }
    }

    public static void validateHasBrowseProject(Project p) {
        if (!hasBrowseProject(p)) {
            throw new RuntimeException("Unauthorized");
        }
    }

    /**
     * A null, zero or negative id, or one with no matching project, returns false before reaching
     * the Project overload. That overload again returns false when no user is logged in or the
     * project is null.
     */
    public static boolean hasBrowseProject(Long projectId) {
        if (projectId != null && projectId >0) {
            ProjectManager pm = ComponentAccessor.getProjectManager();
            Project p = pm.getProjectObj(projectId);
            if (p == null) {
                return false;
            }
            return hasBrowseProject(p);
        }
        return false;        
    }

    public static boolean hasBrowseProject(Project p) {
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if(null == user) {
            return false;
        }
        if (p == null) {
            return false;
        }

        PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
        return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, p, user);
    }

    public static void validateCreateIssue(Long projectId) {
        if (!hasCreateIssue(projectId)) {
            throw new RuntimeException("Unauthorized");
        }
    }

    public static boolean hasCreateIssue(Long projectId) {
        if (projectId != null && projectId >0) {
            ProjectManager pm = ComponentAccessor.getProjectManager();
            Project p = pm.getProjectObj(projectId);
            if (p == null) {
                return false;
            }
            return hasCreateIssue(p);
        }
        return false;        
    }

    /**
     * CREATE_ISSUES is checked at project level; the id overload above resolves the project
     * through ProjectManager first.
     */
    public static boolean hasCreateIssue(Project p) {
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if(null == user) {
            return false;
        }
        if (p == null) {
            return false;
        }

        PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
        return permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, p, user);
    }

    public static void validateHasDeleteIssue(Long issueId) {
        if (!hasDeleteIssue(issueId)) {
            throw new RuntimeException("Unauthorized");
        }
    }

    public static void validateHasDeleteIssue(Issue issue) {
        if (!hasDeleteIssue(issue)) {
            throw new RuntimeException("Unauthorized");
        }
    }

    public static boolean hasDeleteIssue(Long issueId) {
        if (issueId != null && issueId >0) {
            IssueManager im = ComponentAccessor.getIssueManager();
            Issue i = im.getIssueObject(issueId);
            if (i == null) {
                return false;
            }
            return hasDeleteIssue(i);
        }
        return false;        
    }

    /**
     * DELETE_ISSUES is checked against the issue itself, not its project; the id overload above
     * resolves the issue through IssueManager first.
     */
    public static boolean hasDeleteIssue(Issue issue) {
        final ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if(null == user) {
            return false;
        }
        if (issue == null) {
            return false;
        }

        PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
        return permissionManager.hasPermission(ProjectPermissions.DELETE_ISSUES, issue, user);
    }
    
    /**
     * Gathers the ids of all roles the user holds in the project and tests the requested id. For
     * example, a user with roles 10002 and 10100 asked about role 10100 gets true. The long
     * argument is boxed to Long for contains, matching the Long ids in the set.
     */
    public static boolean hasProjectRole(Project p, ApplicationUser user, long role) {


        final ProjectRoleManager prm = ComponentAccessor.getComponent(ProjectRoleManager.class);

        Collection<ProjectRole> uRoles= prm.getProjectRoles(user, p);


        Set<Long> roleMap = new HashSet<Long>();
        Iterator<ProjectRole> iter = uRoles.iterator();
        while (iter.hasNext()) {
            roleMap.add(iter.next().getId());
        }
        Log.info("User Roles = "+roleMap.toString());


        return roleMap.contains(role);
    }

    /**
     * Resolves the project by key and defers to the list overload.
     */
    public static boolean hasProjectRole(String projectKey, ApplicationUser user, List<Long> roles) {    	
    	return hasProjectRole(ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey),user,roles);
    }
    
    /**
     * True when the user holds any listed role, and false for a null or empty list. The loop never
     * stops early, so each role triggers its own role lookup and log line even after a match. For
     * example, roles [1, 2, 3] with a match on 1 still query 2 and 3.
     */
    public static boolean hasProjectRole(Project p, ApplicationUser user, List<Long> roles) {
        
        if (roles == null || roles.size() == 0) {
            return false;            
        }
        
        boolean hasARole=false;
        for (long role : roles) {
            hasARole |= hasProjectRole(p, user, role);
            Log.info("Check has Role = "+role+" = "+hasARole);
        }
        
        return hasARole;
    }

}
