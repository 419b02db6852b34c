package com.alvavel.jira.documentvault.rest;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.I18nHelper;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.rest.containers.GenericResponse;

import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Rest interface for checking file extensions against the configured black and white lists
 *
 *
 */
@Path("/check")
public class ExtensionRestInterface {

    /**
     * Each list entry is a regular expression matched against the whole extension, ignoring case;
     * for example, "pdf" matches "PDF" but "pd" does not match "pdf".
     */
    public static final int REGEXP_FLAGS = Pattern.CASE_INSENSITIVE
            | Pattern.UNICODE_CASE
            | Pattern.DOTALL
            | Pattern.MULTILINE;
    private final static Logger LOG = Logger.getLogger(ExtensionRestInterface.class);
    private final AoService ao;
    private final I18nHelper i18n;
    private final JiraAuthenticationContext jac;

    /**
     * The i18n helper is fetched once here from the first context.
     */
    public ExtensionRestInterface(JiraAuthenticationContext jiraAuthenticationContext, AoService ao, JiraAuthenticationContext jac) {
        this.ao = ao;
        this.i18n = jiraAuthenticationContext.getI18nHelper();
        this.jac = jac;
    }

    @GET
    @Path("/extensions")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.APPLICATION_JSON})
    public Response checkExtensions(
            @QueryParam("filenames") String filenames) {
        // Anonymous callers get 401 with no body. Logged-in callers always get 200, and
        // checkSuccessful carries the outcome.
        if (jac.getLoggedInUser() != null) {
            GenericResponse response = new GenericResponse();
            response.checkSuccessful = true;
            if (StringUtils.isBlank(filenames)) {
                response.checkSuccessful = false;
                response.errorMessage = getText("manageattachments.no.attachments.notification");
            } else {
                String invalidName = getInvalidNameFromBlacklistWhitelist(ao, filenames);
                if (invalidName != null) {
                    response.checkSuccessful = false;
                    // The message's format placeholder receives the first offending name,
                    // lowercased.
                    response.errorMessage = String.format(getText("documentvault.fileTypeHasToBeOneOfFollowing"), invalidName);
                }
            }

            return Response.ok(response).build();
        } else {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }

    /**
     * Checks if the file extensions of each filename in the given comma separated list
     * is valid with the black and white lists
     *
     * @param ao - the access object
     * @param filenames - a comma separated string of filenames
     * @return - the first name that found that is invalid in the list and null if all valid
     */
    public static String getInvalidNameFromBlacklistWhitelist(AoService ao, String filenames) {
        String invalidName = null;
        String blacklist = ao.getParameterValue("extensionBlacklist", "");
        String whitelist = ao.getParameterValue("extensionWhitelist", "");
        boolean exclBlankExtns = ao.getParameterBooleanValue("excludeBlankExtensions");
        // Names are lowercased and split on commas, and blank entries are skipped. For example,
        // "Report.PDF,notes" gives "report.pdf" and "notes".
        String parts[] = filenames.toLowerCase().split(",");

        boolean result = true;
        // Stops at the first invalid name.
        for (int i = 0; result && i < parts.length; i++) {
            String part = parts[i];
            if (StringUtils.isNotBlank(part)) {

                int dot = part.lastIndexOf('.');
                // With no dot, dot is -1, so the whole name becomes the extension; "notes" gives
                // "notes". "archive.tar.gz" gives "gz", and "name." gives an empty extension.
                String ext = part.substring(dot + 1);

                boolean whiteListIt = blankOrAtLeastOneExprMatchString(whitelist, ext);
                boolean blackListIt = notBlankOrAtLeastOneExprMatchString(blacklist, ext);

                // A name is valid when it passes the whitelist and does not match the blacklist.
                // It must also have a non-empty extension after a dot, unless blank extensions are allowed.
                result = whiteListIt && !blackListIt && (dot != -1 && !ext.isEmpty() || !exclBlankExtns);

                if (!result) // if invalid
                    invalidName = part;
            }
        }

        return invalidName;
    }

    /**
     * Returns true if the given comma separated expression list is blank or
     * at least one expression matches the given string.
     */
    public static boolean blankOrAtLeastOneExprMatchString(String strList, String key) {
        boolean matchFound = false;
        int listSize = 0;
        if (StringUtils.isNotBlank(strList)) {
            String list[] = strList.split(",");

            listSize = list.length;
            matchFound = patternMatchesAtLeastOnce(key, list);
        }
        // listSize is 0 only for a blank list, because splitting non-blank text yields at least
        // one element. A blank whitelist lets every extension through.
        return listSize == 0 ? true : matchFound;
    }

    /**
     * Returns true if the given comma separated expression list is not blank and
     * at least one expression matches the given string.
     */
    public static boolean notBlankOrAtLeastOneExprMatchString(String strList, String key) {
        boolean matchFound = false;
        int listSize = 0;
        if (StringUtils.isNotBlank(strList)) {
            String list[] = strList.split(",");

            listSize = list.length;
            matchFound = patternMatchesAtLeastOnce(key, list);
        }
        // A blank blacklist blocks nothing.
        return listSize == 0 ? false : matchFound;
    }

    public static boolean patternMatchesAtLeastOnce(String key, String list[]) {
        boolean matchFound = false;
        for (int i = 0; i < list.length; i++) {
            String expr = list[i];
            // Entries are neither trimmed nor escaped, so a space after a comma becomes part of
            // the pattern. An invalid expression throws PatternSyntaxException.
            if (Pattern.compile(expr, REGEXP_FLAGS).matcher(key).matches()) {
                matchFound = true;
            }
        }
        return matchFound;
    }

    public String getText(String key) {
        return i18n.getText(key);
    }

}
