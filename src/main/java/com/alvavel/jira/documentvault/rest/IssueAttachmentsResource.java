/*
 * REST resource under /attachments that manages Document Vault files and Jira attachments for
 * single issues and for whole projects. Each bulk operation (archive, delete, convert) checks
 * permission on the request thread and stores a start time and status message in static volatile
 * fields. It then runs on a single-thread executor and returns at once, while a matching progress
 * endpoint polls those fields until they are more than 300 seconds old. Archiving copies files
 * into a timestamped folder under the attachments directory, deletion removes files, vault records
 * and emptied folders, and conversion turns vault records into Jira attachments. The per-item
 * endpoints delete one attachment or edit a vault comment after checking vault access for the
 * issue.
 */
package com.alvavel.jira.documentvault.rest;

import com.atlassian.core.util.FileUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentStore;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.notification.AdhocNotificationService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.web.util.AttachmentException;
import com.atlassian.plugins.rest.common.multipart.MultipartConfig;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.ApplicationProperties;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.DVParameter;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.components.DocumentVaultManager;
import com.alvavel.jira.documentvault.components.DocumentVaultManagerImpl;
import com.alvavel.jira.documentvault.rest.containers.GenericResponse;
import com.alvavel.jira.documentvault.types.Constants;
import com.alvavel.jira.documentvault.utils.ExceptionUtil;
import com.alvavel.jira.documentvault.utils.GeneralUtils;
import com.alvavel.jira.documentvault.utils.LicenseUtil;
import com.alvavel.jira.documentvault.utils.PermissionUtils;
import com.alvavel.jira.documentvault.utils.VaultAccessUtil;
import com.alvavel.jira.pluginproperties.util.PluginSettings;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.ofbiz.core.entity.jdbc.SQLProcessor;

import webwork.config.Configuration;

/**
 * Anonymous access is allowed for the whole class, so each endpoint makes its own permission check
 * where it has one: project admin for archive and delete, Jira admin for conversion, and vault
 * read-write access for single-item changes. The count and progress endpoints check none.
 */
@Path("/attachments")
@AnonymousAllowed
@Produces(MediaType.APPLICATION_JSON)
public class IssueAttachmentsResource {
    private static final Logger LOG = Logger.getLogger(IssueAttachmentsResource.class);

    private final JiraAuthenticationContext authContext;
    private final IssueManager issueManager;
    private final AoService ao;
    private final DocumentVaultManager documentVaultManager;
    private final AttachmentManager attachmentManager;
    private final AdhocNotificationService notificationService;
    private final LicenseUtil licenseUtil;
    /**
     * Vault access checks; its read-write flag gates canAccessVault, and it is passed to the
     * mention lookup in updateComment.
     */
    private final VaultAccessUtil grUtil;
    private final PluginSettings ps;
    private final ApplicationProperties ap;
    private final IssueUpdater issueUpdater;
    /**
     * Root for building both the archive folder path and the stored vault file paths.
     */
    private final JiraHome jiraHome;

    /**
     * All collaborators are injected, though the background tasks also fetch some components
     * through ComponentAccessor on the worker thread.
     */
    public IssueAttachmentsResource(AoService ao,
                                    DocumentVaultManager documentVaultManager,
                                    JiraAuthenticationContext authContext,
                                    IssueManager issueManager,
                                    LicenseUtil licenseUtil,
                                    VaultAccessUtil grUtil,
                                    PluginSettings ps,
                                    AttachmentManager attachmentManager,
                                    ApplicationProperties ap,
                                    AdhocNotificationService notificationService,
                                    IssueUpdater issueUpdater,
                                    JiraHome jiraHome) {
        this.ao = ao;
        this.documentVaultManager = documentVaultManager;
        this.attachmentManager = attachmentManager;
        this.authContext = authContext;
        this.issueManager = issueManager;
        this.licenseUtil = licenseUtil;
        this.grUtil = grUtil;
        this.ps = ps;
        this.ap = ap;
        this.notificationService = notificationService;
        this.issueUpdater = issueUpdater;
        this.jiraHome = jiraHome;
    }

    /**
     * Start times of the last convert, archive and delete runs, in epoch milliseconds; zero means
     * that kind of run has not started since the class loaded. They are static, so every instance
     * and request shares one slot per operation, and a new run replaces the previous run's status.
     */
    private static volatile long convertStart = 0;
    private static volatile long archiveStart = 0;
    private static volatile long deleteStart = 0;
    /**
     * Status text written by the worker threads and read by the progress endpoints; volatile so a
     * polling request sees the latest string the task assigned.
     */
    private static volatile String convertMessage = "";
    private static volatile String archiveMessage = "";
    private static volatile String deleteMessage = "";

