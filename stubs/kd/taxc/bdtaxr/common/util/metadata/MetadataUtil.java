// Stand-in for the tax base library's metadata helper: a combo field's items from the entity's schema.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {

    /** value -> caption of the combo field's items, in schema order; empty when the field is no combo. */
    public static Map<String, String> getComboItemsMap(String entityName, String fieldName) {
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityName).getProperty(fieldName);
        Map<String, String> items = new LinkedHashMap<>();
        if (property != null && property.getComboItems() != null) {
            items.putAll(property.getComboItems());
        }
        return items;
    }
}
