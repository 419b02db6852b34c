/*
 * Keeps document vault records and their on-disk folders in step with issue deletions and project
 * moves. The bean registers itself with the EventPublisher in afterPropertiesSet and unregisters
 * in destroy, so onIssueEvent only receives events between those two calls. On a delete event,
 * each vault record of the issue is handed to DocumentVaultManager.deleteAttachment. On a move
 * event, it reads the change history to learn the old project id and old issue key, then renames
 * the old attachment folder to the new project and issue location. Only if that rename succeeds
 * does it rewrite the project and issue keys on each record. Other event types are ignored.
 */
package com.alvavel.jira.documentvault.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.alvavel.jira.documentvault.ao.AoService;
import com.alvavel.jira.documentvault.ao.VaultFileAttachment;
import com.alvavel.jira.documentvault.components.DocumentVaultManager;
import com.alvavel.jira.documentvault.components.DocumentVaultManagerImpl;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Event listener to monitor for Issues getting deleted or moved and handling their attachments accordingly
 *
 *
 */
public class IssueEventListener implements InitializingBean, DisposableBean {
    private final static Logger LOG = Logger.getLogger(IssueEventListener.class);
    private final EventPublisher eventPublisher;
    private final AoService ao;
    private final DocumentVaultManager documentVaultManager;
    private final JiraHome jiraHome;

    public IssueEventListener(EventPublisher eventPublisher, AoService ao, DocumentVaultManager documentVaultManager, JiraHome jiraHome) {
        this.eventPublisher = eventPublisher;
        this.ao = ao;
        this.documentVaultManager = documentVaultManager;
        this.jiraHome = jiraHome;
    }

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
        Long eventTypeId = issueEvent.getEventTypeId();
        if (eventTypeId == EventType.ISSUE_DELETED_ID) {
            // Records are looked up by issue id, and each one is deleted through the manager one
            // at a time, so an issue with no vault records leads to no delete calls.
            VaultFileAttachment vaultFiles[] = ao.getVaultAttachmentByIssue(issueEvent.getIssue().getId());
            for (VaultFileAttachment vaultFile : vaultFiles)
                documentVaultManager.deleteAttachment(vaultFile);
        } else if (eventTypeId == EventType.ISSUE_MOVED_ID) {
            /**
             * When an issue is moved from one project to another:
             *   - Update the document vault attachment records
             *   - Move the physical attachment records
             */
            Long id = (Long) issueEvent.getChangeLog().get("id");
            // The change log's "id" is the change group id, which is used to load the full history
            // with its individual field change items.
            ChangeHistory changes = ComponentAccessor.getChangeHistoryManager().getChangeHistoryById(id);
            List<GenericValue> items = changes.getChangeItems();
            GenericValue projectDetails = null;
            GenericValue iKeyDetails = null;
            // Scans every change item and keeps the one for the "project" field and the one for
            // the "Key" field; if a field appears more than once, the last item wins.
            for (GenericValue item : items) {
                String field = (String) item.get("field");
                if ("project".equals(field))
                    projectDetails = item;
                else if ("Key".equals(field))
                    iKeyDetails = item;
            }
            // Both items must be present, so a change that lacks either a project item or a key
            // item leaves the files and records untouched.
            if (projectDetails != null && iKeyDetails != null) {
                VaultFileAttachment files[] = ao.getVaultAttachmentByIssue(issueEvent.getIssue().getId());

                // move physical files
                if (files != null && files.length > 0) {
                    // The project item stores the old project id as text in "oldvalue", and the
                    // Key item stores the old issue key in "oldstring". The old project key is
                    // resolved from that id so the old folder path can be rebuilt.
                    Long oldProjId = Long.parseLong((String) projectDetails.get("oldvalue"));
                    String oldIssueKey = (String) iKeyDetails.get("oldstring");
                    String oldProjKey = ComponentAccessor.getProjectManager().getProjectObj(oldProjId).getKey();
                    File oldDir = new File(DocumentVaultManagerImpl.getAttachmentDirectory(jiraHome, oldProjKey, oldIssueKey));
                    // The new folder path comes from the event's current project and issue keys,
                    // which already reflect the move when this event is handled.
                    File newDir = new File(DocumentVaultManagerImpl.getAttachmentDirectory(jiraHome, issueEvent.getProject().getKey(), issueEvent.getIssue().getKey()));
                    // make sure the new project directory exists before renaming into it
                    File newPriorDir = new File(DocumentVaultManagerImpl.getAttachmentDirectory(jiraHome, issueEvent.getProject().getKey(), null));
                    newPriorDir.mkdirs();

                    // renameTo reports failure by returning false rather than throwing. The records
                    // below follow the files only when the rename succeeded, so they keep pointing
                    // at the old folder otherwise.
                    boolean result = oldDir.renameTo(newDir);
                    // The rename outcome is logged with both absolute paths, so a folder that did
                    // not move can be traced.
                    LOG.info("## Rename " + oldDir.getAbsolutePath() + " to " + newDir.getAbsolutePath() + " = " + result);

                    // update db records
                    if (result) {
                        // Each record gets the issue's new key and project key and is saved on its
                        // own, so that later lookups by key resolve to the renamed folder.
                        for (VaultFileAttachment file : files) {
                            file.setIssueKey(issueEvent.getIssue().getKey());
                            file.setProjectKey(issueEvent.getProject().getKey());
                            file.save();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        LOG.debug("Register Event Publisher Listener");
        // Registration is what makes the @EventListener method receive events.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        LOG.debug("Unregister Event Publisher Listener");
        // Unregistering when the bean is destroyed stops events from reaching this instance.
        eventPublisher.unregister(this);
    }
}
