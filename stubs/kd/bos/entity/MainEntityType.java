/*
 * Stand-in of the kd.bos host platform, not the host itself: an entity's number, title and fields.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Holds entity name, title and fields, keyed by name in insertion order; a lone name doubles as
 * title.
 */
public class MainEntityType {
    private final String name;
    private final LocaleString displayName;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName);
    }

    public MainEntityType(String name) {
        this(name, name);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public IDataEntityProperty getProperty(String name) {
        return fields.get(name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    public void addField(IDataEntityProperty field) {
        fields.put(field.getName(), field);
    }

    public void addField(String fieldName) {
        addField(() -> fieldName);
    }
}
