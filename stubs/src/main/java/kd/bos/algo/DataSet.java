// Stand-in for the host platform (kd.bos): an immutable table of rows; every operation returns a new DataSet.
package kd.bos.algo;

import java.util.Map;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet where(String expression);

    DataSet filter(String expression);

    DataSet filter(String expression, Map<String, Object> params);

    DataSet select(String... items);

    DataSet select(String items);

    DataSet orderBy(String[] items);

    DataSet distinct();

    DataSet union(DataSet other);

    DataSet copy();

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right, JoinType type);

    int count(String field, boolean distinct);

    boolean isEmpty();

    @Override
    void close();
}
