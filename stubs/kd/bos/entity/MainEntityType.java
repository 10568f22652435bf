// Stand-in for the host platform's main entity type: an entity or form with the plug-in registered on it.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String plugin;
    private final JSONObject schema;

    public MainEntityType(String name, boolean open, String plugin, JSONObject schema) {
        super(name, open);
        this.plugin = plugin;
        this.schema = schema;
    }

    public String getPlugin() {
        return plugin;
    }

    /** the schema file as read, with the sections the form runtime reads besides the fields */
    public JSONObject getSchema() {
        return schema;
    }
}
