// Stand-in for Jira's AbstractSingleFieldType class (com.atlassian API not served by any registry).
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A field with one value per issue, kept by the persister in its database form. */
public abstract class AbstractSingleFieldType<T> implements CustomFieldType<T, T> {
    protected final CustomFieldValuePersister customFieldValuePersister;
    private String key;

    /**
     * The GenericConfigManager argument is dropped here, while Jira's class keeps it in a
     * protected genericConfigManager field that subclasses can use.
     */
    protected AbstractSingleFieldType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        this.customFieldValuePersister = customFieldValuePersister;
    }

    @Override
    public void init(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public T getValueFromIssue(CustomField field, Issue issue) {
        List<Object> values = customFieldValuePersister.getValues(field, issue.getId(), getDatabaseType());
        return values.isEmpty() ? null : getObjectFromDbValue(values.get(0));
    }

    @Override
    public void updateValue(CustomField field, Issue issue, T value) {
        customFieldValuePersister.updateValues(field, issue.getId(), getDatabaseType(),
                value == null ? Collections.emptyList() : Collections.singletonList(getDbValueFromObject(value)));
    }

    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<>();
    }

    public abstract String getStringFromSingularObject(T singularObject);

    public abstract String getChangelogValue(CustomField field, T value);

    protected abstract PersistenceFieldType getDatabaseType();

    protected abstract Object getDbValueFromObject(T customFieldObject);

    protected abstract T getObjectFromDbValue(Object databaseValue) throws FieldValidationException;
}
