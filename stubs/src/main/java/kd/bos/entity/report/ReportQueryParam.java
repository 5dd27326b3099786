// Stand-in for the host platform (kd.bos): everything a report query is run with.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private String sortInfo;
    private final BatchInfo batchInfo = new BatchInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }

    /** The batch state the host fills before each batch of a batched query. */
    public static class BatchInfo implements IReportBatchQueryInfo {
        private List<Object> currentBatchRows = new ArrayList<>();
        private int countPerBatch = 1;
        private int maxRowCountCached;
        private int maxExcelRowCountPerSheet;

        public List<Object> getCurrentBatchRows() {
            return currentBatchRows;
        }

        public void setCurrentBatchRows(List<Object> rows) {
            this.currentBatchRows = rows;
        }

        public void setCountPerBatch(int count) {
            this.countPerBatch = count;
        }

        public int getCountPerBatch() {
            return countPerBatch;
        }

        public void setMaxExcelRowCountPerSheet(int count) {
            this.maxExcelRowCountPerSheet = count;
        }

        public void setMaxRowCountCached(int count) {
            this.maxRowCountCached = count;
        }
    }
}
