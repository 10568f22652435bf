// Stand-in for the host platform's data object: a record, an entry row or a query row, with fields converted to the schema's types.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType("row", true));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            if (property.getColumn().equals(property.getName())) {
                values.put(property.getName(), defaultValue(property));
            }
        }
    }

    private Object defaultValue(DynamicProperty property) {
        switch (property.getKind()) {
            case "text":
            case "combo":
                return "";
            case "boolean":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "entry":
                return new DynamicObjectCollection(property.getItemType(), this);
            default:
                return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    /** A field, a reference's field through a dotted path ("taxrate.number"), or a reference's id as "<field>_id". */
    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return getValue(property);
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        if (type.isOpen()) {
            return null;
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + name);
    }

    private Object getValue(DynamicProperty property) {
        Object value = values.get(property.getColumn());
        if ("basedata".equals(property.getKind()) && value != null && !(value instanceof DynamicObject)) {
            value = reference(property.getRefEntity(), value);
            values.put(property.getColumn(), value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            if (!type.isOpen()) {
                throw new IllegalArgumentException(type.getName() + " has no field " + name);
            }
            values.put(name, value);
            return;
        }
        values.put(property.getColumn(), convert(property, value));
    }

    private Object convert(DynamicProperty property, Object value) {
        switch (property.getKind()) {
            case "text":
            case "combo":
                return value == null ? "" : value instanceof Date ? formatDate((Date) value) : String.valueOf(value);
            case "boolean":
                return toBoolean(value);
            case "integer":
                return (int) toLong(value);
            case "long":
                return toLong(value);
            case "decimal":
                return toBigDecimal(value);
            case "date":
                return toDate(value);
            case "basedata":
                return value == null || value instanceof DynamicObject ? value : reference(property.getRefEntity(), value);
            case "entry":
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType(), this);
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
                return rows;
            default:
                return value;
        }
    }

    /** The referenced record loaded by id; a bare record holding only the id when the store has none. */
    private static DynamicObject reference(String entity, Object id) {
        long pk = toLong(id);
        if (pk == 0) {
            return null;
        }
        DynamicObject ref = DataStore.load(entity, pk);
        if (ref == null) {
            ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            ref.set("id", pk);
        }
        return ref;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return formatDate((Date) value);
        }
        return String.valueOf(value);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && type.isOpen()) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy: entry rows are copied, referenced records are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection source = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = new DynamicObjectCollection(source.getDynamicObjectType(), copy);
                source.forEach(row -> rows.add(row.copy()));
                value = rows;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    /** The raw values by field name, as the store and the host read them. */
    public Map<String, Object> getValues() {
        return values;
    }

    /** Two records of one entity with one primary key are equal; a row with no key, or a query row, only to itself. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DynamicObject) || recordKey() == 0) {
            return false;
        }
        DynamicObject that = (DynamicObject) other;
        return type.getName().equals(that.type.getName()) && recordKey() == that.recordKey();
    }

    @Override
    public int hashCode() {
        return recordKey() == 0 ? System.identityHashCode(this) : Objects.hash(type.getName(), recordKey());
    }

    /** the primary key that equality goes by; 0 for a row with no key and for a query row */
    private long recordKey() {
        return type.isOpen() ? 0L : toLong(values.get("id"));
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    private static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
