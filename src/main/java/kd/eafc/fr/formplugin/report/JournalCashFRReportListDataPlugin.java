/*
 * Builds the rows of the cash journal archive report. It loads eafc_journal_cash with the columns
 * the report displays and left-joins FILE-type records from eafc_archive_mgmt_status on the bill
 * id. A missing status becomes '6'. The inherited extra filters are applied, only rows with
 * eafc_data_stauts '5' are kept, and the result is sorted. query stores reportColumns before
 * getBillData runs, because getBillClumn reads that field to choose the columns.
 */
package kd.eafc.fr.formplugin.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 现金档案辅助台账插件
 **/
public class JournalCashFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    private List<ReportColumn> reportColumns;

    @SuppressWarnings("unchecked")
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        this.reportColumns = getReportColumns(queryParam);
        super.query(queryParam, selectedObj);
        DataSet billDataSet = getBillData();
        DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus",
                "eafc_archive_mgmt_status", "eafc_archiveid,eafc_mgmt_status",
                new QFilter[]{
                        new QFilter("eafc_archive_type", "=", "FILE")
                }, null);

        // A left join keeps bills that have no status record; their eafc_mgmt_status_m is null
        // until the case expression below.
        billDataSet = billDataSet.join(mgmtStatusDs, JoinType.LEFT).on("eafc_bill_fid", "eafc_archiveid")
                .select(billDataSet.getRowMeta().getFieldNames(), new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"})
                .finish();
        // The joined column is dropped from the select list, so the case expression can reuse its
        // name without a duplicate field.
        String[] mgmtFields = billDataSet.getRowMeta().getFieldNames();
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String f : mgmtFields) {
            if (!"eafc_mgmt_status_m".equals(f)) {
                selectFields.add(f);
            }
        }
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        billDataSet = billDataSet.select(selectFields.toArray(new String[0]));

        return sortDataSet(getQueryParam(), getOtherQfs(queryParam, billDataSet).where("eafc_data_stauts = '5'"));
    }

    //主查询
    private DataSet getBillData() {
        // No condition is sent with the query; all narrowing happens afterwards on the DataSet.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_journal_cash",
                StringUtils.join(getBillClumn(), ","),
                new QFilter[0]);
    }

    private List<String> getBillClumn() {
        List<String> queryList = getQueryList(this.reportColumns, "_c");
        // Status columns shown in the report are removed here because their value comes from the
        // join instead.
        queryList.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));
        queryList.add("eafc_data_stauts");
        // id is selected twice: once aliased as eafc_bill_fid, the join key and row identifier
        // used by the list form, and once under its own name.
        queryList.add("id as eafc_bill_fid");
        queryList.add("id ");
        if (!queryList.contains("eafc_arcorg.id")) {
            queryList.add("eafc_arcorg.id ");
        }
        return queryList;
    }

}
