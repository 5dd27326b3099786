// Stand-in for the host platform (kd.bos): deletes the records that match filters.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : host.Store.get().load(entity, filters, null)) {
            ids.add(o.getPkValue());
        }
        host.Store.get().delete(entity, ids);
        return ids.size();
    }
}
