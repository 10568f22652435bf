// Stand-in for the host platform's database: records per entity in memory, filled from a data file, with the query engine behind the service helpers.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(100000);

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Loads a data file: {"entity": [{"field": value, "entry": [{...}]}, ...], ...}. */
    public static void loadJson(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            for (Object record : data.getJSONArray(entity)) {
                save(fromJson(EntityMetadataCache.getDataEntityType(entity), (JSONObject) record));
            }
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> field : json.entrySet()) {
            if (field.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) field.getValue()) {
                    rows.add(fromJson(rows.getDynamicObjectType() == null ? new DynamicObjectType(field.getKey(), true) : rows.getDynamicObjectType(), (JSONObject) row));
                }
            } else {
                object.set(field.getKey(), field.getValue());
            }
        }
        return object;
    }

    /** Stores a copy of the record, its entry rows numbered and all given ids; returns the record. */
    public static synchronized DynamicObject save(DynamicObject object) {
        String entity = object.getDataEntityType().getName();
        assignIds(object);
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(DynamicObject.toLong(object.getPkValue()), stored(object));
        return object;
    }

    private static void assignIds(DynamicObject object) {
        long id = DynamicObject.toLong(object.getPkValue());
        if (id == 0) {
            object.set("id", NEXT_ID.getAndIncrement());
        } else if (id >= NEXT_ID.get()) {
            NEXT_ID.set(id + 1);
        }
        for (Map.Entry<String, Object> field : object.getValues().entrySet()) {
            if (field.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) field.getValue();
                DynamicProperty property = object.getDataEntityType().getProperty(field.getKey());
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    if (row.getDataEntityType().getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", i + 1);
                    }
                    if (property != null && property.getRefEntity() != null) {
                        save(row);
                    } else {
                        assignIds(row);
                    }
                }
            }
        }
    }

    /** The stored form: references held by id, rows that are records of another entity held by their ids. */
    private static DynamicObject stored(DynamicObject object) {
        DynamicObject copy = object.copy();
        DynamicObjectType type = object.getDataEntityType();
        for (Map.Entry<String, Object> field : copy.getValues().entrySet()) {
            Object value = field.getValue();
            DynamicProperty property = type.getProperty(field.getKey());
            if (value instanceof DynamicObject) {
                field.setValue(((DynamicObject) value).getPkValue());
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (property != null && property.getRefEntity() != null) {
                    List<Object> ids = new ArrayList<>();
                    rows.forEach(row -> ids.add(row.getPkValue()));
                    deleteDropped(property.getRefEntity(), (DynamicObject) TABLES.getOrDefault(type.getName(), Collections.emptyMap()).get(DynamicObject.toLong(object.getPkValue())), field.getKey(), ids);
                    field.setValue(ids);
                } else {
                    DynamicObjectCollection storedRows = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                    rows.forEach(row -> storedRows.add(stored(row)));
                    field.setValue(storedRows);
                }
            }
        }
        return copy;
    }

    private static void deleteDropped(String entity, DynamicObject before, String field, List<Object> ids) {
        if (before != null && before.getValues().get(field) instanceof List) {
            for (Object id : (List<?>) before.getValues().get(field)) {
                if (!ids.contains(id)) {
                    TABLES.getOrDefault(entity, new LinkedHashMap<>()).remove(DynamicObject.toLong(id));
                }
            }
        }
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = TABLES.getOrDefault(entity, Collections.emptyMap()).get(DynamicObject.toLong(id));
        return stored == null ? null : loaded(stored);
    }

    private static DynamicObject loaded(DynamicObject stored) {
        DynamicObject copy = stored.copy();
        for (Map.Entry<String, Object> field : copy.getValues().entrySet()) {
            DynamicProperty property = copy.getDataEntityType().getProperty(field.getKey());
            if (property != null && property.getRefEntity() != null && "entry".equals(property.getKind())) {
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), copy);
                for (Object id : (List<?>) field.getValue()) {
                    DynamicObject row = load(property.getRefEntity(), id);
                    if (row != null) {
                        rows.add(row);
                    }
                }
                field.setValue(rows);
            }
        }
        return copy;
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> records = new ArrayList<>();
        TABLES.getOrDefault(entity, Collections.emptyMap()).values().forEach(stored -> records.add(loaded(stored)));
        return records;
    }

    /** The records that match every filter, loaded in full. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : all(entity)) {
            if (matches(record, null, null, filters)) {
                found.add(record);
            }
        }
        return found;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters);
        found.forEach(record -> TABLES.get(entity).remove(DynamicObject.toLong(record.getPkValue())));
        return found.size();
    }

    /**
     * A select list ("a, b.c as d, entry.e") over the records that match the filters: one row per record, or per row of
     * the entry the select list goes through; a reference gives its id; rows keyed by alias, else by the select text.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<String[]> select = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+(?i:as)\\s+");
            // a path may name the queried entity itself first ("entity.field"): the field, keyed by its own name
            String path = parts[0].trim().startsWith(entity + ".") ? parts[0].trim().substring(entity.length() + 1) : parts[0].trim();
            select.add(new String[]{path, parts.length > 1 ? parts[1].trim() : path});
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject record : all(entity)) {
            String expand = null;
            for (String[] item : select) {
                int dot = item[0].indexOf('.');
                if (expand == null && dot > 0 && record.getValues().get(item[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    expand = item[0].substring(0, dot);
                }
            }
            List<DynamicObject> rows = expand == null ? Collections.singletonList(null) : record.getDynamicObjectCollection(expand);
            for (DynamicObject row : rows) {
                if (!matches(record, expand, row, filters)) {
                    continue;
                }
                DynamicObject out = new DynamicObject();
                for (String[] item : select) {
                    List<Object> values = values(record, expand, row, item[0]);
                    Object value = values.isEmpty() ? null : values.get(0);
                    out.set(item[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                result.add(out);
            }
        }
        // Unlike a database ORDER BY, which sorts on entity fields, this stub sorts the finished
        // output rows, so each order key is looked up under a row's alias or select text.
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String key : orderBy.split(",")) {
                String[] parts = key.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0]));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            result.sort(order);
        }
        return result;
    }

    private static boolean matches(DynamicObject record, String expand, DynamicObject row, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.matches(path -> values(record, expand, row, path))) {
                return false;
            }
        }
        return true;
    }

    /** The values a field path has in a record: the expanded entry's current row, any row of another entry. */
    private static List<Object> values(DynamicObject record, String expand, DynamicObject row, String path) {
        List<Object> current = new ArrayList<>();
        current.add(record);
        for (String segment : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object value : current) {
                if (!(value instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject object = (DynamicObject) value;
                if (object == record && segment.equals(expand)) {
                    next.add(row);
                    continue;
                }
                DynamicProperty property = object.getDataEntityType().getProperty(segment);
                if (property == null && !object.getDataEntityType().isOpen() && !segment.endsWith("_id")) {
                    throw new IllegalArgumentException(object.getDataEntityType().getName() + " has no field " + segment);
                }
                Object field = object.get(segment);
                if (field instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) field);
                } else {
                    next.add(field);
                }
            }
            current = next;
        }
        return current;
    }
}
