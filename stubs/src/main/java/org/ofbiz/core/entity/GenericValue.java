// Stand-in for OFBiz's GenericValue class, as bundled with Jira (not served by any registry).
package org.ofbiz.core.entity;

import java.util.HashMap;
import java.util.Map;

/** One row of an entity, its fields by name. */
public class GenericValue {
    private final Map<String, Object> fields;

    public GenericValue(Map<String, Object> fields) {
        this.fields = new HashMap<>(fields);
    }

    public Object get(String name) {
        return fields.get(name);
    }
}
