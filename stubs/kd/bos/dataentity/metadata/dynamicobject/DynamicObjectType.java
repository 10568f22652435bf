// Stand-in for the host platform's entity type: the fields of an entity, an entry or a form.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicObjectType parent;
    /** an open type (an entity with no schema, a query row) takes any field as it is given */
    private final boolean open;

    public DynamicObjectType(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public synchronized List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public synchronized DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public synchronized void addProperty(DynamicProperty property) {
        properties.putIfAbsent(property.getName(), property);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }
}
