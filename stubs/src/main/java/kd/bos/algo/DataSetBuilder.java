// Stand-in for the host platform (kd.bos): builds an in-memory DataSet row by row.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public void append(Object[] row) {
        rows.add(row.clone());
    }

    public DataSet build() {
        return new host.MemDataSet(meta, rows);
    }
}
