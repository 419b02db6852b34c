/*
 * Formats byte counts with localized size labels, extracts [~user] mentions from comment text,
 * decides whether a user may see the document vault on an issue, and sends ad hoc email
 * notifications about vault file changes. getValidMentionedUsers takes the mentions from
 * getMentionsUsers and keeps only those that pass canUserSeeDocumentVault. sendNotification takes
 * such a list as notifyUsers: it replaces those mentions with display names and adds the users as
 * recipients. The size labels are cached in static fields on first use, so they stay in the
 * language of whichever user first reaches formatSize. Failures inside sendNotification are logged
 * and never reach the caller.
 */
package com.alvavel.jira.documentvault.utils;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.rest.json.beans.NotificationJsonBean;
import com.atlassian.jira.issue.fields.rest.json.beans.UserJsonBean;
import com.atlassian.jira.notification.AdhocNotificationService;
import com.atlassian.jira.notification.AdhocNotificationServiceImpl;
import com.atlassian.jira.notification.NotificationBuilder;
import com.atlassian.jira.rest.api.util.ErrorCollection;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.mail.MailFactory;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.GroupScopes;
import com.alvavel.jira.documentvault.ao.VaultGroup;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * General utilities
 */
public class GeneralUtils {
    
    private static final Logger LOG = Logger.getLogger(GeneralUtils.class);
    
    /**
     * Binary units where each step multiplies by 1024, so MEGABYTE is 1048576 and GIGABYTE
     * 1073741824 bytes; they are doubles so that size / KILOBYTE keeps its fraction instead of
     * truncating.
     */
    private static final double KILOBYTE = 1024;
    private static final double MEGABYTE = 1024 * KILOBYTE;
    private static final double GIGABYTE = 1024 * MEGABYTE;
    
    /**
     * Localized label templates in which formatSize replaces {0} with the number; they stay null
     * until loadI18nText fills them and are never reset afterwards.
     */
    private static volatile String GB_TEXT = null;
    private static String MB_TEXT = null;
    private static String KB_TEXT = null;
    
    /**
     * Only GB_TEXT is tested, which works because it is assigned last, after the other two labels.
     */
    private static void loadI18nText() {
        if ( GB_TEXT == null ) {
            I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
            MB_TEXT = i18n.getText("upload.megabyte");
            KB_TEXT = i18n.getText("upload.kilobyte");
            GB_TEXT = i18n.getText("upload.gigabyte");
        }
    }

    /**
     * Picks the largest unit whose value reaches 1 and prints it with at most two decimals. For
     * example, 1536 bytes gives k = 1.5 with m below 1, so the kilobyte label gets 1.5, while
     * 3221225472 bytes gives g = 3, so the gigabyte label gets 3. Sizes under one kilobyte stay in
     * kilobytes: 0 bytes shows as 0 and 100 bytes as 0.1.
     */
    public static String formatSize(long size) {
        loadI18nText();
        
        double k = size / KILOBYTE;
        double m = size / MEGABYTE;
        double g = size / GIGABYTE;
        
        // The pattern 0.## drops trailing zeros, so 2.50 prints as 2.5 and 2.00 as 2.
        final DecimalFormat dec = new DecimalFormat("0.##");
        dec.setMaximumFractionDigits(2);
      
        String strSize;
        if (g >= 1) {
            strSize = GB_TEXT.replace("{0}", dec.format(g));
        } else if (m >= 1) {
            strSize = MB_TEXT.replace("{0}", dec.format(m));
        } else {
            strSize = KB_TEXT.replace("{0}", dec.format(k));
        }
        return strSize;
    }
    
    /** Get the list of mentioned users */
    public static List<String> getMentionsUsers(String str) {
        // A set collapses repeated mentions, so [~ann] written twice yields one entry, and the
        // returned list has no defined order.
        Set<String> mUsers = new HashSet<>();
        if (StringUtils.isNotBlank(str)) {
            // Matches [~ followed by any characters other than ] up to the closing bracket and
            // captures the inner text; for "see [~jdoe] now" the capture is jdoe, and [~] captures
            // an empty string.
            Pattern p = Pattern.compile("\\[~([^\\]]*)\\]");
            if (p != null) {
                Matcher m = p.matcher(str);
                if (m != null) {
                    while (m.find()) {
                        String group = m.group(1);
                        if (group != null) {
                            mUsers.add(group);
                        }
                    }
                }
            }
        }
        
        // Blank or null input skips matching and returns an empty list.
        return new ArrayList<>(mUsers);
    }
    
