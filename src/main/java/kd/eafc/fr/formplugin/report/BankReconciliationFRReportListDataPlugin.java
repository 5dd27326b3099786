/*
 * Builds the dataset for the bank reconciliation report list. It loads eafc_bank_reconciliatio
 * rows with the columns the report shows and left-joins each row's FILE-type management status,
 * using '6' where none exists. It keeps rows whose eafc_data_stauts is '5' and then applies the
 * base class's extra filters and sort. query sets reportColumns before getBillClumn reads it, so
 * the column list always reflects the current query.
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

public class BankReconciliationFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    /**
     * Holds the columns of the latest query and is shared between query and getBillClumn.
     */
    List<ReportColumn> reportColumns;
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        super.query(queryParam,selectedObj);
        reportColumns = getReportColumns(queryParam);
        DataSet billDataSet = getBillData();
        // 查询文件类型的管理状态
        DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName()+"_mgmtStatus", "eafc_archive_mgmt_status",
            "eafc_archiveid,eafc_mgmt_status",
            new QFilter[] {new QFilter("eafc_archive_type","=","FILE")},null);
        // A left join keeps bills that have no status row. The match is bill id (id aliased as
        // eafc_bill_fid) against eafc_archiveid, and the joined status is renamed
        // eafc_mgmt_status_m.
        billDataSet = billDataSet.join(mgmtStatusDs, JoinType.LEFT).on("eafc_bill_fid", "eafc_archiveid")
                .select(billDataSet.getRowMeta().getFieldNames(),new String[] {"eafc_mgmt_status as eafc_mgmt_status_m"}).finish();
        String[] mgmtFields = billDataSet.getRowMeta().getFieldNames();
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        // The joined column is dropped and then re-added through a case expression, so its name
        // stays the same. A null status becomes '6', and a status of '2' stays '2'.
        for(String f : mgmtFields){
            if(!"eafc_mgmt_status_m".equals(f)){
                selectFields.add(f);
            }
        }
        // 没有管理状态时默认取'6'
        selectFields.add(
                "case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        billDataSet = billDataSet.select(selectFields.toArray(new String[0]));
        // The '5' status filter runs after the join, on the dataset rather than in the database
        // query.
        return sortDataSet(getQueryParam(), getOtherQfs(queryParam, billDataSet).where("eafc_data_stauts = '5'"));
    }

    /**
     * 查询银行对账单数据
     *
     * @return
     */
    private DataSet getBillData() {
        // The empty filter array loads every reconciliation row; narrowing happens later on the
        // dataset.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_bank_reconciliatio", StringUtils.join(getBillClumn(), ","),new QFilter[] {});
    }

    /**
     * 组装银行对账单的查询字段
     *
     * @return
     */
    private List<String> getBillClumn() {
        // Takes the report fields for the "_c" suffix and drops management status, which the join
        // supplies instead. It then adds the data status, the id (once aliased as eafc_bill_fid
        // for the join) and the archive org id.
        List<String> queryList = getQueryList(reportColumns, "_c");
        queryList.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));
        queryList.add("eafc_data_stauts");
        queryList.add("id as eafc_bill_fid");
        queryList.add("id");
        if (!queryList.contains("eafc_arcorg.id")) queryList.add("eafc_arcorg.id ");
        return queryList;
    }
}