    /**
     * Returns the vault attachment count straight from the AO service; neither the request nor the
     * token parameter is read here.
     */
    @GET
    @Path("/count")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @RequiresXsrfCheck
    public Response countAttachments(@Context HttpServletRequest hsr,
                                    @QueryParam("atl_token") final String token)
            throws AttachmentNotFoundException, com.atlassian.jira.exception.RemoveException,
            DataAccessException {

        return Response.ok(ao.getVaultAttachmentCount()).build();
    }


    /**
     * Polled by the client while an archive runs.
     */
    @GET
    @Path("/archiveProgress")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @RequiresXsrfCheck
    public Response archiveProgress(@Context HttpServletRequest hsr)
            throws AttachmentNotFoundException, com.atlassian.jira.exception.RemoveException,
            DataAccessException {

        // Blank when no archive has started or the start is more than 300 whole seconds ago; the
        // division truncates, so 300999 ms gives 300 and still shows the message, while 301000 ms
        // gives 301 and blanks it.
        return Response.ok( archiveStart==0 ? "" :
                (System.currentTimeMillis() - archiveStart) / 1000 > 300 ? "" : archiveMessage ).build();

    }


    /**
     * Starts a background copy of a project's vault files, and optionally its Jira attachments,
     * into a new archive folder, and returns an empty GenericResponse without waiting; progress is
     * read through archiveProgress.
     */
    @POST
    @Path("/archiveAttachments")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @RequiresXsrfCheck
    public Response archiveAttachments(@FormParam("projectKey") final String projectKey,
                                      @FormParam("includeJiraAttachments") final boolean includeJiraAttachments)
            throws AttachmentNotFoundException, com.atlassian.jira.exception.RemoveException,
            DataAccessException {

        LOG.info("projectKey=" + projectKey);
        // Unknown project keys are also refused here, because isAdminOfProject returns false when
        // the project is not found.
        if (!isAdminOfProject(projectKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // Set before the task is submitted, so an immediate poll already sees the processing text
        // instead of an older run's result.
        archiveStart = System.currentTimeMillis();
        archiveMessage = "Processing: ...";

        // A fresh executor per request; calling shutdown right after submit lets the one task
        // finish and then ends its thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.submit(new Runnable() {

            public void run() {
                try {
                    int count = 0;
                    int processed = 0;
                    // Ordered by issue, so all files of one issue arrive together, which the
                    // per-issue folder switch below depends on.
                    VaultFileAttachment[] vfa = ao.getVaultAttachmentByProjectOrderByIssue(projectKey);
                    AttachmentManager am = ComponentAccessor.getAttachmentManager();
                    List<Long> jAttachIds = new ArrayList<>();
                    List<Long> jIssueNums = new ArrayList<>();

                    if (includeJiraAttachments) {
                        // Fills the two parallel lists, so that index i holds an attachment id and
                        // the number of the issue it belongs to.
                        getJiraAttachmentIds(jAttachIds, jIssueNums, projectKey);
                    }

                    // Reports that nothing was found only when both sources are empty; when Jira
                    // attachments are excluded, their empty list does not count.
                    if ((vfa == null || vfa.length == 0) && (!includeJiraAttachments || jAttachIds.size() == 0)) {
                        archiveMessage = "No Document Vault" + (includeJiraAttachments ? " or Jira" : "") +
                                " attachments found for the project " + projectKey;
                    } else {
                        long startTime = System.currentTimeMillis();

                        String lastIssueKey = null;
                        Set<String> fileNameSet = null;
                        String iDir = null;
                        String failedCopies = "";
                        // The current time is split into fields for a folder name made of the
                        // project key, year, month, day, hour, minute, second and a four-digit
                        // millisecond part (7 ms becomes 0007), so runs in different milliseconds
                        // get distinct folders.
                        DateTime dt = new DateTime();
                        int y = dt.getYear();
                        int m = dt.getMonthOfYear();
                        int d = dt.getDayOfMonth();
                        int hr = dt.getHourOfDay();
                        int mi = dt.getMinuteOfHour();
                        int se = dt.getSecondOfMinute();
                        int ss = dt.getMillisOfSecond();

                        String directory = projectKey + "_" + String.format("%04d%02d%02d_%02d%02d%02d_%04d",
                                y, m, d, hr, mi, se, ss);

                        // Chained assignment: both variables hold the full path inside the
                        // DVArchive folder of the attachments directory. archiveDir keeps it
                        // without a trailing separator for the final message, while directory gets
                        // one appended below.
                        String archiveDir = directory = jiraHome.getHome() + DocumentVaultManagerImpl.SEPARATOR +
                                AttachmentPathManager.ATTACHMENTS_DIR + DocumentVaultManagerImpl.SEPARATOR +
                                "DVArchive" + DocumentVaultManagerImpl.SEPARATOR + directory;
                        File archiveFile = new File(directory);
                        // mkdirs also creates DVArchive and any other absent parent folders along
                        // with the run folder.
                        archiveFile.mkdirs();

                        directory += DocumentVaultManagerImpl.SEPARATOR;

                        for (VaultFileAttachment fa : vfa) {
                            // On a new issue key a fresh name set is started and the issue's
                            // subfolder is created; names only need to be unique within one issue
                            // folder.
                            if (!fa.getIssueKey().equals(lastIssueKey)) {
                                lastIssueKey = fa.getIssueKey();
                                fileNameSet = new HashSet<>();
                                iDir = directory + fa.getIssueKey();
                                File iDirFile = new File(iDir);
                                iDirFile.mkdir();
                                iDir += DocumentVaultManagerImpl.SEPARATOR;
                            }

                            // Path of the stored vault file, built from the home directory, the
                            // record, its file name, the project and the issue key.
                            File existingFile = new File(DocumentVaultManagerImpl.getAttachmentDirectoryAndName(
                                    jiraHome, fa, fa.getFileName(), projectKey, fa.getIssueKey()));

                            if (existingFile.exists()) {
                                String newFileName = fa.getFileName();

                                // Resolves duplicate names within one issue. With a.pdf already
                                // taken the result is a.pdf_2; with a.pdf and a.pdf_2 taken, the
                                // a.pdf_2 check fails, a moves to 3 and the name becomes a.pdf_3.
                                // The suffix goes after the extension.
                                int a = 2;
                                while (fileNameSet.contains(newFileName)) {
                                    if (!fileNameSet.contains(newFileName + "_" + a))
                                        newFileName += "_" + a;
                                    a++;
                                }

                                fileNameSet.add(newFileName);

                                LOG.info("Copying " + fa.getIssueKey() + " " + fa.getFileName() + " to " + iDir);

                                try {
                                    FileUtils.copyFile(existingFile, new File(iDir + newFileName));
                                } catch (IOException e1) {
                                    // A failed copy is recorded and the loop moves on, so one bad
                                    // file does not stop the archive.
                                    failedCopies += (ExceptionUtil.getMessage(e1) + "-" + (StringUtils.isBlank(failedCopies) ? "" : ", ") + fa.getFileName() + " (" + fa.getIssueKey() + ")\n");
                                    LOG.info(ExceptionUtil.getMessageAndStack(e1));
                                }
                            } else {
                                // Source files that do not exist are listed as errors but still
                                // count as processed.
                                failedCopies += ((StringUtils.isBlank(failedCopies) ? "" : ", ") +
                                        fa.getFileName() + " (" + fa.getIssueKey() + ") does not exist\n");
                            }

                            // Status is rewritten after every file, with the accumulated error
                            // text appended whenever there is any.
                            processed++;
                            archiveMessage = "Processed " + processed + " files... " +
                                    (StringUtils.isNotBlank(failedCopies) ? " \nERRORS: " + failedCopies : "");

                            // pause briefly every few files to throttle the load
                            count += 2;
                            // Each file adds 2, so the 26th file takes the count to 52 and
                            // triggers a 40 ms sleep; the count resets only when the sleep
                            // completes.
                            if (count > 50) {
                                try {
                                    Thread.sleep(40);
                                    count = 0;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Jira attachments go into the same archive folder, after all the vault
                        // files have been copied.
                        if (includeJiraAttachments) {
                            count = 0;
                            lastIssueKey = null;

                            for (int a = 0; a < jAttachIds.size(); a++) {
                                Long id = jAttachIds.get(a);
                                Long issueNum = jIssueNums.get(a);
                                Attachment att = am.getAttachment(id);
                                String issueKey = projectKey + "-" + issueNum;

                                // Issue keys are rebuilt from the project key and the issue
                                // number; the query orders rows by issue number, so each issue's
                                // rows are contiguous.
                                if (!issueKey.equals(lastIssueKey)) {
                                    lastIssueKey = issueKey;
                                    iDir = directory + issueKey;
                                    File iDirFile = new File(iDir);
                                    if (!iDirFile.exists()) iDirFile.mkdir();
                                    // The name set is seeded from files already in the folder, so
                                    // a Jira attachment named like a vault file copied earlier for
                                    // the same issue gets a suffix instead of replacing it.
                                    fileNameSet = new HashSet<>(Arrays.asList(iDirFile.list()));
                                    iDir += DocumentVaultManagerImpl.SEPARATOR;
                                }

                                // The file on disk is located through Jira's attachment store for
                                // this attachment.
                                File existingFile = ComponentAccessor.
                                        getComponent(AttachmentStore.class).getAttachmentFile(att);

                                if (existingFile.exists()) {
                                    String newFileName = att.getFilename();

                                    int b = 2;
                                    while (fileNameSet.contains(newFileName)) {
                                        if (!fileNameSet.contains(newFileName + "_" + b))
                                            newFileName += "_" + b;
                                        b++;
                                    }

                                    fileNameSet.add(newFileName);

                                    LOG.info("Copying " + issueKey + " " + att.getFilename() + " to " + iDir);

                                    try {
                                        FileUtils.copyFile(existingFile, new File(iDir + newFileName));
                                    } catch (IOException e1) {
                                        failedCopies += (ExceptionUtil.getMessage(e1) + "-" + (StringUtils.isBlank(failedCopies) ? "" : ", ") + att.getFilename() + " (" + issueKey + ")\n");
                                        LOG.info(ExceptionUtil.getMessageAndStack(e1));
                                    }
                                } else {
                                    failedCopies += ((StringUtils.isBlank(failedCopies) ? "" : ", ") +
                                            att.getFilename() + " (" + issueKey + ") does not exist\n");
                                }

                                processed++;
                                archiveMessage = "Processed " + processed + " files... " +
                                        (StringUtils.isNotBlank(failedCopies) ? " \nERRORS: " + failedCopies : "");

                                count += 2;
                                if (count > 50) {
                                    try {
                                        Thread.sleep(40);
                                        count = 0;
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        long diff = System.currentTimeMillis() - startTime;
                        // Final summary. Under one second the time is shown in ms, otherwise in
                        // whole seconds (2500 ms reads 2 secs), followed by the archive folder and
                        // any errors.
                        archiveMessage = "FINISHED! \nProcessed " + processed + " files in " + (diff < 1000 ? diff + "ms" : diff / 1000 + " secs") +
                                " \nArchive Location: " + archiveDir +
                                (StringUtils.isNotBlank(failedCopies) ? "\nERRORS: " + failedCopies : "");
                        LOG.info(archiveMessage);
                    }
                } catch (Exception e) {
                    // Any exception is only logged; the status keeps whatever was last written,
                    // and the progress endpoint blanks it after 300 seconds.
                    LOG.error(ExceptionUtil.getMessageAndStack(e));
                }
            }
        });
        executor.shutdown();

        return Response.ok(new GenericResponse()).build();
    }

    /**
     * Appends to the caller's lists the id and issue number of every Jira attachment in the
     * project, ordered by issue number, and returns the same id list it was given. Rows read
     * before an exception stay in the lists; the error is logged and not rethrown.
     */
    private List<Long> getJiraAttachmentIds(List<Long> jAttachIds, List<Long> jIssueNums, String projectKey) {
        SQLProcessor sqlProcessor = new SQLProcessor("defaultDS");
        ResultSet rs = null;
        PreparedStatement stmt = null;
        LOG.debug("START RESULT");
        try {
            // The schema comes from the AO table name: a name like S.T yields the prefix S., while
            // a name with no dot yields no prefix. The prefix is put before both Jira tables.
            String vdTable = ao.getTableName(DVParameter.class);
            String[] tableParts = vdTable.split("\\.");
            String schema = tableParts.length < 2 ? "" : tableParts[0] + ".";

            // Joins issues to their attachments by issue id; the project id is bound as the only
            // parameter.
            String str = "select fi.id, ji.issuenum from " + schema + "jiraissue ji, " + schema +
                    "fileattachment fi where ji.id = fi.issueid and ji.project = ? order by ji.issuenum";
            LOG.debug("SQL = " + str);
            stmt = sqlProcessor.getConnection().prepareStatement(str);
            Project proj = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
            // The project is resolved by key; both callers reach this point only after
            // isAdminOfProject has found the project.
            stmt.setObject(1, proj.getId());

            rs = stmt.executeQuery();
            while (rs.next()) {
                jAttachIds.add(rs.getLong(1));
                jIssueNums.add(rs.getLong(2));
            }
            
            // On success the resources are closed here; on failure the catch block closes each one
            // that was opened and ignores any close errors.
            rs.close();
            stmt.close();
            sqlProcessor.close();
        } catch (Exception e) {
            e.printStackTrace();
            LOG.error("Loading documents tab data", e);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e1) {

                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e1) {

                }
            }
            if (sqlProcessor != null) {
                try {
                    sqlProcessor.close();
                } catch (Exception e1) {

                }
            }
        }

        return jAttachIds;
    }

    /**
     * Same 300-second rule as archiveProgress, applied to the delete run's start time and message.
     */
    @GET
    @Path("/deleteProgress")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @RequiresXsrfCheck
    public Response deleteProgress(@Context HttpServletRequest hsr)
            throws AttachmentNotFoundException, com.atlassian.jira.exception.RemoveException,
            DataAccessException {

        return Response.ok( deleteStart==0 ? "" :
                (System.currentTimeMillis() - deleteStart) / 1000 > 300 ? "" : deleteMessage ).build();
    }

    /**
     * Starts a background deletion of every vault file and record of the project, and optionally
     * all of its Jira attachments, then removes the emptied folders. It returns at once, and
     * progress is read through deleteProgress.
     */
    @POST
    @Path("/deleteAttachments")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @RequiresXsrfCheck
    public Response deleteAttachments(@FormParam("projectKey") final String projectKey,
                                    @FormParam("includeJiraAttachments") final boolean includeJiraAttachments)
            throws AttachmentNotFoundException, com.atlassian.jira.exception.RemoveException,
            DataAccessException {

        LOG.info("projectKey=" + projectKey);
        if (!isAdminOfProject(projectKey)) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        deleteStart = System.currentTimeMillis();
        deleteMessage = "Processing: ...";

        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.submit(new Runnable() {

            public void run() {
                int count = 0;
                int processed = 0;
                int errors = 0;
                // Ordered by issue, so the previous issue's folder can be removed as soon as the
                // key changes.
                VaultFileAttachment[] vfa = ao.getVaultAttachmentByProjectOrderByIssue(projectKey);

                long startTime = System.currentTimeMillis();

                String lastIssueKey = null;
                String failedCopies = "";
                String issueDir = null;

                if (vfa != null && vfa.length > 0) {

                    for (VaultFileAttachment fa : vfa) {
                        // When the issue key changes, the previous issue's folder is removed.
                        // File.delete removes a directory only when it is empty, so a folder that
                        // still holds files produces an error entry.
                        if (!fa.getIssueKey().equals(lastIssueKey)) {
                            if (issueDir != null) {
                                File iDirFile = new File(issueDir);
                                if (!iDirFile.delete()) {
                                    failedCopies += ((StringUtils.isBlank(failedCopies) ? "" : ", ") +
                                            "Failed to remove the directory " + issueDir + "\n");
                                    errors += 1;
                                }
                            }
                            lastIssueKey = fa.getIssueKey();
                            issueDir = DocumentVaultManagerImpl.getAttachmentDirectory(jiraHome, projectKey,
                                    fa.getIssueKey());
                        }

                        String fileToDelPath = DocumentVaultManagerImpl.getAttachmentDirectoryAndName(jiraHome, fa,
                                fa.getFileName(), projectKey, fa.getIssueKey());

                        File fileToDel = new File(fileToDelPath);

                        LOG.info("Deleting file " + fileToDelPath);

                        try {
                            if (!fileToDel.delete()) {
                                failedCopies += ((StringUtils.isBlank(failedCopies) ? "" : ", ") +
                                        "Failed to delete the DV attachment " + fileToDelPath + " for " + fa.getIssueKey() + "\n");
                                errors += 1;
                                // After a failed file delete, the current issue folder stops being
                                // tracked, so no removal is attempted for it at the next key
                                // change or at the end.
                                issueDir = null;
                            } else {
                                // The vault record is removed only after its file is gone, so a
                                // file that could not be deleted keeps its record.
                                ao.deleteVaultAttachment(fa);
                            }
                        } catch (Exception e1) {
                            // Any exception from the file delete or the record removal is listed
                            // with the file name and issue key and counted as an error.
                            failedCopies += (StringUtils.isBlank(failedCopies) ? "" : ", ") + fa.getFileName() +
                                    " (" + fa.getIssueKey() + ")\n";
                            errors += 1;
                            LOG.info(ExceptionUtil.getMessageAndStack(e1));
                        }

                        processed++;
                        deleteMessage = "Deleted " + processed + " attachments... " +
                                (StringUtils.isNotBlank(failedCopies) ? " \nERRORS: " + failedCopies : "");

                        count += 2;
                        if (count > 50) {
                            try {
                                Thread.sleep(40);
                                count = 0;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Removes the last issue's folder, which the loop never reaches through a key
                    // change; a failure here is reported but not added to errors.
                    if (issueDir != null) {
                        File iDirFile = new File(issueDir);
                        if (!iDirFile.delete()) {
                            failedCopies += ((StringUtils.isBlank(failedCopies) ? "" : ", ") +
                                    "Failed to remove the directory " + issueDir + "\n");
                        }
                    }
                }

                if (includeJiraAttachments) {
                    AttachmentManager am = ComponentAccessor.getAttachmentManager();
                    List<Long> jAttachIds = new ArrayList<>();
                    List<Long> jIssueNums = new ArrayList<>();
                    // Ids are loaded on the worker thread, and ids and issue numbers are read in
                    // pairs by index.
                    getJiraAttachmentIds(jAttachIds, jIssueNums, projectKey);
                    count = 0;
                    lastIssueKey = null;

                    for (int a = 0; a < jAttachIds.size(); a++) {
                        Long id = jAttachIds.get(a);
                        Long issueNum = jIssueNums.get(a);
                        Attachment att = am.getAttachment(id);

                        try {
                            // A RemoveException only adds to the message; Jira attachment failures
                            // are never added to errors.
                            am.deleteAttachment(att);
                        } catch (com.atlassian.jira.exception.RemoveException e) {
                            failedCopies += ((StringUtils.isBlank(failedCopies) ? "" : ", ") +
                                    "Failed to delete the Jira attachments" +
                                    att.getFilename() + " for " + projectKey + "-" + issueNum + "\n");
                            LOG.error(ExceptionUtil.getMessage(e));
                        }

                        // processed counts vault and Jira deletions together, failed ones
                        // included.
                        processed++;
                        deleteMessage = "Deleted " + processed + " attachments... " +
                                (StringUtils.isNotBlank(failedCopies) ? " \nERRORS: " + failedCopies : "");

                        count += 2;
                        if (count > 50) {
                            try {
                                Thread.sleep(40);
                                count = 0;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The project's vault folder is removed only when no vault error was counted, and
                // even then only if it is already empty.
                if (errors == 0) {
                    File f = new File(DocumentVaultManagerImpl.getAttachmentDirectory(jiraHome, projectKey, null));
                    f.delete();
                }

                long diff = System.currentTimeMillis() - startTime;

                // Summary with the same time format as the archive run, the project's vault folder
                // and any errors.
                deleteMessage = "FINISHED! \nDeleted " + processed + " files in " + (diff < 1000 ? diff + "ms" :
                        diff / 1000 + " secs") + " \nDelete location: " +
                        DocumentVaultManagerImpl.getAttachmentDirectory(jiraHome, projectKey, null) +
                        (StringUtils.isNotBlank(failedCopies) ? " \nERRORS: " + failedCopies : "");
                LOG.info(deleteMessage);
            }
        });
        executor.shutdown();

        return Response.ok(new GenericResponse()).build();
    }

    /**
     * Plain-text version of the 300-second rule, applied to the convert run.
     */
    @GET
    @Path("/convertProgress")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces({MediaType.TEXT_PLAIN})
    @RequiresXsrfCheck
    public Response convertProgress(@Context HttpServletRequest hsr)
            throws AttachmentNotFoundException, com.atlassian.jira.exception.RemoveException,
            DataAccessException {

        return Response.ok(
                convertStart == 0 ? "" :
                        (System.currentTimeMillis() - convertStart) / 1000 > 300 ? "" : convertMessage
        ).build();
    }

    /**
     * For Jira admins only. In the background it turns the records that ao.getVaultAttachments
     * returns for recordsToConvert into Jira attachments. It can optionally copy their comments
     * into vault comments and fire an issue-updated event per file, and waitTime is the pause in
     * milliseconds between batches.
     */
    @POST
    @Path("/convertToJiraAttachments")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @RequiresXsrfCheck
    public Response convertToJiraAttachments(@FormParam("recordsToConvert") final int recordsToConvert,
                                             @FormParam("convertComments") final boolean convertComments,
                                             @FormParam("fireEvent") final boolean fireEvent,
                                             @FormParam("waitTime") final int waitTime,
                                             @FormParam("atl_token") final String token)
            throws AttachmentNotFoundException, com.atlassian.jira.exception.RemoveException,
            DataAccessException {
        LOG.info("recordsToConvert=" + recordsToConvert);
        LOG.info("convertComments=" + convertComments);
        LOG.info("fireEvent=" + fireEvent);
        LOG.info("waitTime=" + waitTime);
        if (!PermissionUtils.isJiraAdmin()) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        convertStart = System.currentTimeMillis();
        // Twelve characters long; the key list below relies on that length to decide when to add
        // commas.
        convertMessage = "Processing: ";
        // Read on the request thread before the task starts, and used as the fallback author when
        // a record's author cannot be resolved.
        final ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();

        ExecutorService executor = Executors.newSingleThreadExecutor();

        executor.submit(new Runnable() {
            public void run() {
                int count = 0;
                Set<String> iKeys = new HashSet<>();

                AttachmentManager am = ComponentAccessor.getAttachmentManager();
                VaultFileAttachment[] vfa = ao.getVaultAttachments(recordsToConvert);
                // Caches issue lookups, so each issue that is found is loaded only once per run.
                Map<Long, Issue> idToIssue = new HashMap<>();

                long startTime = System.currentTimeMillis();
                for (VaultFileAttachment fa : vfa) {

                    Issue i = idToIssue.get(fa.getIssueId());
                    if (i == null) {
                        i = issueManager.getIssueObject(fa.getIssueId());
                        // Records whose issue does not load are skipped and left in the vault,
                        // because the deletion further down is never reached.
                        if (i == null) {
                            LOG.error("No issue " + fa.getIssueId() + " for " + fa.getFileName());
                            continue;
                        }
                        idToIssue.put(i.getId(), i);
                    }
                    LOG.info("Converting " + i.getKey() + " - " + fa.getFileName());
                    // Builds a list of converted issue keys, each listed once. At 12 characters
                    // the first key gets no comma, and once the length exceeds 13 each new key is
                    // preceded by one. From 500 characters on, no keys are added and a single "
                    // ..." suffix is appended.
                    if (StringUtils.length(convertMessage) < 500) {
                        if (!iKeys.contains(i.getKey())) {
                            iKeys.add(i.getKey());
                            if (StringUtils.length(convertMessage) > 13) convertMessage += ", ";
                            convertMessage += i.getKey();
                        }
                    } else if (!StringUtils.endsWith(convertMessage, "...")) {
                        convertMessage += " ...";
                    }

                    // The stored vault file for this record, used as the source of the new Jira
                    // attachment.
                    File file = documentVaultManager.getAttachmentFile(i, fa);

                    // The author is looked up first as a user key, then as a user name, and
                    // otherwise falls back to the admin who started the run.
                    ApplicationUser user = ApplicationUsers.byKey(fa.getAuthor());
                    if (user == null) {
                        user = UserUtils.getUser(fa.getAuthor());
                        if (user == null) user = loggedInUser;
                    }

                    try {
                        // The new attachment is dated with the issue's creation time and keeps the
                        // record's file name, MIME type, zip flag and thumbnail flag.
                        CreateAttachmentParamsBean capb = new CreateAttachmentParamsBean(file,
                                fa.getFileName(), fa.getMimeType(), user, i, fa.getZip(), fa.getThumbnailable(),
                                new HashMap<String, Object>(), new Date(i.getCreated().getTime()), false);

                        ChangeItemBean bean = am.createAttachment(capb);

                        // With fireEvent set, the single change item is dispatched as an
                        // issue-updated event by the resolved user, so Jira's event listeners
                        // receive the new attachment.
                        if (fireEvent) {
                            Collection<ChangeItemBean> beans = new ArrayList<>(1);
                            beans.add(bean);

                            IssueUpdateBean issueUpdateBean =
                                    new IssueUpdateBean(i, i, EventType.ISSUE_UPDATED_ID, user);
                            issueUpdateBean.setDispatchEvent(true);
                            issueUpdateBean.setChangeItems(beans);

                            issueUpdater.doUpdate(issueUpdateBean, true);
                        }

                        // Non-blank comments are saved as vault comments on the issue, prefixed
                        // with the file name and keeping the record's creation date.
                        if (convertComments && StringUtils.isNotBlank(fa.getComment())) {
                            ao.createVaultComment(i, user.getKey(), fa.getCreated(),
                                    fa.getFileName() + ": " + fa.getComment());
                        }

                        // remove the vault entry so it is not converted again
                        ao.deleteVaultAttachment(fa.getID());
                    } catch (AttachmentException e) {
                        // A failed attachment creation is only logged, and the vault record is not
                        // removed.
                        LOG.error(i.getKey() + " - " + ExceptionUtil.getMessageAndStack(e));
                    }
                    // Counts every record that gets this far; after 51 records it sleeps for
                    // waitTime ms and resets. With a waitTime of zero or less the count is never
                    // reset and no pause happens.
                    count++;
                    if (count > 50) {
                        if (waitTime > 0) {
                            try {
                                Thread.sleep(waitTime);
                                count = 0;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                long diff = System.currentTimeMillis() - startTime;

                // Appended to the key list rather than replacing it, with the time shown in ms
                // under one second and in whole seconds otherwise.
                convertMessage += (". Finished, Total Time = " + (diff < 1000 ? diff + "ms" :
                        diff / 1000 + " secs"));
                LOG.info(convertMessage);
            }
        });
        executor.shutdown();

        return Response.ok(new GenericResponse()).build();
    }

    /**
     * Deletes one vault record (type DV) or one Jira attachment (any other type). It first checks
     * that the caller can use the vault on the given issue and that the item belongs to that
     * issue, and answers BAD_REQUEST otherwise.
     */
    @POST
    @Path("/delete")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @RequiresXsrfCheck
    public Response deleteAttachment(@FormParam("id") final long id, @FormParam("type") final String type,
                                     @FormParam("issueId") final Long issueId,
                                     @FormParam("atl_token") final String token)
            throws AttachmentNotFoundException, com.atlassian.jira.exception.RemoveException,
            DataAccessException {
        if (issueId != null && issueManager.getIssueObject(issueId) != null &&
                canAccessVault(authContext.getLoggedInUser(), issueManager.getIssueObject(issueId))) {
            // Ownership check: the vault record's or the Jira attachment's issue id must match the
            // issueId sent, so an id from another issue is refused.
            if ("DV".equals(type) ? ao.getVaultAttachment(id).getIssueId() != issueId
                    : !issueId.equals(attachmentManager.getAttachment(id).getIssueId())) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            if ("DV".equals(type)) {
                VaultFileAttachment va = documentVaultManager.deleteAttachment(id);
                // The deleted record returned by the manager supplies both the webhook payload and
                // the file name.
                documentVaultManager.sendWebhookEvent("deleteAttachment", va, va.getFileName());
            } else {
                attachmentManager.deleteAttachment(attachmentManager.getAttachment(id));
            }
            return Response.ok(new GenericResponse()).build();
        } else return Response.status(Response.Status.BAD_REQUEST).build();
    }

    /**
     * Replaces a vault record's comment and commented date and sends a webhook. Users mentioned in
     * the new text are notified only when the text actually changed.
     */
    @POST
    @Path("/updateComment")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @RequiresXsrfCheck
    public Response updateComment(@FormParam("id") final int id, @FormParam("comment") final String comment,
                                  @FormParam("issueId") final Long issueId,
                                  @FormParam("atl_token") final String token) {
        if (issueId != null && issueManager.getIssueObject(issueId) != null &&
                canAccessVault(authContext.getLoggedInUser(), issueManager.getIssueObject(issueId))) {
            VaultFileAttachment va = ao.getVaultAttachment(id);
            // Same ownership rule as deleteAttachment: the record must belong to the issue whose
            // access was checked.
            if (va.getIssueId() != issueId) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // Compared before the overwrite; the mention notifications depend on it, while the
            // save and the webhook happen either way.
            boolean commentTheSame = StringUtils.equals(va.getComment(), comment);

            va.setComment(comment);
            va.setCommentedDate(new Date());
            va.save();

            documentVaultManager.sendWebhookEvent("updateAttachmentComment", va, null);

            if (!commentTheSame) {
                final Issue issue = issueManager.getIssueObject(va.getIssueId());
                // GeneralUtils picks the mentioned users, taking the licence, vault access and
                // plugin settings into account.
                final List<ApplicationUser> mUsers = GeneralUtils.getValidMentionedUsers(licenseUtil, grUtil, ao, ps, issue, comment);

                if (mUsers.size() > 0)
                    GeneralUtils.sendNotification(ao, ap, notificationService, issue, va.getFileName(), va.getComment(),
                            false, false, false, mUsers, true, true);
            }
            return Response.ok(new GenericResponse()).build();
        } else return Response.status(Response.Status.BAD_REQUEST).build();
    }

    /**
     * True only when the app is licensed and a logged-in user has read-write vault access on the
     * issue. The visibilityOnIssueTab parameter must also be ATTACH or TAB (an unset value counts
     * as ATTACH), and the vault must be active for the issue's project and issue type. A null user
     * fails, so anonymous callers are refused.
     */
    private boolean canAccessVault(ApplicationUser user, Issue issue) {
        if (licenseUtil.isLicensed() && user != null && grUtil.userCanAccessDocumentVault(issue, user).getReadWrite() &&
                ("ATTACH".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH")) ||
                "TAB".equals(ao.getParameterValue("visibilityOnIssueTab", "ATTACH")))) {
            return Constants.isActiveForProjectValid(ps, ao,
                    issue.getProjectObject().getKey(), issue.getIssueType().getId());
        }

        return false;
    }

    /**
     * False for unknown keys; otherwise true for Jira admins and for admins of that project.
     */
    private static boolean isAdminOfProject(String projectKey) {
        Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(projectKey);
        return project != null && (PermissionUtils.isJiraAdmin() || PermissionUtils.isProjectAdmin(project.getId()));
    }

    /**
     * Translates an i18n key through the authentication context's helper for the current user.
     */
    public String getText(String key) {
        return authContext.getI18nHelper().getText(key);
    }

    /**
     * Reads webwork.multipart.maxSize as an int. A value that is absent, not numeric or cannot be
     * read falls back to Integer.MAX_VALUE with a warning, so callers always get a number.
     */
    private static Integer getMaxAttachmentSize() {
        Integer maxSize;
        // Make sure we know if we were unable to find the maxSize
        try {
            String maxSizeStr = Configuration.getString("webwork.multipart.maxSize");

            if (maxSizeStr != null) {
                try {
                    maxSize = Integer.valueOf(maxSizeStr);
                } catch (NumberFormatException e) {
                    maxSize = Integer.MAX_VALUE;
                    LOG.warn("Property 'webwork.multipart.maxSize' with value '" + maxSizeStr +
                            "' is not a number. Defaulting to Integer.MAX_VALUE");
                }
            } else {
                maxSize = Integer.MAX_VALUE;
                LOG.warn("Property 'webwork.multipart.maxSize' is not set. Defaulting to Integer.MAX_VALUE");
            }
        } catch (IllegalArgumentException e) {
            maxSize = Integer.MAX_VALUE;
            LOG.warn("Failed getting string from Configuration for 'webwork.multipart.maxSize' " +
                    "property. Defaulting to Integer.MAX_VALUE", e);
        }
        return maxSize;
    }

    // multipart sizes for uploading Jira attachments
    public static class JiraAttachmentMultipartConfig implements MultipartConfig {
        @Override
        public long getMaxFileSize() {
            // The limit for a single file is the configured multipart maximum.
            return getMaxAttachmentSize();
        }

        @Override
        public long getMaxSize() {
            // The limit for a whole request is ten times the file limit, computed as a long so
            // that even Integer.MAX_VALUE times 10 does not overflow; 10485760, for example,
            // becomes 104857600.
            return getMaxAttachmentSize() * 10L;
        }
    }
}
