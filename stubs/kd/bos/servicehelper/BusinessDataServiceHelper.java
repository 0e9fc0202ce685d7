/*
 * Stand-in of the kd.bos host platform, not the host itself: an in-memory store of entity rows by
 * entity name and primary key. A load answers the stored rows that pass every filter.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject row : query(entityName, filters)) {
            rows.put(row.getPkValue(), row);
        }
        return rows;
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingleFromCache(entityName, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Puts rows into the store; a row replaces the stored row of its entity with the same key.
     */
    public static void save(DynamicObject... rows) {
        for (DynamicObject row : rows) {
            STORE.computeIfAbsent(row.getDataEntityType().getName(), name -> new LinkedHashMap<>()).put(row.getPkValue(), row);
        }
    }

    private static List<DynamicObject> query(String entityName, QFilter[] filters) {
        return STORE.getOrDefault(entityName, Collections.emptyMap()).values().stream()
                .filter(row -> Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .collect(Collectors.toList());
    }
}
