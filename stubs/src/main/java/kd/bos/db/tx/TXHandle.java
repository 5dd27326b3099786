// Stand-in for the host platform (kd.bos): an open transaction; marked for rollback, closing it puts the records back as they were.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {
    private final Map<String, List<DynamicObject>> snapshot = new HashMap<>();
    private boolean rollback;

    TXHandle() {
        for (Map.Entry<String, List<DynamicObject>> e : host.Store.get().tables().entrySet()) {
            List<DynamicObject> copy = new ArrayList<>();
            for (DynamicObject o : e.getValue()) {
                copy.add(host.Values.copy(o));
            }
            snapshot.put(e.getKey(), copy);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Map<String, List<DynamicObject>> tables = host.Store.get().tables();
            tables.clear();
            tables.putAll(snapshot);
        }
    }
}
