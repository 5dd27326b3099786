/*
 * Builds the month report list dataset from eafc_report_month records. query stores the report
 * columns first, because getBillClumn reads them to pick the loaded fields. It then left-joins
 * each record's management status from eafc_archive_mgmt_status rows of archive type FILE. A null
 * status is replaced by '6', then the base class filters are applied, only rows whose
 * eafc_data_stauts is 5 are kept, and the result is sorted.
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

public class ReportMonthFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    /**
     * Assigned at the start of each query call and read by getBillClumn, so getBillData must run
     * only after it is set.
     */
    private List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // 获取该数据集中的列
        this.reportColumns = getReportColumns(queryParam);
        super.query(queryParam, selectedObj);

        // queryparam 里面的字段信息不传递
        DataSet billDataSet = getBillData();
        DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus",
                "eafc_archive_mgmt_status", "eafc_archiveid,eafc_mgmt_status", new QFilter[]{new QFilter("eafc_archive_type", "=", "FILE")}, null);

        // Records with no FILE status row are kept by the left join, with a null
        // eafc_mgmt_status_m.
        billDataSet = billDataSet.join(mgmtStatusDs, JoinType.LEFT).on("eafc_bill_fid", "eafc_archiveid").select(billDataSet.getRowMeta().getFieldNames(), new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"}).finish();

        // 整理字段
        String[] mgmtFields = billDataSet.getRowMeta().getFieldNames();
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String f : mgmtFields) {
            if (!"eafc_mgmt_status_m".equals(f)) {
                selectFields.add(f);
            }
        }
        // 增加生命周期字段默认值
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        // Null statuses become '6' here. The join column was dropped from the list above, so the
        // case expression is its only source in the result.
        billDataSet = billDataSet.select(selectFields.toArray(new String[0]));
        // 只保留数据状态为5的数据
        return sortDataSet(getQueryParam(), getOtherQfs(queryParam, billDataSet).where("eafc_data_stauts = '5'"));
    }

    // 查询月报基础数据
    private DataSet getBillData() {
        return ORM.create().queryDataSet(getClass().getName(), "eafc_report_month",
                StringUtils.join(getBillClumn(), ","), new QFilter[0]);
    }

    // 查询列
    private List<String> getBillClumn() {
        List<String> queryList = getQueryList(this.reportColumns, "_c");
        // 列表的生命周期字段不从表里面取
        queryList.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));

        // 单据状态未生效状态的数据也不展示
        queryList.add("eafc_data_stauts");

        // The eafc_bill_fid alias is the key the status join uses and the value the list plugin's
        // row actions read.
        queryList.add("id as eafc_bill_fid");

        // Plain id is added only when the report columns did not already select it, so it is never
        // listed twice.
        if (!queryList.contains("id")) {
            queryList.add("id");
        }
        // 保存当前行对应的机构
        if (!queryList.contains("eafc_arcorg.id")) {
            // The organisation id is added only when the report columns did not already select it.
            queryList.add("eafc_arcorg.id ");
        }
        return queryList;
    }

}
