// Stand-in for the platform's business data service: loads whole records of the stand-in host's database.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.HostDatabase;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * selectProperties is ignored, so each returned object carries every stored field of its row,
     * unlike the platform, which loads only the selected fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        return HostDatabase.rows(entityName, filters, orderBy, top).stream()
                .map(row -> new DynamicObject(new DynamicObjectType(entityName), row)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(entityName, selectProperties, new QFilter("id", "=", pk).toArray());
    }

    /**
     * There is no cache here: each call reads the host's rows again, where the platform serves
     * repeated reads from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, selectProperties, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(new DynamicObjectType(entityName));
    }

    /** Loads the record behind each base-data field whose "<name>_id" is set, on the objects and their entries. */
    public static void loadRefence(DynamicObject[] objects, DynamicObjectType type) {
        for (DynamicObject object : objects) {
            for (IDataEntityProperty property : type.getProperties()) {
                String name = property.getName();
                if (property instanceof EntryProp) {
                    loadRefence(object.getDynamicObjectCollection(name).toArray(new DynamicObject[0]),
                            ((EntryProp) property).getItemType());
                } else if (property instanceof BasedataProp && object.getLong(name + "_id") != 0) {
                    List<Map<String, Object>> rows = HostDatabase.rows(((BasedataProp) property).getBaseEntityId(),
                            new QFilter("id", "=", object.getLong(name + "_id")).toArray(), null, 1);
                    object.set(name, rows.isEmpty() ? null : new DynamicObject(new DynamicObjectType(name), rows.get(0)));
                }
            }
        }
    }
}
