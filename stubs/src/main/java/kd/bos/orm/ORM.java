// Stand-in for the host platform (kd.bos): queries over the stored records, answered as DataSets.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, selectFields, filters, null);
    }

    /**
     * This stub ignores algoKey and reads the records from host.Store, where the platform queries
     * its database.
     */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return host.Store.get().query(entity, selectFields, filters, orderBy, 0, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        return host.Store.get().query(entity, selectFields, filters, orderBy, start, limit);
    }

    public boolean exists(String entity, QFilter[] filters) {
        return !host.Store.get().query(entity, "id", filters, null, 0, 1).isEmpty();
    }
}
