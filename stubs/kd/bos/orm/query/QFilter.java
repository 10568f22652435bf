// Stand-in for the host platform's query filter: a condition on a field path, joined with others by and/or, matched by the stand-in store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[]{"or", filter});
        return this;
    }

    public String getProperty() {
        return property;
    }

    /** Whether a record matches, given the values each field path has in it (several for a path through an entry). */
    public boolean matches(Function<String, List<Object>> values) {
        boolean result = test(values.apply(property));
        for (Object[] joined : nested) {
            boolean next = ((QFilter) joined[1]).matches(values);
            result = "and".equals(joined[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(List<Object> candidates) {
        if ("is null".equals(cp)) {
            return candidates.isEmpty() || candidates.stream().anyMatch(v -> v == null || "".equals(v));
        }
        if ("is not null".equals(cp)) {
            return candidates.stream().anyMatch(v -> v != null && !"".equals(v));
        }
        if ("!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp)) {
            return candidates.stream().noneMatch(v -> in(v));
        }
        return candidates.stream().anyMatch(this::test);
    }

    private boolean test(Object candidate) {
        switch (cp) {
            case "=":
                return compare(candidate, value) == 0;
            case "in":
                return in(candidate);
            case ">":
                return compare(candidate, value) > 0;
            case ">=":
                return compare(candidate, value) >= 0;
            case "<":
                return compare(candidate, value) < 0;
            case "<=":
                return compare(candidate, value) <= 0;
            case "like":
                String pattern = String.valueOf(value).replace(".", "\\.").replace("%", ".*").replace("_", ".");
                return candidate != null && String.valueOf(candidate).matches(pattern);
            // The platform's QCP offers more operators than this stub handles, such as "not like";
            // here such an operator is only rejected when a record is tested, not when the filter
            // is built.
            default:
                throw new IllegalArgumentException("unknown comparison " + cp);
        }
    }

    private boolean in(Object candidate) {
        Collection<?> options;
        if (value instanceof Collection) {
            options = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            options = Arrays.asList((Object[]) value);
        } else {
            options = Arrays.asList(value);
        }
        return options.stream().anyMatch(option -> compare(candidate, option) == 0);
    }

    /** Compares a stored value with a filter value: dates, numbers of any boxing or numeric text, booleans against "1"/"0", else text. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(a), DynamicObject.toBoolean(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nested.isEmpty() ? "" : " " + nested.size() + " joined");
    }
}
