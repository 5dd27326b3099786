// Stand-in for the host platform (kd.bos): the base of report data plugins; the host sets the query param and asks for rows.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The batch boundaries of a batched report; null when the report is not batched. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }
}
