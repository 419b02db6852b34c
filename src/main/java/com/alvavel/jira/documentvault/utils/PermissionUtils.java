/*
 * Request guards for the current user. The is methods report whether the logged-in user holds Jira
 * admin, system admin or project admin rights, and each validate method throws a RuntimeException
 * with the message Unauthorized when its check fails. The atl_token validators hand the request's
 * token to Jira's XsrfTokenGenerator and differ only in which HTTP methods they check.
 */
package com.alvavel.jira.documentvault.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jfree.util.Log;

/**
 * Utilities to determine permissions
 */
public class PermissionUtils {
    
    /**
     * Validate logged in user is a JIRA ADMINISTRATOR
     */
    public static void validateIsJiraAdmin() {
        if ( !isJiraAdmin() ) {
            throw new RuntimeException("Unauthorized");
        }
    }
    
    public static boolean isJiraAdmin() {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        
        if (user == null) {
            return false;
        }
        
        GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
        // Either global permission is enough, so system administrators pass this check too,
        // whereas isJiraSystemAdmin accepts only SYSTEM_ADMIN.
        return globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user) || 
                globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
    }
    
    /**
     * Validate logged in user is a JIRA SYSTEM ADMINISTRATOR
     */
    public static void validateIsJiraSystemAdmin() {
        if ( !isJiraSystemAdmin() ) {
            throw new RuntimeException("Unauthorized");
        }
    }
    
    public static boolean isJiraSystemAdmin() {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        
        if (user == null) {
            return false;
        }
        
        GlobalPermissionManager globalPermissionManager = ComponentAccessor.getGlobalPermissionManager();
        return globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user);
    }
    
    /**
     * Validate logged in user is a PROJECT ADMINISTRATOR
     * @param projectId
     */
    public static void validateIsProjectAdmin(Long projectId) {
        if (!isProjectAdmin(projectId)) {
            throw new RuntimeException("Unauthorized");
        }
    }
    
    public static boolean isProjectAdmin(Long projectId) {
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        if (user == null) {
            return false;
        }
        
        // A null, zero or negative id, or an id with no project behind it, returns false without
        // asking the permission manager.
        if ( projectId != null && projectId > 0L ) {
            ProjectManager pm = ComponentAccessor.getProjectManager();
            Project p = pm.getProjectObj(projectId);
            if ( p == null ) {
                return false;
            }

            PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
            return permissionManager.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, p, user);
        }
        return false;
    }
    
    /** Check for logged in user */
    public static void validateForLoggedIn() {
        // Anonymous requests are logged and refused.
        if ( ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null ) {
            Log.error("User not logged in");
            throw new RuntimeException("Unauthorized");
        }        
    }
    
    /** Validate atl token */
    public static void validateAtlToken(HttpServletRequest req) {
        // A missing or blank atl_token is refused before the token generator is asked.
        if ( StringUtils.isBlank(req.getParameter("atl_token"))) {
            throw new RuntimeException("Unauthorized");
        }
        
        // When the parameter appears several times, only its first value is checked.
        final String token = req.getParameterValues("atl_token")[0];
        XsrfTokenGenerator tokenGenerator = ComponentAccessor.getOSGiComponentInstanceOfType(XsrfTokenGenerator.class);
        // The token must be the one generated for the current user, otherwise the request is
        // refused.
        boolean authorised = tokenGenerator.validateToken(req, token);
        Log.info("TOKEN authed=" + authorised);        
        if ( !authorised ) {
            throw new RuntimeException("Unauthorized");
        }        
    }
    
    /**
     * Validate that a user is logged in and that POST requests carry a valid atl_token
     */
    public static void validateLoggedInUserWithAtlToken( HttpServletRequest req ) {
        
        if ( ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser() == null ) {
            Log.error("User not logged in");
            throw new RuntimeException("Unauthorized");
        }
        // Only POST needs a token here, so GET, PUT and other methods pass on login alone;
        // validateNonGetParametersAtlToken, by contrast, demands a token for every method but GET.
        if ( "POST".equalsIgnoreCase(req.getMethod()) ) {
            if ( StringUtils.isBlank(req.getParameter("atl_token"))) {
                Log.error("ATL_TOKEN missing");
                throw new RuntimeException("Unauthorized");
            }
            validateAtlToken(req);
        }
    }
    
    /**
     * Validate the atl_token for requests that are not GET methods
     * 
     * @param req
     */
    public static void validateNonGetParametersAtlToken( HttpServletRequest req ) {
    
        if ( !"GET".equalsIgnoreCase(req.getMethod()) ) {
            validateAtlToken(req);
        }
    }
    
    /**
     * The reverse of the method above: it checks the token only on GET requests and lets other
     * methods through.
     */
    public static void validateGetParametersAtlToken( HttpServletRequest req ) {
    
        if ( "GET".equalsIgnoreCase(req.getMethod()) ) {
            validateAtlToken(req);
        }
    }
    
    /**
     * Checks the token for every HTTP method.
     */
    public static void validateParametersAtlToken( HttpServletRequest req ) {
        validateAtlToken(req);
    }
    
}
