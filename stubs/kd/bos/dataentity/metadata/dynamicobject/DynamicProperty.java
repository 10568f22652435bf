// Stand-in for the host platform's entity property: a field of an entity, an entry or a form, as read from the schema.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

public class DynamicProperty {

    private final String name;
    private final String kind;
    private final String refEntity;
    private final String column;
    private final DynamicObjectType itemType;
    private final Map<String, String> comboItems;

    public DynamicProperty(String name, String kind, String refEntity, String column, DynamicObjectType itemType, Map<String, String> comboItems) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.column = column == null ? name : column;
        this.itemType = itemType;
        this.comboItems = comboItems;
    }

    public String getName() {
        return name;
    }

    /** text, boolean, integer, long, decimal, date, combo, basedata or entry */
    public String getKind() {
        return kind;
    }

    /** basedata: the entity referenced; entry: the entity whose records the rows are, or null */
    public String getRefEntity() {
        return refEntity;
    }

    /** the name the value is stored under: another field's name where this one is an alias */
    public String getColumn() {
        return column;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public Map<String, String> getComboItems() {
        return comboItems;
    }
}
