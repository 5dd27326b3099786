// Stand-in for the host platform (kd.bos): writes records to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] records) {
        for (DynamicObject r : records) {
            host.Store.get().save(r);
        }
        return records;
    }

    public static void update(DynamicObject record) {
        host.Store.get().save(record);
    }
}
