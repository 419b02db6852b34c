// Stand-in host: Jira's projects, issues, Jira attachments, change history, custom fields and text rendering, kept in the H2 core tables.
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentStore;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.util.IssueUpdateBean;
import com.atlassian.jira.issue.util.IssueUpdater;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.util.AttachmentException;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.ofbiz.core.entity.GenericValue;

public class IssueStore implements IssueManager, ProjectManager, ConstantsManager, AttachmentManager, AttachmentStore,
        ChangeHistoryManager, IssueUpdater, CustomFieldManager, CustomFieldValuePersister, GenericConfigManager,
        FieldLayoutManager, RendererManager {

    static final String ISSUE_COLUMNS = "ji.id, ji.issuenum, ji.project, ji.summary, ji.assignee, ji.reporter, ji.creator,"
            + " ji.issuestatus, ji.issuetype, ji.created";

    final class StandInProject implements Project {
        private final long id;
        private final String key;
        private final String name;

        StandInProject(ResultSet rs) throws SQLException {
            id = rs.getLong("id");
            key = rs.getString("pkey");
            name = rs.getString("pname");
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Collection<IssueType> getIssueTypes() {
            // The issue types come from the seed project, and a project that is not in the seed
            // offers every issue type; Jira instead answers from the project's issue type scheme.
            Seed.Project seedProject = seed.projects.stream().filter(p -> p.id == id).findFirst().orElse(null);
            return seedProject == null ? getAllIssueTypeObjects()
                    : seedProject.issueTypes.stream().map(IssueStore.this::issueType).collect(Collectors.toList());
        }
    }

    final class StandInIssue implements MutableIssue {
        private final long id;
        private final long number;
        private final long projectId;
        private final String summary;
        private final String assignee;
        private final String reporter;
        private final String creator;
        final String statusId;
        private final String typeId;
        private final Timestamp created;

        StandInIssue(ResultSet rs) throws SQLException {
            id = rs.getLong("id");
            number = rs.getLong("issuenum");
            projectId = rs.getLong("project");
            summary = rs.getString("summary");
            assignee = rs.getString("assignee");
            reporter = rs.getString("reporter");
            creator = rs.getString("creator");
            statusId = rs.getString("issuestatus");
            typeId = rs.getString("issuetype");
            created = rs.getTimestamp("created");
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return getProjectObject().getKey() + "-" + number;
        }

        @Override
        public String getSummary() {
            return summary;
        }

        @Override
        public Long getProjectId() {
            return projectId;
        }

        @Override
        public Project getProjectObject() {
            return getProjectObj(projectId);
        }

        @Override
        public IssueType getIssueType() {
            return issueType(typeId);
        }

        @Override
        public String getIssueTypeId() {
            return typeId;
        }

        @Override
        public ApplicationUser getAssignee() {
            return directory.getUserByKey(assignee);
        }

        @Override
        public ApplicationUser getReporter() {
            return directory.getUserByKey(reporter);
        }

        @Override
        public ApplicationUser getCreator() {
            return directory.getUserByKey(creator);
        }

        @Override
        public Timestamp getCreated() {
            return created;
        }

        @Override
        public Collection<Attachment> getAttachments() {
            return IssueStore.this.getAttachments(this);
        }

        @Override
        public boolean isEditable() {
            // This is always true in this stub, whereas Jira answers from whether the issue's
            // current workflow step allows editing.
            return true;
        }

        @Override
        public IssueRenderContext getIssueRenderContext() {
            return new IssueRenderContext(this);
        }
    }

    final class StandInAttachment implements Attachment {
        private final long id;
        private final long issueId;
        private final String filename;
        private final String mimetype;
        private final long filesize;
        private final String author;
        private final Timestamp created;

        StandInAttachment(ResultSet rs) throws SQLException {
            id = rs.getLong("id");
            issueId = rs.getLong("issueid");
            filename = rs.getString("filename");
            mimetype = rs.getString("mimetype");
            filesize = rs.getLong("filesize");
            author = rs.getString("author");
            created = rs.getTimestamp("created");
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public Long getIssueId() {
            return issueId;
        }

        @Override
        public Issue getIssue() {
            return getIssueObject(issueId);
        }

        @Override
        public String getFilename() {
            return filename;
        }

        @Override
        public String getMimetype() {
            return mimetype;
        }

        @Override
        public Long getFilesize() {
            return filesize;
        }

        @Override
        public ApplicationUser getAuthorObject() {
            return directory.getUserByKey(author);
        }

        @Override
        public Timestamp getCreated() {
            return created;
        }

        @Override
        public boolean isZip() {
            return filename.toLowerCase().endsWith(".zip");
        }

        @Override
        public boolean isThumbnailable() {
            return mimetype != null && mimetype.startsWith("image/");
        }
    }

    static final class StandInIssueType implements IssueType {
        private final Seed.Named seed;

        StandInIssueType(Seed.Named seed) {
            this.seed = seed;
        }

        @Override
        public String getId() {
            return seed.id;
        }

        @Override
        public String getName() {
            return seed.name;
        }
    }

    /** A seed field: the plug-in's types answer through their type, user and group pickers with users and groups. */
    final class StandInCustomField implements CustomField {
        private final Seed.Field seed;

        StandInCustomField(Seed.Field seed) {
            this.seed = seed;
        }

        @Override
        public String getId() {
            return seed.id;
        }

        @Override
        public String getName() {
            return seed.name;
        }

        @Override
        public CustomFieldType getCustomFieldType() {
            CustomFieldType type = fieldTypes.get(seed.type);
            return type != null ? type : new PickerType(seed.type);
        }

        @Override
        public Object getValue(Issue issue) {
            return getCustomFieldType().getValueFromIssue(this, issue);
        }
    }

    /** Jira's own user and group picker types: values are user keys or group names. */
    final class PickerType implements CustomFieldType<List<Object>, String> {
        private final String key;

        PickerType(String key) {
            this.key = key;
        }

        @Override
        public void init(String key) {
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public List<Object> getValueFromIssue(CustomField field, Issue issue) {
            List<Object> values = new ArrayList<>();
            for (Object value : getValues(field, issue.getId(), PersistenceFieldType.TYPE_LIMITED_TEXT)) {
                Object resolved = key.contains("group") ? directory.group((String) value) : directory.getUserByKey((String) value);
                if (resolved != null) {
                    values.add(resolved);
                }
            }
            return values.isEmpty() ? null : values;
        }

        @Override
        public void updateValue(CustomField field, Issue issue, List<Object> value) {
            updateValues(field, issue.getId(), PersistenceFieldType.TYPE_LIMITED_TEXT, value == null ? new ArrayList<>() : value);
        }

        @Override
        public String getSingularObjectFromString(String string) {
            // The text is returned as given, with no lookup, whereas Jira's user and group picker
            // types turn it into a user or group and reject unknown ones.
            return string;
        }
    }

    private final Db db;
    private final Seed seed;
    private final Directory directory;
    private final EventPublisher eventPublisher;
    private final File home;
    final Map<String, CustomFieldType> fieldTypes = new HashMap<>();

    IssueStore(Db db, Seed seed, Directory directory, EventPublisher eventPublisher, File home) {
        this.db = db;
        this.seed = seed;
        this.directory = directory;
        this.eventPublisher = eventPublisher;
        this.home = home;
    }

    IssueType issueType(String id) {
        return seed.issueTypes.stream().filter(t -> t.id.equals(id)).findFirst().map(StandInIssueType::new).orElse(null);
    }

    // --- IssueManager

    @Override
    public MutableIssue getIssueObject(Long id) {
        return id == null ? null : db.first("select " + ISSUE_COLUMNS + " from jiraissue ji where ji.id = ?", StandInIssue::new, id);
    }

    @Override
    public MutableIssue getIssueObject(String key) {
        int dash = key == null ? -1 : key.lastIndexOf('-');
        if (dash < 1 || !key.substring(dash + 1).matches("\\d{1,18}")) {
            return null;
        }
        return db.first("select " + ISSUE_COLUMNS + " from jiraissue ji join project p on p.id = ji.project"
                + " where p.pkey = ? and ji.issuenum = ?", StandInIssue::new, key.substring(0, dash), Long.valueOf(key.substring(dash + 1)));
    }

    @Override
    public MutableIssue getIssueByKeyIgnoreCase(String key) {
        return getIssueObject(key == null ? null : key.toUpperCase());
    }

    // --- ProjectManager

    @Override
    public Project getProjectObj(Long id) {
        return id == null ? null : db.first("select * from project where id = ?", StandInProject::new, id);
    }

    @Override
    public Project getProjectObjByKey(String key) {
        return key == null ? null : db.first("select * from project where pkey = ?", StandInProject::new, key);
    }

    @Override
    public Project getProjectByCurrentKey(String key) {
        return getProjectObjByKey(key);
    }

    @Override
    public List<Project> getProjectObjects() {
        return db.query("select * from project order by pname", StandInProject::new);
    }

    // --- ConstantsManager

    @Override
    public Collection<IssueType> getAllIssueTypeObjects() {
        return seed.issueTypes.stream().map(StandInIssueType::new).collect(Collectors.toList());
    }

    // --- AttachmentManager and AttachmentStore: files under <home>/data/attachments/<PROJECT>/<ISSUE>/<id>

    @Override
    public Attachment getAttachment(Long id) {
        Attachment attachment = db.first("select * from fileattachment where id = ?", StandInAttachment::new, id);
        if (attachment == null) {
            throw new AttachmentNotFoundException("No attachment " + id);
        }
        return attachment;
    }

    @Override
    public List<Attachment> getAttachments(Issue issue) {
        return db.query("select * from fileattachment where issueid = ? order by id", StandInAttachment::new, issue.getId());
    }

    @Override
    public ChangeItemBean createAttachment(CreateAttachmentParamsBean bean) throws AttachmentException {
        Timestamp created = new Timestamp(bean.getCreatedTime() == null ? System.currentTimeMillis() : bean.getCreatedTime().getTime());
        long id = db.insert("insert into fileattachment (issueid, filename, mimetype, filesize, author, created) values (?, ?, ?, ?, ?, ?)",
                bean.getIssue().getId(), bean.getFilename(), bean.getContentType(), bean.getFile().length(),
                bean.getAuthor() == null ? null : bean.getAuthor().getKey(), created);
        File target = getAttachmentFile(getAttachment(id));
        try {
            if (bean.getCopySourceFile()) {
                FileUtils.copyFile(bean.getFile(), target);
            } else {
                FileUtils.moveFile(bean.getFile(), target);
            }
        } catch (IOException e) {
            db.update("delete from fileattachment where id = ?", id);
            throw new AttachmentException("Could not store attachment " + bean.getFilename() + ": " + e.getMessage());
        }
        return new ChangeItemBean("Attachment", null, null, String.valueOf(id), bean.getFilename(), created);
    }

    @Override
    public void deleteAttachment(Attachment attachment) {
        FileUtils.deleteQuietly(getAttachmentFile(attachment));
        db.update("delete from fileattachment where id = ?", attachment.getId());
    }

    @Override
    public File getAttachmentFile(Attachment attachment) {
        Issue issue = attachment.getIssue();
        return new File(home, "data/attachments/" + issue.getProjectObject().getKey() + "/" + issue.getKey() + "/" + attachment.getId());
    }

    // --- ChangeHistoryManager and IssueUpdater

    /** Records one change group of an issue and answers its id. */
    long addChangeGroup(Issue issue, ApplicationUser author, Collection<ChangeItemBean> items) {
        long groupId = db.insert("insert into changegroup (issueid, author, created) values (?, ?, ?)", issue.getId(),
                author == null ? null : author.getKey(), new Timestamp(System.currentTimeMillis()));
        for (ChangeItemBean item : items) {
            db.update("insert into changeitem (groupid, field, oldvalue, oldstring, newvalue, newstring) values (?, ?, ?, ?, ?, ?)",
                    groupId, item.getField(), item.getFrom(), item.getFromString(), item.getTo(), item.getToString());
        }
        return groupId;
    }

    @Override
    public List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName) {
        return db.query("select ci.*, cg.created from changeitem ci join changegroup cg on cg.id = ci.groupid"
                        + " where cg.issueid = ? and ci.field = ? order by cg.created, ci.id",
                rs -> new ChangeItemBean(rs.getString("field"), rs.getString("oldvalue"), rs.getString("oldstring"),
                        rs.getString("newvalue"), rs.getString("newstring"), rs.getTimestamp("created")),
                issue.getId(), fieldName);
    }

    @Override
    public ChangeHistory getChangeHistoryById(Long id) {
        List<GenericValue> items = db.query("select * from changeitem where groupid = ? order by id", rs -> {
            Map<String, Object> fields = new HashMap<>();
            for (String column : new String[] {"field", "oldvalue", "oldstring", "newvalue", "newstring"}) {
                fields.put(column, rs.getString(column));
            }
            return new GenericValue(fields);
        }, id);
        return () -> items;
    }

    /**
     * Only the change items are written here and the event published; the changed issue itself is
     * not saved, whereas Jira's updater also stores the issue and its updated time.
     */
    @Override
    public void doUpdate(IssueUpdateBean bean, boolean generateChangeItems) {
        Map<String, Object> changeLog = new HashMap<>();
        if (generateChangeItems && bean.getChangeItems() != null && !bean.getChangeItems().isEmpty()) {
            changeLog.put("id", addChangeGroup(bean.getChangedIssue(), bean.getApplicationUser(), bean.getChangeItems()));
        }
        if (bean.isDispatchEvent()) {
            eventPublisher.publish(new IssueEvent(bean.getChangedIssue(), new GenericValue(changeLog), bean.getEventTypeId()));
        }
    }

    // --- CustomFieldManager and CustomFieldValuePersister

    @Override
    public List<CustomField> getCustomFieldObjects() {
        return seed.customFields.stream().map(StandInCustomField::new).collect(Collectors.toList());
    }

    @Override
    public CustomField getCustomFieldObject(String id) {
        return seed.customFields.stream().filter(f -> f.id.equals(id)).findFirst().map(StandInCustomField::new).orElse(null);
    }

    /**
     * The persistence type is ignored in this stub, so every value is read back from the string
     * column as text, whereas Jira picks the string, text, number or date column by that type.
     */
    @Override
    public List<Object> getValues(CustomField field, Long issueId, PersistenceFieldType persistenceFieldType) {
        return db.query("select stringvalue from customfieldvalue where issue = ? and customfield = ?", rs -> rs.getString(1),
                issueId, field.getId());
    }

    @Override
    public void updateValues(CustomField field, Long issueId, PersistenceFieldType persistenceFieldType, Collection<?> values) {
        // Each value is written as its string form whatever the persistence type, unlike Jira,
        // which stores it in the column for that type.
        db.update("delete from customfieldvalue where issue = ? and customfield = ?", issueId, field.getId());
        for (Object value : values) {
            db.update("insert into customfieldvalue values (?, ?, ?)", issueId, field.getId(), String.valueOf(value));
        }
    }

    // --- FieldLayoutManager and RendererManager: every field renders as plain text, HTML escaped, line breaks kept.

    @Override
    public FieldLayout getFieldLayout(Issue issue) {
        return fieldId -> new FieldLayoutItem() {
        };
    }

    @Override
    public JiraRendererPlugin getRendererForField(FieldLayoutItem fieldConfig) {
        // The renderer configured for the field is ignored, unlike Jira, which uses the layout
        // item's renderer type, such as the wiki renderer.
        return (value, context) -> value == null ? "" : StringEscapeUtils.escapeHtml(value).replace("\n", "<br/>");
    }
}
