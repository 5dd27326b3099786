// Stand-in for the host platform (kd.bos): the batch a batched report query is on.
package kd.bos.entity.report;

import java.util.List;

public interface IReportBatchQueryInfo {
    List<Object> getCurrentBatchRows();

    void setCountPerBatch(int count);

    int getCountPerBatch();

    void setMaxExcelRowCountPerSheet(int count);

    void setMaxRowCountCached(int count);
}
