// Stand-in for the host platform's business data service: whole records loaded from the stand-in store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject record = DataStore.load(entityName, pk);
        if (record == null) {
            throw new IllegalStateException(entityName + " has no record " + pk);
        }
        return record;
    }

    /** The first record that matches, whole whatever the select list, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return java.util.Arrays.stream(pks).map(pk -> DataStore.load(type.getName(), pk)).filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
    }
}
