// Stand-in for the host platform's metadata cache: reads each entity's or form's schema from metadata/<id>.json on the class path.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String id) {
        MainEntityType type = CACHE.get(id);
        if (type == null) {
            type = read(id);
            CACHE.put(id, type);
        }
        return type;
    }

    /**
     * The platform builds entity types from its deployed form and entity metadata. Here a type
     * holds only the fields written in the file's compact specs, plus id and, for inline entry
     * rows, seq.
     */
    private static MainEntityType read(String id) {
        JSONObject schema = null;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in != null) {
                schema = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            }
        } catch (IOException e) {
            throw new IllegalStateException("metadata/" + id + ".json", e);
        }
        if (schema == null) {
            return new MainEntityType(id, true, null, new JSONObject());
        }
        MainEntityType type = new MainEntityType(id, false, schema.getString("plugin"), schema);
        CACHE.put(id, type);
        addFields(type, schema.getJSONObject("fields"));
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long", null, null, null, null));
        if (type.getParent() != null) {
            type.addProperty(new DynamicProperty("seq", "integer", null, null, null, null));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            if (field.getValue() instanceof JSONObject) {
                JSONObject entry = (JSONObject) field.getValue();
                String records = entry.getString("records");
                DynamicObjectType rowType;
                if (records != null) {
                    rowType = getDataEntityType(records);
                } else {
                    rowType = new DynamicObjectType(name, false);
                    rowType.setParent(type);
                    addFields(rowType, entry.getJSONObject("entry"));
                }
                type.addProperty(new DynamicProperty(name, "entry", records, null, rowType, null));
                continue;
            }
            String spec = field.getValue().toString();
            String column = null;
            int at = spec.indexOf('@');
            if (at > 0) {
                column = spec.substring(at + 1);
                spec = spec.substring(0, at);
            }
            String kind = spec;
            String arg = null;
            int colon = spec.indexOf(':');
            if (colon > 0) {
                kind = spec.substring(0, colon);
                arg = spec.substring(colon + 1);
            }
            Map<String, String> items = null;
            if ("combo".equals(kind)) {
                items = new LinkedHashMap<>();
                for (String item : arg == null ? new String[0] : arg.split(",")) {
                    String[] pair = item.split("=", 2);
                    items.put(pair[0], pair.length > 1 ? pair[1] : pair[0]);
                }
                arg = null;
            }
            type.addProperty(new DynamicProperty(name, kind, arg, column, null, items));
        }
    }
}
