/*
 * Stand-in of the kd.bos host platform, not the host itself: an entity row held in memory by
 * field name. Its primary key is the field "id".
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public DynamicObject(String entityName) {
        this(new MainEntityType(entityName));
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * A dotted name follows references: "fiorg.ffirmname" reads ffirmname of the row in fiorg.
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        DynamicObject ref = getDynamicObject(name.substring(0, dot));
        return ref == null ? null : ref.get(name.substring(dot + 1));
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * An entry that was never set is created empty, so rows can be added to it.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
        if (rows == null) {
            rows = new DynamicObjectCollection();
            values.put(name, rows);
        }
        return rows;
    }
}
