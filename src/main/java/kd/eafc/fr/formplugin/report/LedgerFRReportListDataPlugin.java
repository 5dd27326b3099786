/*
 * Builds the report's dataset from every eafc_ledger row, using the fields named by the report's
 * custom columns. It left-joins each row's FILE management status, and a missing status becomes
 * '6'. Only rows with eafc_data_stauts '5' are kept, then the other query filters and sorting run.
 * query must set reportColumns before getBillData runs, because getBillClumn reads that field.
 */
package kd.eafc.fr.formplugin.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.eafc.common.plugin.AbstractCommonReportListDataPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 账簿查询报表取数插件
 */
public class LedgerFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    /**
     * 自定义列
     */
    private List<ReportColumn> reportColumns;

    /**
     * 1:查询单据数据
     *
     * @param queryParam
     * @return
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // 自定义列
        reportColumns = getReportColumns(queryParam);
        // 内置列
        super.query(queryParam, selectedObj);

        // 单据数据
        DataSet billDataSet = getBillData();

        // Status rows are limited to archive type FILE, so other archive types never match a bill.
        DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus",
                "eafc_archive_mgmt_status", "eafc_archiveid,eafc_mgmt_status",
                new QFilter[] { new QFilter("eafc_archive_type", "=", "FILE") }, null);
        // A left join keeps bills that have no status row; their eafc_mgmt_status_m is null until
        // the next step.
        billDataSet = billDataSet.join(mgmtStatusDs, JoinType.LEFT).on("eafc_bill_fid", "eafc_archiveid")
                .select(billDataSet.getRowMeta().getFieldNames(), new String[] { "eafc_mgmt_status as eafc_mgmt_status_m" }).finish();

        // 无管理状态时默认为 '6'
        String[] mgmtFields = billDataSet.getRowMeta().getFieldNames();
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String f : mgmtFields) {
            if (!"eafc_mgmt_status_m".equals(f)) { selectFields.add(f); }
        }
        // The joined column is dropped and re-added as a case expression, e.g. a null status
        // becomes '6' and '3' stays '3'.
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        billDataSet = billDataSet.select(selectFields.toArray(new String[0]));

        // The status '5' condition is applied after getOtherQfs, on the already joined and
        // defaulted dataset, before sorting.
        return sortDataSet(getQueryParam(), getOtherQfs(queryParam, billDataSet).where("eafc_data_stauts = '5'"));
    }

    /**
     * 2:获取单据数据
     */
    private DataSet getBillData() {
        // No QFilter is given, so every eafc_ledger row is read; narrowing happens afterwards in
        // query.
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_ledger",
                StringUtils.join(getBillClumn(), ","), new QFilter[] {});
    }

    /**
     * 获取单据字段
     *
     * @return
     */
    private List<String> getBillClumn() {
        // 获取表格自定义列的其他字段
        List<String> billFields = getQueryList(reportColumns, "_c");
        // Management status columns are removed because that value comes from the join, not from
        // eafc_ledger.
        billFields.removeIf(field -> field != null && field.contains("eafc_mgmt_status"));
        // 业务状态值
        billFields.add("eafc_data_stauts");
        // 单据id
        billFields.add("id as eafc_bill_fid");
        // 单据id
        billFields.add("id ");
        // 所属组织id
        if (!billFields.contains("eafc_arcorg.id")) {
            // The org id is added only when the custom columns have not already listed
            // eafc_arcorg.id.
            billFields.add("eafc_arcorg.id ");
        }
        // 显示明细时追加明细字段
        Map<String, Object> customParam = getQueryParam().getCustomParam();
        // Detail fields (suffix "_i") are added only when the EAFC_REPORT_SHOW_DETAIL custom param
        // equals "1".
        if (customParam != null && "1".equals(customParam.get("EAFC_REPORT_SHOW_DETAIL"))) {
            billFields.addAll(getQueryList(reportColumns, "_i"));
        }
        return billFields;
    }
}
