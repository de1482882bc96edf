// Stand-in for the platform's data object: named values, a nested record being a referenced object and a
// collection an entry. A reference set as "<name>_id" keeps that id until loadRefence loads the record.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Map<String, Object> values) {
        this(type);
        this.values.putAll(values);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The values as they are held, for the host to show. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /**
     * The key is read from a value named id, not from the type's primary-key property as on the
     * platform.
     */
    public Object getPkValue() {
        return get("id");
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    @SuppressWarnings("unchecked")
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        // The platform already holds a reference as a DynamicObject, but here a record loaded as a
        // plain map is wrapped on its first read and stored back, so later reads give that same
        // object and its changes persist.
        if (value instanceof Map) {
            value = new DynamicObject(new DynamicObjectType(name), (Map<String, Object>) value);
            set(name, value);
        }
        return (DynamicObject) value;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            IDataEntityProperty property = type.findProperty(name);
            value = new DynamicObjectCollection(property instanceof EntryProp
                    ? ((EntryProp) property).getItemType() : new DynamicObjectType(name));
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }
}
