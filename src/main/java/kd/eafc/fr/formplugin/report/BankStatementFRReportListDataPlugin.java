/*
 * Builds the data set for the bank statement archive list. It reads every bank statement with the
 * fields the report columns need and left joins the FILE archive management status onto each bill,
 * defaulting a missing status to 6. It then applies the base class's other filters, keeps rows
 * whose eafc_data_stauts is 5 and sorts. query must set reportColumns before getBillData, since
 * the selected fields derive from them.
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
 * 银行对账单调阅界面列表数据源
 */
public class BankStatementFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {
    /**
     * Report columns of the current query, read by getBillClumn.
     */
    List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        super.query(queryParam, selectedObj);
        this.reportColumns = getReportColumns(queryParam);
        DataSet billDataSet = getBillData();

        // join 管理状态
        DataSet mgmtStatusDs =  ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus", "eafc_archive_mgmt_status", "eafc_archiveid,eafc_mgmt_status", new QFilter[]{new QFilter("eafc_archive_type", "=", "FILE")}, null);

        // The left join on bill id keeps every statement even without a status row; such rows get
        // a null eafc_mgmt_status_m, which the following select turns into 6.
        billDataSet = billDataSet.join(mgmtStatusDs, JoinType.LEFT).on("eafc_bill_fid", "eafc_archiveid").select(billDataSet.getRowMeta().getFieldNames(), new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"}).finish();
        String[] mgmtFields = billDataSet.getRowMeta().getFieldNames();

        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String f : mgmtFields) {
            if(!"eafc_mgmt_status_m".equals(f)){
                selectFields.add(f);
            }
        }
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        billDataSet = billDataSet.select(selectFields.toArray(new String[0]));

        return sortDataSet(getQueryParam(), getOtherQfs(queryParam, billDataSet).where("eafc_data_stauts = '5'"));

    }

    private DataSet getBillData() {
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_bank_statement", StringUtils.join(getBillClumn(), ","), new QFilter[0]);
    }

    private List<String> getBillClumn() {
        List<String> queryList = getQueryList(reportColumns, "_c");
        // Management status fields are dropped because the status comes from the join; id is also
        // selected as eafc_bill_fid, the join key.
        queryList.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));
        queryList.add("eafc_data_stauts");
        queryList.add("id as eafc_bill_fid");
        queryList.add("id");
        if(!queryList.contains("eafc_arcorg.id")){
            queryList.add("eafc_arcorg.id ");
        }
        return queryList;
    }
}