    /** Check if document vault is visible in issue panel */
    public static boolean isDvInIssuePanel(AoService ao) {
        // True only when the visibilityOnIssueTab parameter equals ATTACH exactly; ATTACH is also
        // passed as the fallback value.
        return "ATTACH".equals(ao.getParameterValue(
                "visibilityOnIssueTab",
                "ATTACH"));
    }
    
    /** Can user see document vault on issue panel */
    public static boolean canUserSeeDocumentVault(
            final LicenseUtil licenseUtil, final VaultAccessUtil grUtil,
            final AoService ao, final PluginSettings ps, 
            final ApplicationUser user, final Issue issue) {
        // Checks run in order: a license and a non-null user, then vault access for the issue,
        // then whether the vault is active for the issue's project and issue type, and last the
        // optional toggle field; any failed step leaves the result false.
        boolean canUserSeeVault = false;
        if (licenseUtil.isLicensed() && user != null) {
            if (grUtil.userCanAccessDocumentVault(issue, user).getHasAccess()) {
                /*
                We can show the vault
                - if toggleVisibilityOnIssueTab is not set, or
                - if toggleVisibilityOnIssueTab is set and toggleField is empty or not found, or
                - if the toggle field value is not "yes", or
                - if the toggle field value is "yes" and user is in toggle access group
                */
                
                // See if project is active on plugin for issue type
                canUserSeeVault = Constants.isActiveForProjectValid(
                        ps,
                        ao, 
                        issue.getProjectObject().getKey(),
                        issue.getIssueType().getId());
                if ( !canUserSeeVault ) {
                    return false;
                }

                // The toggle can only narrow access. When the configured custom field reads yes in
                // any letter case, the answer becomes membership in the project's toggle access
                // group; a blank field id, an unknown field, an empty value or any other value
                // keeps the earlier true.
                if (ao.getParameterBooleanValue("toggleVisibilityOnIssueTab")) {
                    String cfField = ao.getParameterValue("toggleField", "");
                    if (StringUtils.isNotBlank(cfField)) {
                        // toggle field is set - get value
                        CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(cfField);
                        if ( cf != null ) {
                            // A value that is not a String, such as a select list's option, is read as its text.
                            String val = Objects.toString(cf.getValue(issue), null);
                            if (val != null) {
                                if ("yes".equalsIgnoreCase(val)) {
                                    canUserSeeVault = grUtil.isInToggleAccessGroup(
                                            issue.getProjectObject(), user);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return canUserSeeVault;
    }
    
    /** Get users that can be notified */
    public static List<ApplicationUser> getValidMentionedUsers(
            final LicenseUtil licenseUtil, final VaultAccessUtil grUtil, 
            final AoService ao, final PluginSettings ps,
            final Issue issue, final String comment) {
        // Resolves each distinct mention to a user and keeps only those who pass
        // canUserSeeDocumentVault for this issue. Unknown usernames and users without access go to
        // the not-notified log text, and a null comment returns an empty list.
        List<ApplicationUser> notifyUsers = new ArrayList<>();

        if ( comment != null ) {
            String usersToNotify = "";
            String usersNotNotified = "";
            List<String> mUsers = GeneralUtils.getMentionsUsers(comment);
            for (String username : mUsers) {
                // An exception for one username is swallowed so the remaining mentions are still
                // checked, and that username appears in neither log list.
                try {
                    ApplicationUser u = UserUtils.getUser(username);
                    if ( u != null ) {
                        if ( canUserSeeDocumentVault(licenseUtil, grUtil, ao, ps, u, issue) ) {
                            notifyUsers.add(u);
                            usersToNotify += (usersToNotify.length() == 0 ? "" : ", ") + u.getUsername();
                        } else {
                            usersNotNotified += (usersNotNotified.length() == 0 ? "" : ", ") + u.getUsername();
                        }
                    } else {
                        usersNotNotified += (usersNotNotified.length() == 0 ? "" : ", ") + username;
                    }
                } catch(Exception e) {
                    // Ignored
                }
            }
            LOG.info("USER NOTIFIED: " + usersToNotify + ", NOT NOTIFIED: " + usersNotNotified);
        }
        
        return notifyUsers;
    }
    
    /**
     * Renders the HTML and text email templates for a vault file change. They go to the read-write
     * group members, the read-only group members and the given users, merged into one list, plus
     * the assignee when notifyAssignee is set. All exceptions, including the mail-disabled and
     * missing-SMTP checks, are caught at the end and only logged.
     */
    public static void sendNotification(
            final AoService ao, final ApplicationProperties ap,
            final AdhocNotificationService notificationService,
            final Issue issue, 
            final String filename, final String comment,
            final boolean notifyRwUsers, final boolean notifyRoUsers,
            final boolean notifyAssignee,
            final List<ApplicationUser> notifyUsers,
            final boolean hasAttachment, final boolean isUpdate 
            ) {
        try {
            JiraAuthenticationContext ac = ComponentAccessor.getJiraAuthenticationContext();
            Map<String, Object> context = new HashMap<>();
            context.put("jiraHome", ap.getBaseUrl(UrlMode.CANONICAL));
            // The logged-in user is the sender; with no logged-in user the next line throws, and
            // the notification is abandoned through the catch block.
            ApplicationUser user = ac.getLoggedInUser();
            context.put("displayName", user.getDisplayName());
            context.put("userKey", user.getKey());
            I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
            context.put("attachmentText", i18n.getText("issue.field.attachment"));
            context.put("changeByText", i18n.getText("template.change.by"));
            context.put("commentText", i18n.getText("issue.field.comment"));
            context.put("fileName",  filename);
            // Only mentions of users in notifyUsers become display names: [~jdoe] turns into
            // jdoe's display name if jdoe was kept, while filtered-out mentions stay as written.
            String comm = comment;
            if (notifyUsers != null) {
                for (ApplicationUser u : notifyUsers) {
                    comm = StringUtils.replace(comm, 
                            "[~" + u.getName() + "]", 
                            u.getDisplayName());
                }
            }
            context.put("comment", StringUtils.isNotBlank(comm) ? comm : "");
            context.put("assigneeText", i18n.getText("issue.field.assignee"));
            // Unassigned issues show the localized unassigned text; otherwise an HTML profile link
            // is built with the assignee's key and display name escaped by escapeHtml4.
            context.put("assignee", issue.getAssignee() == null
                    ? i18n.getText("admin.assignee.type.unassigned")
                    : "<a class=\"user-hover\" rel=\"" + StringEscapeUtils.escapeHtml4(issue.getAssignee().getKey()) + "\" id=\"email_"
                                + StringEscapeUtils.escapeHtml4(issue.getAssignee().getKey()) + "\" href=\""
                                + ap.getBaseUrl(UrlMode.CANONICAL) + "/secure/ViewProfile.jspa?name="
                                + StringEscapeUtils.escapeHtml4(issue.getAssignee().getKey()) + "\" style=\"color:#3b73af;color:#3b73af;text-decoration:none\""
                                + " target=\"_blank\">" + StringEscapeUtils.escapeHtml4(issue.getAssignee().getDisplayName()) + "</a>"
                    );
            context.put("hasAttachment", hasAttachment);
            
            String html = ComponentAccessor.getVelocityManager()
                    .getBody("/templates/com.alvavel.jira.documentvault/emails/", "fileAttached-html.vm", 
                    context);
            String text = ComponentAccessor.getVelocityManager()
                    .getBody("/templates/com.alvavel.jira.documentvault/emails/", "fileAttached-text.vm", 
                    context);
            
            NotificationJsonBean request = new NotificationJsonBean();
            request.setHtmlBody(html);
            request.setTextBody(text);
            // For issue ABC-1 with summary Report and isUpdate true, the subject is (ABC-1), the
            // uppercased update text, a dash, then Report; without isUpdate it is just (ABC-1)
            // Report.
            request.setSubject("(" + issue.getKey() + ") " + (isUpdate ? i18n.getText("common.forms.update").toUpperCase() + " - " : "") + issue.getSummary());

            // Watchers, reporter and voters are switched off, so only the explicit user list and,
            // when requested, the assignee receive the mail.
            NotificationJsonBean.ToJsonBean to = request.getTo();
            to.setWatchers(false);
            to.setReporter(false);
            to.setAssignee(notifyAssignee);
            to.setVoters(false);

            GroupManager gMgr = ComponentAccessor.getGroupManager();
            // A set, so a person who is in several vault groups and also mentioned is listed only
            // once.
            Set<String> nameSet = new HashSet<>();
            VaultGroup[] vags;
            if ( notifyRwUsers ) {
                vags = ao.getVaultAccessGroups(GroupScopes.READ_WRITE.toString());
                if ( vags != null && vags.length > 0 ) {
                    for( VaultGroup vag : vags ) {
                        Collection<String> names = gMgr.getUserNamesInGroup(vag.getAccessGroup());
                        for ( String name : names ) {
                            nameSet.add(name);
                        }
                    }
                }
            }
            if ( notifyRoUsers ) {
                vags = ao.getVaultAccessGroups(GroupScopes.READ_ONLY.toString());
                if ( vags != null && vags.length > 0 ) {
                    for( VaultGroup vag : vags ) {
                        Collection<String> names = gMgr.getUserNamesInGroup(vag.getAccessGroup());
                        for ( String name : names ) {
                            nameSet.add(name);
                        }
                    }
                }
            }
            if ( notifyUsers != null && notifyUsers.size() > 0 ) {
                for( ApplicationUser u : notifyUsers) {
                    nameSet.add(u.getName());
                }
            }
            
            // If no notifications for user changes, remove user from nameSet
            Preferences up = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(user);
            // The acting user is dropped from the collected names unless their
            // user.notify.own.changes preference is on.
            if ( nameSet.size() > 0 && !up.getBoolean("user.notify.own.changes")) {
                if ( nameSet.contains(user.getName()) ) {
                   nameSet.remove(user.getName());
                }
            }
            
            // Sending still goes ahead with an empty name set when notifyAssignee is true, because
            // the assignee is requested through the to bean.
            if ( nameSet.size() > 0 || notifyAssignee ) {
                String msg = "Sending notifications to ";
                for (String name : nameSet) {
                    UserJsonBean ujb = new UserJsonBean();
                    ujb.setName(name);
                    to.getUsers().add(ujb);
                    msg += name + ", ";
                }
                LOG.info(msg);

                 // Sending disabled?
                if (MailFactory.getSettings().isSendingDisabled()) {
                    throw new Exception(i18n.getText("rest.error.outgoing.mail.disabled"));
                }

                // No SMTP?
                if (MailFactory.getServerManager().getDefaultSMTPMailServer() == null) {
                    throw new Exception(i18n.getText("rest.error.no.smtp.defined"));
                }

                ErrorCollection errors = ErrorCollection.of();
                ServiceOutcome<NotificationBuilder> notificationBuilder = AdhocNotificationServiceImpl.makeBuilder(
                        notificationService.makeBuilder(),
                        request, i18n);
                if (!notificationBuilder.isValid()) {
                    errors.addErrorCollection(notificationBuilder.getErrorCollection());
                }

                // Validation runs against the sender and the issue; if it fails, its error
                // messages are joined with " | " into the logged exception and nothing is sent.
                AdhocNotificationService.ValidateNotificationResult result = notificationService.validateNotification(notificationBuilder.getReturnedValue(), user, issue);

                if (!result.isValid()) {
                    throw new Exception(StringUtils.join(result.getErrorCollection().getErrorMessages(), " | "));
                }

                notificationService.sendNotification(result);
            } else {
                LOG.info("No notifications sent");
            }
        } catch(Exception e) {
            // Log error
            e.printStackTrace();
            LOG.error(e);
        }
    }
}
