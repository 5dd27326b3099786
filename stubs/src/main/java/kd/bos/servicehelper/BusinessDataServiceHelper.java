// Stand-in for the host platform (kd.bos): loads whole records (copies) from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The selectFields argument is ignored by every load and loadSingle here, so callers get whole
 * records, unlike the platform, which fills only the named fields. The FromCache methods read
 * straight from the host store, with no cache.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return host.Store.get().load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = host.Store.get().find(type.getName(), pk);
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, selectFields, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return host.Store.get().find(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return host.Store.get().find(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "id", filters);
    }

    /** A new record of the entity; its type knows the entity's properties, as far as the stored records hold them. */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObjectType type = new DynamicObjectType(entity);
        for (DynamicObject r : host.Store.get().rows(entity)) {
            for (Map.Entry<String, Object> e : r.values().entrySet()) {
                if (e.getValue() instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                    type.addEntry(e.getKey());
                } else {
                    type.addProperty(e.getKey());
                }
            }
        }
        return new DynamicObject(type);
    }
}
