// Stand-in for the host platform's main entity type: an entity or form with the plug-in registered on it.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String plugin;

    public MainEntityType(String name, boolean open, String plugin) {
        super(name, open);
        this.plugin = plugin;
    }

    public String getPlugin() {
        return plugin;
    }
}
