// Stand-in for OFBiz's GenericValue class, as bundled with Jira (not served by any registry).
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.Map;

/** One row of an entity, its fields by name. */
public class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields;

    public GenericValue(String entityName, Map<String, Object> fields) {
        this.entityName = entityName;
        this.fields = new HashMap<>(fields);
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return fields.get(name);
    }
}
