// Stand-in for the tax base library's condition builder: a rule's condition JSON to a query filter.
package kd.taxc.bdtaxr.common.util;

import java.util.Collection;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;

public class FilterBuilderUtils {

    /**
     * A condition {"field": "invoicestatus", "cp": "in", "value": ["0", "3"]}, or a JSON array of such
     * conditions, all of which must hold. cp is one of =, !=, in, not in, >, >=, <, <=, like, is null,
     * is not null. Returns null when the JSON holds no condition.
     *
     * @param entityName the data source the condition is on, named in errors
     */
    public static QFilter buildFilter(String conditionJson, String entityName) {
        if (conditionJson == null || conditionJson.trim().isEmpty()) {
            return null;
        }
        Object parsed;
        try {
            parsed = JSON.parse(conditionJson);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("condition of " + entityName + " is no JSON: " + conditionJson, e);
        }
        JSONArray conditions = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
        if (parsed instanceof JSONObject) {
            conditions.add(parsed);
        }
        QFilter filter = null;
        for (Object item : conditions) {
            if (!(item instanceof JSONObject) || ((JSONObject) item).getString("field") == null) {
                throw new IllegalArgumentException("condition of " + entityName + " needs a field: " + item);
            }
            JSONObject condition = (JSONObject) item;
            String cp = condition.getString("cp") == null ? "=" : condition.getString("cp");
            Object value = condition.get("value");
            if (value instanceof Collection) {
                value = ((Collection<?>) value).toArray();
            }
            QFilter next = new QFilter(condition.getString("field"), cp, value);
            filter = filter == null ? next : filter.and(next);
        }
        return filter;
    }
}
