/*
 * Builds a report data set from eafc_assetscard rows together with their management status. Bill
 * fields are read without any status column, and a left join on eafc_bill_fid against
 * eafc_archive_mgmt_status rows of type FILE adds eafc_mgmt_status_m, where a missing status
 * becomes '6'. The parent's extra filters, the eafc_data_stauts = '5' condition and sorting are
 * applied last.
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
 * @Description:  固定资产卡片帐报表数据查询插件
 */
public class AssetscardFRReportListDataPlugin extends AbstractCommonReportListDataPlugin {

    /**
     * Report columns of the current query; query sets them before getBillData, which reads them
     * through getBillClumn.
     */
    List<ReportColumn> reportColumns;

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        super.query(queryParam, selectedObj);
        this.reportColumns = getReportColumns(queryParam);
        DataSet billDataSet = getBillData();
        // 关联保管状态信息
        DataSet mgmtStatusDs = ORM.create().queryDataSet(this.getClass().getName() + "_mgmtStatus", "eafc_archive_mgmt_status",
                "eafc_archiveid,eafc_mgmt_status", new QFilter[]{new QFilter("eafc_archive_type", "=", "FILE")}, null);
        // The left join keeps bills that have no status row and gives them a null
        // eafc_mgmt_status_m, while a bill with two matching status rows appears twice.
        billDataSet = billDataSet.join(mgmtStatusDs, JoinType.LEFT)
                .on("eafc_bill_fid", "eafc_archiveid")
                .select(billDataSet.getRowMeta().getFieldNames(),
                        new String[]{"eafc_mgmt_status as eafc_mgmt_status_m"})
                .finish();
        // Rebuilds the select list from every field except the raw joined status, so the case
        // expression below can reuse the same alias.
        String[] mgmtFields = billDataSet.getRowMeta().getFieldNames();
        List<String> selectFields = new ArrayList<>(mgmtFields.length);
        for (String f : mgmtFields) {
            if (!"eafc_mgmt_status_m".equals(f)) {
                selectFields.add(f);
            }
        }
        // 无保管状态记录时默认为'6'
        selectFields.add("case when eafc_mgmt_status_m is null then '6' else eafc_mgmt_status_m end as eafc_mgmt_status_m");
        // For example, a bill without a status row shows '6', while one whose status is '2' keeps
        // '2'.
        billDataSet = billDataSet.select(selectFields.toArray(new String[0]));
        return this.sortDataSet(this.getQueryParam(), getOtherQfs(queryParam, billDataSet).where("eafc_data_stauts = '5'"));
    }

    private DataSet getBillData() {
        return ORM.create().queryDataSet(this.getClass().getName(), "eafc_assetscard", StringUtils.join(getBillClumn(),","),new QFilter[0]);
    }

    private List<String> getBillClumn() {
        List<String> queryList = getQueryList(this.reportColumns, "_c");
        // 保管状态由关联查询提供，不从单据中查询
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
