/*
 * Packs an issue's vault files into a temporary zip and returns that file. When the stored
 * jiraAttachmentMode is MERGE_ATTACHMENTS_WITH_DV, the issue's Jira attachments are added too.
 * Each file goes in under a name kept unique within the archive by UniqueFileNameGenerator. An
 * audit record carrying the current user's key and one shared timestamp is written before that
 * file's bytes are copied.
 */
package com.alvavel.jira.documentvault.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.IOUtil;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.components.DocumentVaultManager;
import com.alvavel.jira.documentvault.types.JiraAttachmentFunctionality;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class AttachmentZipFileCreator {

    private final Issue issue;
    private final AoService ao;
    private final DocumentVaultManager documentVaultManager;


    public AttachmentZipFileCreator(Issue issue, AoService ao, DocumentVaultManager documentVaultManager) {
        this.issue = issue;
        this.ao = ao;
        this.documentVaultManager = documentVaultManager;
    }

    public File toZipFile() throws IOException {
        // The temp file is named after the issue key plus "-". The caller owns it; a partial one is
        // deleted here when building fails.
        File zipFile = File.createTempFile(issue.getKey() + "-", ".zip");

        VaultFileAttachment[] attachmentsV = ao.getVaultAttachmentByIssue(issue.getId());
        UniqueFileNameGenerator uniqueFileNameGenerator = new UniqueFileNameGenerator();
        ZipArchiveOutputStream out = null;
        boolean built = false;
        try {
            out = new ZipArchiveOutputStream(new FileOutputStream(zipFile));

            ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            // An anonymous request is audited with the key "?".
            String userKey = (user == null) ? "?" : user.getKey();
            // One timestamp is shared by every audit record written for this download.
            Date accessDate = new Date();

            for (VaultFileAttachment attachment : attachmentsV) {
                File attachmentFile = getAttachmentFile(attachment);
                // The audit row is written before the copy, so a file whose copy fails still has
                // one; the first id slot holds the vault id and the second is null, the reverse of
                // the Jira attachment loop below.
                ao.createVaultAudit(attachment.getID(), null, attachment.getFileName(), attachment.getIssueId(), attachment.getIssueKey(),
                        issue.getProjectId(), issue.getProjectObject().getKey(), userKey, accessDate);

                String attachmentFileName = attachment.getFileName();
                // Repeated names get a numeric suffix so entries never collide; e.g. a vault file
                // and a Jira attachment both named "a.txt" become "a.txt" and "a.txt.1".
                ZipArchiveEntry zipEntry = new ZipArchiveEntry(uniqueFileNameGenerator.getUniqueFileName(attachmentFileName));

                // Each entry is opened before its bytes are written and closed before the next one
                // is opened.
                out.putArchiveEntry(zipEntry);
                FileInputStream in = null;
                try {
                    in = new FileInputStream(attachmentFile);

                    IOUtil.copy(in, out);
                    // If the copy throws, the entry stays open and the exception propagates. The
                    // outer finally closes the stream and deletes the partial zip.
                    out.closeArchiveEntry();
                } finally {
                    // Closes the input even when the copy throws.
                    IOUtil.shutdownStream(in);
                }
            }
            // SHOW_ATTACHMENTS is passed as the fallback value; valueOf throws
            // IllegalArgumentException for any stored text that names no constant, and the finally
            // then deletes the partial zip.
            JiraAttachmentFunctionality jaf = JiraAttachmentFunctionality.valueOf(
                    ao.getParameterValue("jiraAttachmentMode", JiraAttachmentFunctionality.SHOW_ATTACHMENTS.toString()));
            if (JiraAttachmentFunctionality.MERGE_ATTACHMENTS_WITH_DV.equals(jaf)) {
                Collection<Attachment> attachmentsJ = issue.getAttachments();

                for (Attachment attachment : attachmentsJ) {
                    File attachmentFile = AttachmentUtils.getAttachmentFile(attachment);
                    // Jira attachments are audited with a null vault id and the issue's own id and
                    // key.
                    ao.createVaultAudit(null, attachment.getId(), attachment.getFilename(), issue.getId(), issue.getKey(),
                            issue.getProjectId(), issue.getProjectObject().getKey(), userKey, accessDate);

                    String attachmentFileName = attachment.getFilename();
                    ZipArchiveEntry zipEntry = new ZipArchiveEntry(uniqueFileNameGenerator.getUniqueFileName(attachmentFileName));

                    out.putArchiveEntry(zipEntry);
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(attachmentFile);

                        IOUtil.copy(in, out);
                        out.closeArchiveEntry();
                    } finally {
                        IOUtil.shutdownStream(in);
                    }
                }
            }
            // Set only after every entry is written; the finally deletes the zip while this is
            // still false.
            built = true;
        } finally {
            IOUtil.shutdownStream(out);
            if (!built) {
                zipFile.delete();
            }
        }
        return zipFile;
    }

    File getAttachmentFile(VaultFileAttachment attachment) {
        return documentVaultManager.getFileNoFail(issue, attachment);
    }

    File getAttachmentFile(Attachment attachment) {
        return AttachmentUtils.getAttachmentFile(attachment);
    }

    /**
     * Tracks the names handed out for one archive; toZipFile creates a fresh instance per zip.
     */
    static class UniqueFileNameGenerator {
        /**
         * Matches a trailing dot and digits, such as ".2" in "report.2".
         */
        private final static Pattern pattern = Pattern.compile("\\.([0-9]+)$");
        private final Set<String> fileNamesSet = new HashSet<String>();

        /**
         * Keeps renaming until the name is unused, then records it; "a.txt" requested three times
         * yields "a.txt", then "a.txt.1", then "a.txt.2", the last after "a.txt.1" is found taken
         * too.
         */
        public String getUniqueFileName(String fileName) {
            String safeFileName = fileName;

            while (fileNamesSet.contains(safeFileName))
                safeFileName = mungeFileName(safeFileName);

            fileNamesSet.add(safeFileName);
            return safeFileName;
        }

        private String mungeFileName(String fileName) {
            Matcher m = pattern.matcher(fileName);
            if (m.find()) {
                // No need to validate ints from match
                String numberStr = m.group(m.groupCount());
                int number = Integer.parseInt(numberStr, 10) + 1;
                // The pattern is anchored at the end, so only the trailing number changes: "img.2"
                // becomes "img.3", while "a.txt" has no match and gets ".1" appended.
                return m.replaceFirst("." + number);
            } else
            {
                return fileName + ".1";
            }
        }
    }
}
