/*
 * Defines a custom field type holding one text value, stored in the limited text column. The
 * display string, database value and changelog value are all the same text. The only conversion
 * turns null into an empty string for display.
 */
package com.alvavel.jira.documentvault.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.AbstractSingleFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class DocumentVaultDisplayToggleFieldType extends AbstractSingleFieldType<String> {
    
    public DocumentVaultDisplayToggleFieldType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager) {
        super(customFieldValuePersister, genericConfigManager);
    }
    
    @Nonnull
    @Override
    protected PersistenceFieldType getDatabaseType() {
        return PersistenceFieldType.TYPE_LIMITED_TEXT;
    }
    
    @Override
    public String getStringFromSingularObject(String value) {
        // A field with no value shows as an empty string, never null.
        return StringUtils.defaultString(value);
    }
    
    @Override
    public String getSingularObjectFromString(String string) throws FieldValidationException {
        // No validation or trimming: any input, including an empty string, is kept as given.
        return string;
    }
    
    @Override
    public String getChangelogValue(CustomField field, String value) {
        return value;
    }
    
    @Override
    protected Object getDbValueFromObject(String customFieldObject) {
        return customFieldObject;
    }
    
    @Override
    protected String getObjectFromDbValue(@Nonnull Object databaseValue) throws FieldValidationException {
        // Casts directly, so a stored value that is not a String would throw ClassCastException.
        return (String) databaseValue;
    }
    
    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        // Adds no parameters of its own to the base class's template context.
        return super.getVelocityParameters(issue, field, fieldLayoutItem);
    }
}
